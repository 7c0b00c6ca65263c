/*
 * Defines the login screen, a Voyager `Screen` whose state lives in `SignInViewModel`. The fields
 * edit the view model's input states, and the button calls `signIn` only when both inputs are
 * non-blank and nothing is loading. Two effects watch the view model. One turns each error message
 * into a snackbar and then clears it. The other replaces the whole navigation stack once login
 * succeeds and profile completeness is known.
 */
package xyz.velvito.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.LocalSnackbarHostState
import xyz.velvito.viewmodel.SignInViewModel

/**
 * The login screen: email and password, then the dashboard, or profile completion when the user
 * has no profile row yet.
 */
object SignInScreen : Screen {
    @Composable
    override fun Content() {
        val viewModel = koinViewModel<SignInViewModel>()
        // The navigator can be null, and every navigation call uses `?.`, so without a navigator
        // taps and login do nothing.
        val navigator = LocalNavigator.current
        val snackbarHostState = LocalSnackbarHostState.current

        // Keyed on the message text, so each new message restarts the effect. A new message
        // arriving while a snackbar shows cancels the wait and shows the new one.
        LaunchedEffect(viewModel.errorMessage.value) {
            val message = viewModel.errorMessage.value
            if (message.isNotEmpty()) {
                snackbarHostState.showSnackbar(message)
                // Reset only after `showSnackbar` returns, which is when the snackbar is gone.
                // Setting it back to empty lets the same text show again later.
                viewModel.errorMessage.value = ""
            }
        }

        // Runs again when either flag changes. Login alone does not navigate: `null` means
        // completeness is not known yet, so the screen waits for the next change.
        LaunchedEffect(viewModel.isLoggedIn.value, viewModel.isProfileComplete.value) {
            if (viewModel.isLoggedIn.value) {
                when (viewModel.isProfileComplete.value) {
                    // `replaceAll` clears the stack, so Back cannot return to the login screen.
                    true -> navigator?.replaceAll(DashboardScreen)
                    false -> navigator?.replaceAll(CompleteProfileScreen)
                    null -> {}
                }
            }
        }

        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(padding).fillMaxSize()
            ) {
                // Index 1 is the Login tab. Tapping Signup swaps the whole stack for the signup
                // screen and carries over the typed email.
                TabRow(selectedTabIndex = 1) {
                    Tab(selected = false, onClick = { navigator?.replaceAll(SignUpScreen(viewModel.input_email.value)) }, text = { Text("Signup") })
                    Tab(selected = true, onClick = {}, text = { Text("Login") })
                }
                Spacer(modifier = Modifier.height(16.dp))
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.padding(horizontal = 24.dp)
                ) {
                    OutlinedTextField(
                        value = viewModel.input_email.value,
                        onValueChange = viewModel::onEmailChange,
                        label = { Text("Email") },
                        singleLine = true,
                        modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth().testTag("signin_email")
                    )
                    OutlinedTextField(
                        value = viewModel.input_password.value,
                        onValueChange = viewModel::onPasswordChange,
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth().testTag("signin_password")
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // For example, an email of only spaces keeps the button disabled, as does any
                    // password that is blank.
                    Button(
                        onClick = { viewModel.signIn() },
                        enabled = !viewModel.isLoading.value &&
                            viewModel.input_email.value.isNotBlank() &&
                            viewModel.input_password.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().testTag("signin_submit")
                    ) {
                        // The spinner takes the label's place while loading, so the button keeps
                        // its size.
                        if (viewModel.isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Login")
                        }
                    }
                }
            }
        }
    }
}
