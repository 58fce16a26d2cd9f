package com.example.photovault.ui

import com.example.photovault.net.KeyParams

/**
 * Holds only KeyParams; private, so usable within this file alone.
 */
private class Loaded(val params: KeyParams)
