/*
 * Wraps the Material3 snackbar host around a caller-owned state, which queues and shows messages.
 */
package xyz.velvito

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun AppSnackbarHost(
    snackbarHostState: SnackbarHostState,
) {
    SnackbarHost(hostState = snackbarHostState)
}
