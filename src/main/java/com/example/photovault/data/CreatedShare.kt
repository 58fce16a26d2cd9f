package com.example.photovault.data

/** A created share: its URL, how many items were shared and which were skipped. */
data class CreatedShare(val url: String, val shared: Int, val skipped: List<String>)
