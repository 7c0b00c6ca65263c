package xyz.velvito

import androidx.compose.ui.unit.dp

/**
 * A set of padding sizes used throughout the app.
 */
object Padding {
    /**
     * Every value is in dp; ScreenHorizontalTablet is four times ScreenHorizontal.
     */
    val micro = 4.dp    // Very small spacing
    val small = 8.dp    // Small spacing
    val medium = 16.dp  // Medium spacing
    val Large = 24.dp   // Large spacing
    val extraLarge = 40.dp // Extra large spacing
    val ScreenHorizontal = 16.dp // Screen horizontal padding
    val ScreenHorizontalTablet = 64.dp // Screen horizontal padding for tablets
    val ScreenVertical = 16.dp // Screen vertical padding
}
