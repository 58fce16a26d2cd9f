package com.example.photovault.data

import com.example.photovault.net.ShareSummary

/** A share link with its title. */
data class ShareLink(val summary: ShareSummary, val title: String, val url: String?)
