/*
 * Shows an icon button that only sets the shared open flag to true. Whoever owns that state
 * decides when the date picker appears and when it closes.
 */
package xyz.velvito.screen.tab

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DatePickerIconButton(datePickerOpen: MutableState<Boolean>) {
    IconButton(onClick = { datePickerOpen.value = true }) {
        Icon(Icons.Default.DateRange, contentDescription = "Open date picker")
    }
}
