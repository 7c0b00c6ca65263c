/*
 * Shows the signed-in dashboard. A view model from Koin supplies a profile flow, snackbar messages
 * and the auth session status, and the screen collects them while it is in composition. The
 * profile goes to DashboardContent, which puts tab navigation, starting on HomeTab, inside a
 * Scaffold with a snackbar host and a bottom bar whose tabs depend on the profile's role. One
 * effect passes messages to the shared SnackbarHostState. Another replaces the whole navigator
 * stack with SignInScreen once the session reports it is not authenticated.
 */
package xyz.velvito.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.tab.CurrentTab
import cafe.adriel.voyager.navigator.tab.TabNavigator
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.serialization.json.Json
import org.koin.compose.viewmodel.koinViewModel
import unnamed.Profile
import xyz.velvito.screen.tab.HomeTab
import xyz.velvito.ui.LocalUserProfile
import xyz.velvito.viewmodel.DashboardViewModel

object DashboardScreen : Screen {
    @Composable
    override fun Content() {
        val viewModel = koinViewModel<DashboardViewModel>()
        // Null when no Navigator encloses this screen, and then the sign-out redirect below does
        // nothing.
        val navigator = LocalNavigator.current
        // The cached profile is only the initial value; an unreadable one is treated as absent
        val profile by viewModel.profile.collectAsState(viewModel.settings.getStringOrNull("profile")?.let { runCatching { Json.decodeFromString<Profile>(it) }.getOrNull() })
        // Remembered so that recomposition keeps the same host. The message collector and the
        // Scaffold's SnackbarHost both use this one instance.
        val snackbarHostState = remember { SnackbarHostState() }

        // showSnackbar suspends until each snackbar closes, so messages appear one at a time, in
        // the order they arrive.
        LaunchedEffect(viewModel.snackbarManager) {
            viewModel.snackbarManager.snackbarMessages.collect { message ->
                snackbarHostState.showSnackbar(message)
            }
        }

        // replaceAll clears the back stack, so Back cannot return to the dashboard after sign-out.
        LaunchedEffect(viewModel) {
            viewModel.supabaseClient.auth.sessionStatus.collect { status ->
                if (status is SessionStatus.NotAuthenticated) {
                    navigator?.replaceAll(SignInScreen)
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            DashboardContent(
                profile = profile,
                snackbarHostState = snackbarHostState
            )
        }
    }
}

/**
 * CurrentTab draws whichever tab the enclosing TabNavigator holds, starting with HomeTab.
 */
@Composable
private fun DashboardContent(profile: Profile?, snackbarHostState: SnackbarHostState) {
    TabNavigator(HomeTab) {
        Scaffold(
            snackbarHost = { SnackbarSlot(snackbarHostState) },
            bottomBar = { NavigationBarSlot(profile) },
        ) { innerPadding ->
            Box(modifier = Modifier.padding(innerPadding)) {
                // The tabs read the signed-in user's profile from here.
                CompositionLocalProvider(LocalUserProfile provides profile) {
                    CurrentTab()
                }
            }
        }
    }
}
