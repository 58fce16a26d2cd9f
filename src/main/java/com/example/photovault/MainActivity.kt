/*
 * Hosts the whole UI in one activity and picks the top-level screen from the session state in the
 * app graph. The login and unlock screens are shown directly. Only the Ready state builds the
 * navigation graph, so leaving Ready drops its back stack. Inside that graph, string routes link
 * the folder browser, image viewer, shares and settings, with folder ids as longs and image ids as
 * strings.
 */
package com.example.photovault

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.photovault.data.Folders
import com.example.photovault.ui.BrowserScreen
import com.example.photovault.ui.LoginScreen
import com.example.photovault.ui.PhotoVaultTheme
import com.example.photovault.ui.SettingsScreen
import com.example.photovault.ui.SharesScreen
import com.example.photovault.ui.UnlockScreen
import com.example.photovault.ui.ViewerScreen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The graph is built in App.onCreate, which runs before any activity is created, so it is
        // already set here.
        val graph = (application as App).graph
        setContent {
            PhotoVaultTheme {
                // Collection pauses while the activity is below STARTED, and each new state
                // recomposes the when below.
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

@Composable
private fun MainNav(graph: AppGraph) {
    val navController = rememberNavController()
    // The browser opens at the root folder. Opening a folder pushes another folder entry, so Back
    // returns through the folders that were opened.
    NavHost(navController, startDestination = "folder/${Folders.ROOT}") {
        composable("folder/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { entry ->
            val folderId = entry.arguments!!.getLong("id")
            // Each callback is remembered so BrowserScreen gets the same lambda across
            // recompositions. The viewer callback is also keyed on folderId because it captures
            // it: from folder 5, opening image abc navigates to viewer/5/abc.
            val onOpenFolder = remember(navController) { { id: Long -> navController.navigate("folder/$id") } }
            val onOpenViewer = remember(navController, folderId) { { id: String -> navController.navigate("viewer/$folderId/$id") } }
            val onOpenSettings = remember(navController) { { navController.navigate("settings") } }
            val onOpenShares = remember(navController) { { navController.navigate("shares") } }
            // The root folder (-1) has no back action
            val onBack: (() -> Unit)? = if (folderId == Folders.ROOT) null else remember(navController) { { navController.popBackStack() } }
            BrowserScreen(graph, folderId, onOpenFolder, onOpenViewer, onOpenSettings, onOpenShares, onBack)
        }
        composable(
            "viewer/{folderId}/{imageId}",
            arguments = listOf(
                navArgument("folderId") { type = NavType.LongType },
                navArgument("imageId") { type = NavType.StringType },
            )
        ) { entry ->
            val folderId = entry.arguments!!.getLong("folderId")
            // The route declares both arguments, so the non-null assertion holds for any
            // navigation that fills the pattern.
            val imageId = entry.arguments!!.getString("imageId")!!
            ViewerScreen(graph, folderId, imageId) { navController.popBackStack() }
        }
        composable("shares") {
            SharesScreen(graph) { navController.popBackStack() }
        }
        composable("settings") {
            SettingsScreen(graph) { navController.popBackStack() }
        }
    }
}
