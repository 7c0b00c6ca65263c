/*
 * Draws a two-step sign-up form in Compose, using values passed in by the caller and state held in
 * the view model. Step 1 binds email and password fields to the model's inputs, with Back popping
 * the navigator and Register calling registerAccount. Step 2 calls sendVerificationEmail once and
 * offers Continue, which calls signUp. This code only reads step.value and never writes it, so
 * moving from step 1 to step 2 is left to whatever else holds the same MutableState. The model's
 * isLoading value swaps buttons for spinners in both steps.
 */
package xyz.velvito.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import xyz.velvito.LogoWithText
import xyz.velvito.ui.TitleText
import xyz.velvito.viewmodel.SignUpViewModel

/**
 * The validity flags and the email and password strings are plain values fixed when the instance
 * is built, while the text fields read model.input_email and model.input_password directly. The
 * error styling therefore follows the constructor values, not necessarily the live field text.
 */
internal class SignUpFormContent(
    private val model: SignUpViewModel,
    private val isEmailValid: Boolean,
    private val email: String,
    private val isPasswordValid: Boolean,
    private val password: String,
    private val step: MutableState<Int>,
    private val navigator: Navigator?,
    private val isPhase1Valid: Boolean,
) {
    /**
     * As an operator invoke, an instance is called like a function with the padding from its host.
     * That padding is applied to the Surface before the inner 16dp padding.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            content = {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                ) {
                    // Main content area
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        TitleText("Sign up")
                        // Only 1 and 2 draw anything here. Any other step value leaves just the
                        // title and the logo on screen.
                        when (step.value) {
                            1 -> {
                                // The error state needs both an invalid flag and non-blank text,
                                // so an empty field is not marked red before typing. With email ""
                                // no error shows, but "ab" flagged invalid shows one.
                                OutlinedTextField(
                                    value = model.input_email.value,
                                    onValueChange = model::onEmailChange,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Email") },
                                    isError = !isEmailValid && email.isNotBlank()
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // The label switches to the length hint under the same condition
                                // as isError. PasswordVisualTransformation masks the characters
                                // only on display, and the value sent to onPasswordChange is
                                // unchanged.
                                OutlinedTextField(
                                    value = model.input_password.value,
                                    onValueChange = model::onPasswordChange,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = {
                                        Text(
                                            if (!isPasswordValid && password.isNotBlank()) {
                                                "Password must be at least 8 characters"
                                            } else {
                                                "Password"
                                            }
                                        )
                                    },
                                    isError = !isPasswordValid && password.isNotBlank(),
                                    visualTransformation = PasswordVisualTransformation()
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The navigator is nullable, so when it is null, Back does
                                    // nothing.
                                    OutlinedButton(
                                        onClick = { navigator?.pop() },
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Text("Back")
                                    }
                                    Spacer(modifier = Modifier.width(10.dp))
                                    // Register stays disabled unless phase 1 is valid and
                                    // isLoading is false. This stops a second registerAccount call
                                    // while the model reports loading.
                                    Button(
                                        onClick = { model.registerAccount() },
                                        modifier = Modifier.weight(1f),
                                        enabled = isPhase1Valid && !model.isLoading.value
                                    ) {
                                        // The 20dp spinner takes the label's place inside the
                                        // button, drawn in onPrimary so it matches the button's
                                        // content color.
                                        if (model.isLoading.value) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(20.dp),
                                                strokeWidth = 2.dp,
                                                color = MaterialTheme.colorScheme.onPrimary
                                            )
                                        } else {
                                            Text("Register")
                                        }
                                    }
                                }
                            }
                            2 -> {
                                // With a Unit key the effect runs once each time the step-2 branch
                                // enters composition, not on every recomposition. Leaving step 2
                                // and coming back starts it again and sends another email.
                                LaunchedEffect(Unit) {
                                    model.sendVerificationEmail()
                                }
                                Text(
                                    "A verification email has been sent to your address. Please verify your email.",
                                    textAlign = TextAlign.Center
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                // While loading, the Continue button is removed and a spinner
                                // takes its place, so signUp cannot be triggered until isLoading
                                // turns false.
                                if (model.isLoading.value) {
                                    CircularProgressIndicator()
                                } else {
                                    Button(
                                        onClick = { model.signUp() },
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Text("Continue")
                                    }
                                }
                            }
                        }
                    }

                    // The logo sits outside the weighted column, which takes all remaining height
                    // and centers the form. This keeps the logo pinned at the bottom, 30dp above
                    // the edge.
                    LogoWithText(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 30.dp)
                    )
                }
            }
        )
    }
}
