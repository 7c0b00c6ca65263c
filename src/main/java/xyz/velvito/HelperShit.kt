package xyz.velvito

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import velvito.composeapp.generated.resources.Res
import velvito.composeapp.generated.resources.logo_text
import org.jetbrains.compose.resources.painterResource

// Converts a Dp value to sp using the current density.
@Composable
fun dpToSp(dp: Dp): TextUnit = LocalDensity.current.run { dp.toSp() }

/**
 * Displays the VelviTo logo with the text variant.
 * Uses a fixed height.
 *
 * @param modifier Modifier to be applied to the logo
 */
@Composable
fun LogoWithText(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(Res.drawable.logo_text),
            contentDescription = "Logo",
            modifier = Modifier.height(36.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Swaps the red and green channels and keeps blue and alpha, e.g. ARGB 0xFF102030 becomes
 * 0xFF201030.
 */
fun Color.redToGreen(): Color {
    val colorValue = this.toArgb()
    return Color(
        red = (colorValue shr 8 and 0xFF) / 255.0f,
        green = (colorValue shr 16 and 0xFF) / 255.0f,
        blue = (colorValue and 0xFF) / 255.0f,
        alpha = (colorValue shr 24 and 0xFF) / 255.0f
    )
}

/**
 * Epoch milliseconds to an ISO date in the device time zone, e.g. "2024-03-05"; the same instant
 * can show a different day elsewhere.
 */
fun formatDate(timestamp: Long): String {
    val instant = Instant.fromEpochMilliseconds(timestamp)
    val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return localDateTime.date.toString()
}

/**
 * Formats a [LocalTime] to a time string in the format "HH:MM".
 *
 * @return The formatted time string.
 */
fun formatTime(time: LocalTime): String {
    // Zero-pads both fields, so 9:05 becomes "09:05"; seconds are dropped.
    return "${time.hour.toString().padStart(2, '0')}:${
        time.minute.toString().padStart(2, '0')
    }"
}
