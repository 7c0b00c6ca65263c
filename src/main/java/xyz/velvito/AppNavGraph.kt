/*
 * Builds the top of the UI: a status row above a navigator, both driven by the auth session
 * status. The status, the previous status and the banner colour are Compose states. A coroutine
 * tied to the auth view model updates them. Each change recomposes the row and the navigator with
 * the new value.
 */
package xyz.velvito

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.ui.theme.themedSemanticColors
import xyz.velvito.viewmodel.AuthViewModel

/**
 * The session banner above the screens; the navigator picks its first screen from the session
 * status.
 */
@Composable
fun AppNavGraph() {
    val authViewModel = koinViewModel<AuthViewModel>()
    val semanticColors = themedSemanticColors()
    // Seeded with the flow's current value, so the first frame already shows a real status before
    // the collector below runs.
    val sessionStatus = remember { mutableStateOf(authViewModel.supabaseClient.auth.sessionStatus.value) }
    // `Initializing` is the starting point for comparing old and new statuses.
    val oldStatus = remember { mutableStateOf<SessionStatus>(SessionStatus.Initializing) }
    val statusColor = remember { mutableStateOf(semanticColors.unspecifiedContainer) }

    // Keyed on the view model, so the collector starts once and is cancelled and restarted only if
    // a different instance is returned.
    LaunchedEffect(authViewModel) {
        collectSessionStatus(authViewModel, sessionStatus, oldStatus, statusColor, semanticColors)
    }

    Column {
        AnimatedVisibility(visible = true) {
            SessionStatusRow(statusColor, sessionStatus.value)
        }
        // Reading `sessionStatus.value` here makes the navigator recompose on each status change.
        SessionNavigator(sessionStatus.value)
    }
}
