package com.example.photovault.ui

import com.example.photovault.net.KeyParams

/**
 * The account's key parameters as loaded; null before the first master key is set up.
 */
internal class Loaded(val params: KeyParams?)
