/*
 * Shows the snackbars queued in the given SnackbarHostState and holds no state of its own.
 */
package xyz.velvito.screen

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarSlot(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}
