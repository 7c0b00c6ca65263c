/*
 * Renders a centred title in the theme's primary colour, with 20 dp of space below it.
 */
package xyz.velvito.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.velvito.dpToSp

@Composable
fun TitleText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 20.dp),
        fontSize = dpToSp(36.dp),
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Center,
    )
}
