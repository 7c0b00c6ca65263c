/*
 * Connects the Supabase client's session-status flow to a status collector, which writes each
 * emission into the caller's Compose states.
 */
package xyz.velvito

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.StateFlow
import xyz.velvito.ui.theme.SemanticColors
import xyz.velvito.viewmodel.AuthViewModel

suspend fun collectSessionStatus(
    authViewModel: AuthViewModel,
    sessionStatus: MutableState<SessionStatus>,
    oldStatus: MutableState<SessionStatus>,
    statusColor: MutableState<Color>,
    semanticColors: SemanticColors
) {
    val statusFlow: StateFlow<SessionStatus> = authViewModel.supabaseClient.auth.sessionStatus

    // A StateFlow never completes, so this call suspends until its coroutine is cancelled. It
    // delivers the current value first, then each change.
    statusFlow.collect(
        AuthStatusCollector(
            sessionStatus,
            oldStatus,
            statusColor,
            semanticColors,
            authViewModel,
        )
    )
}
