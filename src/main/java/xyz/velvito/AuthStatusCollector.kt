/*
 * Each session status from the flow is copied into Compose state, logged, and mapped to a
 * container colour from the semantic palette. A not-authenticated status also clears the view
 * model's cached profile. A separate state keeps the previous status, so the next emission can
 * tell a fresh sign-in from a repeated one.
 */
package xyz.velvito

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.diamondedge.logging.logging
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.FlowCollector
import xyz.velvito.ui.theme.SemanticColors
import xyz.velvito.viewmodel.AuthViewModel

class AuthStatusCollector(
    private val sessionStatus: MutableState<SessionStatus>,
    private val oldStatus: MutableState<SessionStatus>,
    private val statusColor: MutableState<Color>,
    private val semanticColors: SemanticColors,
    private val authViewModel: AuthViewModel
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        sessionStatus.value = value
        when (value) {
            SessionStatus.Initializing -> {
                logging("AUTH").e { "SESSION INITIALIZING" }
                statusColor.value = semanticColors.warningContainer
            }

            is SessionStatus.NotAuthenticated -> {
                logging("AUTH").e { "NOT AUTHENTICATED - SHOULD'VE SIGNED OUT" }
                statusColor.value = semanticColors.errorContainer
                // Drop the cached profile in memory and in settings
                authViewModel._profile.value = null
                authViewModel.settings.remove("profile")
            }

            is SessionStatus.Authenticated -> {
                // Compares with the status from the previous call: NotAuthenticated then
                // Authenticated logs once, while Authenticated followed by Authenticated logs
                // nothing.
                if (oldStatus.value !is SessionStatus.Authenticated) {
                    logging("AUTH").e { "FRESHLY AUTHENTICATED - SHOULD HAVE MOVED TO DASHBOARD SCREEN" }
                }
                statusColor.value = semanticColors.successContainer
            }

            is SessionStatus.RefreshFailure -> {
                logging("AUTH").e { "REFRESH FAILURE" }
                statusColor.value = semanticColors.unspecifiedContainer
            }

        }
        // Written after the branch so the check above sees the preceding status, not the one just
        // received.
        oldStatus.value = value
    }
}
