package com.example.photovault.ui

import com.example.photovault.AppGraph

/**
 * Ends the session on this device, so the user signs in again and lands back on this screen,
 * where recovery can start once the key parameters load.
 */
internal suspend fun openRecoverySession(graph: AppGraph) {
    graph.logout()
}
