/*
 * Shows a dialog that collects a display name and an avatar, keeping every field in a
 * CompleteProfileViewModel obtained from Koin. On first composition it preselects the first entry
 * of avatarList when no avatar URL is set yet. The name field and the avatar picker write straight
 * into the view model, and the confirm button calls completeProfile. Error messages the view model
 * sets are shown as a snackbar and then cleared. Tapping the avatar circle opens AvatarSelector on
 * top of the dialog.
 */
package xyz.velvito.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.LocalNavigator

import coil3.compose.AsyncImage

import org.koin.compose.viewmodel.koinViewModel

import xyz.velvito.LocalSnackbarHostState
import xyz.velvito.avatarList
import xyz.velvito.screen.AvatarSelector
import xyz.velvito.viewmodel.CompleteProfileViewModel

/**
 * Dismissing only calls onDismiss; the profile itself is completed through the view model, not
 * returned from here.
 */
@Composable
fun CompleteProfileDialog(
    onDismiss: () -> Unit
) {
    val CompleteProfileViewModel = koinViewModel<CompleteProfileViewModel>()
    val navigator = LocalNavigator.current
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()

    // Kept in local state rather than in the view model, so it resets to closed each time the
    // dialog enters composition again.
    var showAvatarDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition; the blank check keeps an avatar
    // the user already picked from being overwritten.
    LaunchedEffect(Unit) {
        if (CompleteProfileViewModel.input_avatarUrl.value.isBlank() && avatarList.isNotEmpty()) {
            CompleteProfileViewModel.onAvatarSelected(avatarList.first())
        }
    }

    // Whitespace counts as empty, so a name of "  " keeps the confirm button disabled.
    val isFormValid = CompleteProfileViewModel.input_name.value.isNotBlank()
    // Read here so that each new message becomes the key of the effect below and restarts it.
    val snackbarMessage = CompleteProfileViewModel.errorMessage.value

    // showSnackbar suspends until the snackbar goes away, and only then is the message cleared.
    // Clearing changes the key, which relaunches this effect with an empty message that does
    // nothing. It also means the same text can be shown again later, because setting an identical
    // string would not change the key.
    LaunchedEffect(snackbarMessage) {
        val message = CompleteProfileViewModel.errorMessage.value
        if (message.isNotEmpty()) {
            snackbarHostState.showSnackbar(message)
            CompleteProfileViewModel.errorMessage.value = ""
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column (
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Hi, What's your name?",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { CompleteProfileViewModel.completeProfile() },
                modifier = Modifier.fillMaxWidth(),
                enabled = isFormValid && !CompleteProfileViewModel.isLoading.value
            ) {
                // The spinner replaces the label while loading, and enabled is false then too, so
                // repeated taps cannot start a second call.
                if(CompleteProfileViewModel.isLoading.value){
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp)
                    )
                } else {
                    Text("Complete Profile")
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(Color.Gray)
                        .clickable {
                            showAvatarDialog = true
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Falls back to a text placeholder when no URL is set, for example when
                    // avatarList was empty and nothing was preselected.
                    if (CompleteProfileViewModel.input_avatarUrl.value.isNotBlank()) {
                        AsyncImage(
                            model = CompleteProfileViewModel.input_avatarUrl.value,
                            contentDescription = "Selected Avatar",
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Text("Avatar", color = Color.White)
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The field shows only what the view model stores, so each keystroke takes effect
                // only through onNameChange.
                OutlinedTextField(
                    value = CompleteProfileViewModel.input_name.value,
                    onValueChange = CompleteProfileViewModel::onNameChange,
                    label = { Text("Name") },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            if (showAvatarDialog) {
                // The selection callback does not reset showAvatarDialog, so the selector stays
                // shown until it calls onDismissRequest.
                AvatarSelector(
                    onDismissRequest = { showAvatarDialog = false },
                    onAvatarSelected = { url ->
                        CompleteProfileViewModel.onAvatarSelected(url)
                    })
            }
        }
    )
}
