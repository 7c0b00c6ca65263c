/*
 * Picks the first screen from the session status and hosts the navigator's screens.
 */
package xyz.velvito

import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import androidx.compose.runtime.Composable
import io.github.jan.supabase.auth.status.SessionStatus
import xyz.velvito.screen.DashboardScreen
import xyz.velvito.screen.SignInScreen

@Composable
fun SessionNavigator(sessionStatusValue: SessionStatus) {
    // Only NotAuthenticated means signed out, so Initializing and RefreshFailure still open the
    // dashboard.
    val isLoggedIn = sessionStatusValue !is SessionStatus.NotAuthenticated
    val initialScreen = if (isLoggedIn) DashboardScreen else SignInScreen

    Navigator(
        screen = initialScreen,
    ) {
        CurrentScreen()
    }
}
