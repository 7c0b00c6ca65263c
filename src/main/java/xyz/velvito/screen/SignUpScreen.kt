/*
 * Shows the account sign-up screen, reading email and password from a Koin-provided
 * SignUpViewModel and checking both locally before the submit button is enabled. The button calls
 * registerAccount; the view model reports back through errorMessage, isLoading and
 * emailVerificationSent, which this screen turns into snackbars, a spinner and a switch to the
 * confirmation step. Separately, it watches the auth client's session status and replaces the
 * whole navigation stack with DashboardScreen once a session is Authenticated.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.LocalSnackbarHostState
import xyz.velvito.PASSWORD_LENGTH_MIN
import xyz.velvito.viewmodel.SignUpViewModel

data class SignUpScreen(val prefillEmail: String = "") : Screen {
    @Composable
    override fun Content() {
        val viewModel = koinViewModel<SignUpViewModel>()
        val navigator = LocalNavigator.current
        val snackbarHostState = LocalSnackbarHostState.current
        LaunchedEffect(Unit) {
            // The prefill is applied only when the view model's email is still blank, so text the
            // user already typed is not overwritten. Keying on Unit runs this once each time the
            // screen enters composition.
            if (viewModel.input_email.value.isBlank() && prefillEmail.isNotBlank()) {
                viewModel.onEmailChange(prefillEmail)
            }
        }
        // 1 = account form; 2 = "check your inbox".
        var step by remember { mutableStateOf(1) }
        val email = viewModel.input_email.value
        val password = viewModel.input_password.value
        val emailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")
        val emailValid = emailRegex.matches(email)
        val passwordValid = password.length >= PASSWORD_LENGTH_MIN
        // All four checks must hold for the submit button to be enabled.
        val canSubmit = email.isNotBlank() &&
            password.isNotBlank() &&
            emailValid &&
            passwordValid
        // Keyed on the message text, so each new non-empty message triggers a snackbar.
        // showSnackbar suspends until the snackbar is dismissed. Resetting to "" afterwards
        // changes the key back, so an identical later message still fires again.
        LaunchedEffect(viewModel.errorMessage.value) {
            val messageText = viewModel.errorMessage.value
            if (messageText.isNotEmpty()) {
                snackbarHostState.showSnackbar(messageText)
                viewModel.errorMessage.value = ""
            }
        }
        // Only an Authenticated session leads on to the dashboard.
        LaunchedEffect(viewModel) {
            // collect keeps running for as long as this effect is active. replaceAll clears the
            // back stack, so pressing back from the dashboard does not return here.
            viewModel.supabaseClient.auth.sessionStatus.collect { status ->
                if (status is SessionStatus.Authenticated) {
                    navigator?.replaceAll(DashboardScreen)
                }
            }
        }
        // Once the verification email is sent, flip to the check-your-email step.
        LaunchedEffect(viewModel.emailVerificationSent.value) {
            // step only moves from 1 to 2 here. Nothing on this screen moves it back to the form.
            if (viewModel.emailVerificationSent.value) step = 2
        }
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            if (step == 2) {
                EmailConfirmWaitContent(
                    email = email,
                    onGoToLogin = { navigator?.replaceAll(SignInScreen) },
                    modifier = Modifier.padding(padding)
                )
                // Returning from the Scaffold content skips building the form while the
                // confirmation step is shown.
                return@Scaffold
            }
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(padding).fillMaxSize()
            ) {
                // The selected index is fixed at 0 because this screen only ever shows the Signup
                // tab as active.
                TabRow(selectedTabIndex = 0) {
                    Tab(selected = true, onClick = {}, text = { Text("Signup") })
                    // Pushing keeps SignUpScreen on the stack underneath SignInScreen.
                    Tab(selected = false, onClick = { navigator?.push(SignInScreen) }, text = { Text("Login") })
                }
                Spacer(modifier = Modifier.height(16.dp))
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.padding(horizontal = 24.dp)
                ) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = viewModel::onEmailChange,
                        label = { Text("Email") },
                        singleLine = true,
                        isError = email.isNotBlank() && !emailValid,
                        supportingText = {
                            if (email.isNotBlank() && !emailValid) {
                                Text("Invalid email format")
                            }
                        },
                        modifier = Modifier
                            .padding(vertical = 4.dp)
                            .fillMaxWidth()
                            .testTag("signup_email")
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = viewModel::onPasswordChange,
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        isError = password.isNotBlank() && !passwordValid,
                        supportingText = {
                            if (password.isNotBlank() && !passwordValid) {
                                Text("Password must be at least 8 characters")
                            }
                        },
                        modifier = Modifier
                            .padding(vertical = 4.dp)
                            .fillMaxWidth()
                            .testTag("signup_password")
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // Shows a spinner while the signup is running
                    Button(
                        onClick = {
                            viewModel.registerAccount()
                        },
                        enabled = !viewModel.isLoading.value && canSubmit,
                        modifier = Modifier
                            .padding(vertical = 2.dp)
                            .fillMaxWidth()
                            .testTag("signup_submit")
                    ) {
                        // The spinner replaces the label inside the button rather than sitting
                        // beside it, so the button keeps its size while loading.
                        if (viewModel.isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Signup")
                        }
                    }
                }
            }
        }
    }
}
