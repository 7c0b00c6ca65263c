/*
 * Passes text messages from senders to collectors through a shared flow, with only its read-only
 * view public.
 */
package xyz.velvito.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SnackbarManager {
    private val _snackbarMessages =
        MutableSharedFlow<String>()

    val snackbarMessages: SharedFlow<String> =
        _snackbarMessages.asSharedFlow()

    suspend fun sendMessage(
        message: String
    ) {
        // With no replay or buffer, this suspends until every collector takes the message, and
        // with no collector the message is lost.
        _snackbarMessages.emit(
            message
        )
    }
}
