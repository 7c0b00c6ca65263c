/*
 * Shows a name in a chip whose trailing close icon, tinted in the theme's error colour, calls the
 * removal callback passed in.
 */
package xyz.velvito.ui

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * modifier has no default, so every caller must pass one; it applies to the whole chip rather than
 * the icon.
 */
@Composable
fun TeacherChip(
    modifier: Modifier,
    teacherName: String,
    onRemove: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    AssistChip(
        modifier = modifier,
        // The chip itself does nothing; removal goes through the trailing icon.
        onClick = {},
        label = { Text(teacherName) },
        trailingIcon = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove teacher",
                modifier = Modifier.clickable {
                    // Only the icon's own area reacts to taps.
                    onRemove()
                },
                tint = MaterialTheme.colorScheme.error,
            )
        },
    )
}
