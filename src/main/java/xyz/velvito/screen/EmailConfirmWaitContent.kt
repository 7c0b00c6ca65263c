/*
 * Shows a centred notice telling the user a confirmation mail was sent to the given address. Its
 * one button calls `onGoToLogin`; navigation itself is left to the caller.
 */
package xyz.velvito.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The step after registering: the user confirms the address from the mail, then signs in.
 */
@Composable
fun EmailConfirmWaitContent(
    email: String,
    onGoToLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so any padding it brings is applied before the fixed 24
    // dp.
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.fillMaxSize().padding(24.dp)
    ) {
        Text("Check your inbox", style = MaterialTheme.typography.headlineSmall)
        Spacer(modifier = Modifier.height(16.dp))
        // The address is inserted exactly as passed, with no formatting or check.
        Text(
            "We sent a confirmation link to $email. Confirm your address, then log in.",
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Pressing the button only runs the caller's callback.
        Button(onClick = onGoToLogin, modifier = Modifier.fillMaxWidth()) {
            Text("Go to login")
        }
    }
}
