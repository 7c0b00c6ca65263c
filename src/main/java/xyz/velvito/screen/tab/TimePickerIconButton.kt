/*
 * Shows a clock icon button that only sets the shared open flag to true. The state's owner decides
 * when the time picker shows and when it closes again.
 */
package xyz.velvito.screen.tab

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TimePickerIconButton(timePickerOpen: MutableState<Boolean>) {
    IconButton(onClick = { timePickerOpen.value = true }) {
        Icon(Icons.Default.Schedule, contentDescription = "Open time picker")
    }
}
