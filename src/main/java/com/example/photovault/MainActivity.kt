package com.example.photovault

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.photovault.ui.PhotoVaultTheme
import com.example.photovault.ui.LoginScreen
import com.example.photovault.ui.UnlockScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // graph is set in App.onCreate, which runs before this activity.
        val graph = (application as App).graph
        setContent {
            PhotoVaultTheme {
                // Collected only while the activity is started; each session change swaps the
                // whole screen.
                val session by graph.session.collectAsStateWithLifecycle()
                when (session) {
                    SessionState.LoggedOut -> LoginScreen(graph)
                    SessionState.Locked -> UnlockScreen(graph)
                    SessionState.Ready -> MainNav(graph)
                }
            }
        }
    }
}
