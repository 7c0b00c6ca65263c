/*
 * Draws a full-width banner whose text names the session status and whose background comes from a
 * separately held colour state.
 */
package xyz.velvito

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.jan.supabase.auth.status.SessionStatus

/**
 * The colour and the status are passed in separately, so the banner only agrees with itself when
 * callers give matching values, such as those the status collector writes together.
 */
@Composable
fun AnimatedVisibilityScope.SessionStatusRow(statusColor: MutableState<Color>, status: SessionStatus) {
    Row(
        modifier = Modifier
            .background(statusColor.value)
            .fillMaxWidth()
            .defaultMinSize(minHeight = 30.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = when (status) {
                SessionStatus.Initializing -> "Initializing"
                is SessionStatus.NotAuthenticated -> "Signed out"
                is SessionStatus.Authenticated -> "Authenticated"
                is SessionStatus.RefreshFailure -> "RefreshFailure"
            }
        )
    }
}
