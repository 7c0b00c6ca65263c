/*
 * Builds the profile-completion screen around a CompleteProfileViewModel obtained from Koin. On
 * its first composition it fills in the first avatar if none is set yet. Two keyed effects then
 * react to view-model state: one shows errorMessage in a snackbar and clears it, and the other
 * pushes DashboardScreen once isProfileCompleted becomes true. The form comes from
 * CompleteProfileContent inside a Scaffold. A local showAvatarSelector flag, passed to that
 * content, decides whether AvatarSelector is drawn, and any avatar chosen there goes to
 * viewModel.onAvatarSelected.
 */
package xyz.velvito.screen

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.LocalSnackbarHostState
import xyz.velvito.avatarList
import xyz.velvito.viewmodel.CompleteProfileViewModel

/**
 * Screen where the user completes their profile by choosing a name and an avatar.
 */
object CompleteProfileScreen : Screen {
    @Composable
    override fun Content() {
        val viewModel = koinViewModel<CompleteProfileViewModel>()
        val navigator = LocalNavigator.current
        val snackbarHostState = LocalSnackbarHostState.current
        val scope = rememberCoroutineScope()

        // Kept with remember, so it survives recomposition but not configuration changes.
        val showAvatarSelector = remember { mutableStateOf(false) }

        // Set default avatar on first load if none selected
        LaunchedEffect(Unit) {
            // Only fills a blank avatar, so an avatar already held by the view model is kept; the
            // Unit key runs this once per entry into composition.
            if (viewModel.input_avatarUrl.value.isBlank()) {
                if (avatarList.isNotEmpty()) {
                    viewModel.onAvatarSelected(avatarList.first())
                }
            }
        }

        // Recomputed on every recomposition, so a name of only spaces keeps Continue disabled.
        val isContinueButtonEnabled = viewModel.input_name.value.isNotBlank()

        // Show error messages in a snackbar, then clear them
        LaunchedEffect(viewModel.errorMessage.value) {
            // Keyed on the message, so clearing it to empty restarts the effect, which then finds
            // nothing to show.
            val message = viewModel.errorMessage.value
            if (message.isNotEmpty()) {
                snackbarHostState.showSnackbar(message)
                viewModel.errorMessage.value = ""
            }
        }

        // Navigate to dashboard when profile is completed
        LaunchedEffect(viewModel.isProfileCompleted.value) {
            // Keyed on the flag, so the push runs when it changes to true, not on every
            // recomposition.
            if (viewModel.isProfileCompleted.value) {
                navigator?.push(DashboardScreen)
            }
        }

        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            content = CompleteProfileContent(viewModel, isContinueButtonEnabled, showAvatarSelector),
        )

        // Dismissing the dialog, either by Cancel or by picking an avatar, resets this flag and
        // removes the dialog.
        if (showAvatarSelector.value) {
            AvatarSelector(
                onDismissRequest = { showAvatarSelector.value = false },
                onAvatarSelected = { viewModel.onAvatarSelected(it) },
            )
        }
    }
}
