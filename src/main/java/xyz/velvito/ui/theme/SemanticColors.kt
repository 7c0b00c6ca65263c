package xyz.velvito.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Container colours for states the Material scheme has no slot for: the session banner and the
 * checked answers use them.
 */
data class SemanticColors(
    val warningContainer: Color,
    val errorContainer: Color,
    val successContainer: Color,
    val unspecifiedContainer: Color,
)

/**
 * This follows the system dark setting, not an app-level theme choice.
 */
@Composable
fun themedSemanticColors(): SemanticColors =
    if (isSystemInDarkTheme()) {
        /**
         * The arguments are positional, in field order: warning, error, success, unspecified.
         */
        SemanticColors(Color(0xFF5C4A00), Color(0xFF8C1D18), Color(0xFF1E5127), Color(0xFF45464F))
    } else {
        SemanticColors(Color(0xFFFFE08A), Color(0xFFF9DEDC), Color(0xFFC3E8C5), Color(0xFFE1E2EC))
    }
