package com.example.photovault.ui

import com.example.photovault.AppGraph

/**
 * Without the key parameters nothing can be unlocked, so going on without a connection ends the
 * session on this device; the sign-in screen comes next instead of a screen that can't load.
 */
internal suspend fun openOfflineSession(graph: AppGraph) {
    graph.logout()
}
