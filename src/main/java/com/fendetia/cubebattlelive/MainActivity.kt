/*
 * Session state flows from AppViewModel into CblApp, which recomposes on each change; the same
 * factory is passed down so screens inside the shell build their view models from the shared
 * container.
 */
package com.fendetia.cubebattlelive

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendetia.cubebattlelive.data.SessionState
import com.fendetia.cubebattlelive.ui.AppViewModel
import com.fendetia.cubebattlelive.ui.CblViewModelFactory
import com.fendetia.cubebattlelive.ui.home.LaunchScreen
import com.fendetia.cubebattlelive.ui.shell.AppShell
import com.fendetia.cubebattlelive.ui.theme.CubeBattleLiveTheme

/** Launcher activity: one factory over the application's container, then the app root. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast succeeds only when the running Application is CubeBattleLiveApp; otherwise it
        // throws ClassCastException.
        val factory = CblViewModelFactory((application as CubeBattleLiveApp).container)
        setContent { CubeBattleLiveTheme { CblApp(factory) } }
    }
}

/** App root: launch screen while the session loads, otherwise the shell with the current user (or none). */
@Composable
fun CblApp(factory: CblViewModelFactory) {
    val appViewModel: AppViewModel = viewModel(factory = factory)
    // The when covers every case of the sealed SessionState, so a new state fails compilation here
    // until it is handled; signed-out and signed-in differ only in the user passed.
    when (val state = appViewModel.state.collectAsState().value) {
        SessionState.Loading -> LaunchScreen()
        SessionState.SignedOut -> AppShell(
            factory = factory,
            user = null,
            onSignOut = appViewModel::logout,
        )
        is SessionState.SignedIn -> AppShell(
            factory = factory,
            user = state.user,
            onSignOut = appViewModel::logout,
        )
    }
}
