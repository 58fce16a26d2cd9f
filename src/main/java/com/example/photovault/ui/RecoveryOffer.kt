package com.example.photovault.ui

/**
 * Plain class, so the ByteArray key compares by reference.
 */
internal class RecoveryOffer(val key: ByteArray, val code: String, val firstTime: Boolean)
