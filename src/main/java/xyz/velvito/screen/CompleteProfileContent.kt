/*
 * Returns the profile form as a lambda that a Scaffold can use as its content, applying the
 * padding the Scaffold supplies. It reads the typed name, the chosen avatar and the loading flag
 * from `CompleteProfileViewModel`. Name edits go back to the view model, and the button calls
 * `completeProfile`. The avatar selector is not shown here: tapping the avatar only sets the
 * caller's `showAvatarSelector` flag.
 */
package xyz.velvito.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import xyz.velvito.viewmodel.CompleteProfileViewModel

/**
 * The profile form as Scaffold content: the avatar opens the selector, the name is required, and
 * the button creates the profile.
 */
internal fun CompleteProfileContent(
    viewModel: CompleteProfileViewModel,
    isContinueButtonEnabled: Boolean,
    showAvatarSelector: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit = { padding ->
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp)
    ) {
        Text("Hi, What's your name?", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(16.dp))
        // The image is loaded from the view model's current avatar URL, and a gray circle shows
        // behind it.
        AsyncImage(
            model = viewModel.input_avatarUrl.value,
            contentDescription = "Selected Avatar",
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(Color.Gray)
                .clickable { showAvatarSelector.value = true }
        )
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedTextField(
            value = viewModel.input_name.value,
            onValueChange = NameChangeFunction(viewModel),
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("profile_name")
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Both conditions must hold: the caller's own check and no save in progress. This stops a
        // second submit while one is running.
        Button(
            onClick = { viewModel.completeProfile() },
            enabled = isContinueButtonEnabled && !viewModel.isLoading.value,
            modifier = Modifier.fillMaxWidth().testTag("profile_continue")
        ) {
            // `this` is the button's RowScope, handed on so that content can be laid out inside
            // the button row.
            ProfileButtonContent(viewModel).Content(this)
        }
    }
}
