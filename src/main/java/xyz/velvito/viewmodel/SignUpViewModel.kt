/*
 * Backs a Compose email-and-password form that creates accounts and signs in through Supabase
 * Auth. The UI writes both fields through the change handlers. It then calls registerAccount,
 * which creates the account and marks that a verification mail went out, or signUp, which signs
 * in, waits for a settled session status and saves the session JSON in Settings. Each action runs
 * in viewModelScope and reports through observable states: isLoading brackets the call,
 * errorMessage holds a user-facing text, and the two success flags tell the UI which step
 * completed.
 */
package xyz.velvito.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.diamondedge.logging.logging
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class SignUpViewModel(
    val supabaseClient: SupabaseClient,
    private val settings: Settings
) : ViewModel() {
    
    // Form state
    val input_email : MutableState<String> = mutableStateOf("")
    /**
     * Each action reads these values when it runs, so it uses whatever the form holds at that
     * moment.
     */
    val input_password : MutableState<String> = mutableStateOf("")
    
    // Loading state
    val isLoading = mutableStateOf(false)
    /**
     * Empty means no error; each action clears it before calling the server.
     */
    val errorMessage = mutableStateOf("")
    val isSignedUp = mutableStateOf(false)
    val emailVerificationSent = mutableStateOf(false)

    // JSON configuration for serialization
    private val json = Json { ignoreUnknownKeys = true }
    
    // Functions to update form fields
    fun onEmailChange(newEmail: String) {
        input_email.value = newEmail
    }
    
    fun onPasswordChange(newPassword: String) {
        input_password.value = newPassword
    }

    /**
     * Matches the raw message by case-insensitive prefix only. For example, "user_not_found: ..."
     * becomes "Account doesn't exist". Any other text, including the empty string passed for a
     * null message, becomes "Authentication failed".
     */
    private fun categorizeErrorMessage(rawError: String): String {

        logging("SIGNUP").i { rawError }
        return when {
            rawError.startsWith("invalid_credentials", ignoreCase = true) ->
                "Incorrect email or password"

            rawError.startsWith("user_not_found", ignoreCase = true) ->
                "Account doesn't exist"

            rawError.startsWith("validation_failed", ignoreCase = true)->
                "Please check that all fields are filled in correctly."

            rawError.startsWith("email_not_confirmed", ignoreCase = true)->
                "Email not confirmed."

            else -> "Authentication failed"
        }
    }

    fun registerAccount(){
        viewModelScope.launch {
            isLoading.value = true
            errorMessage.value = ""
            try {

                // This triggers email verification automatically
                supabaseClient.auth.signUpWith(Email) {
                    email = input_email.value
                    password = input_password.value
                }

                // Reached only when signUpWith returns without throwing.
                emailVerificationSent.value= true


            } catch (e: Exception) {
                errorMessage.value = categorizeErrorMessage(e.message ?: "")
            } finally {
                // Runs on both success and failure, so the loading flag never stays set.
                isLoading.value = false
            }


        }
    }
    
    /**
     * Sends the confirmation mail for the typed address again.
     */
    fun sendVerificationEmail() {
        viewModelScope.launch {
            try {
                // The address is read at call time, so an edited field sends the mail to the new
                // address.
                supabaseClient.auth.resendEmail(OtpType.Email.SIGNUP, input_email.value)
                emailVerificationSent.value = true
            } catch (e: Exception) {
                errorMessage.value = categorizeErrorMessage(e.message ?: "")
            }
        }
    }

    /**
     * Despite the name, this signs in to an existing account rather than creating one.
     */
    fun signUp() {
        viewModelScope.launch {
            isLoading.value = true
            errorMessage.value = ""
            
            try {

                // log in with the given user info
                supabaseClient.auth.signInWith(Email) {
                    email = input_email.value
                    password = input_password.value
                }

                // Check if the account is email-verified.
                val status = supabaseClient.auth.sessionStatus.first {
                    it is SessionStatus.Authenticated || it is SessionStatus.NotAuthenticated
                }

                if (status !is SessionStatus.Authenticated) {
                    errorMessage.value = "Email not verified or sign in failed."
                    // The early return still runs the finally block, so isLoading is reset.
                    return@launch
                }

                // Save the new session
                val currentSession = supabaseClient.auth.currentSessionOrNull() ?: run {
                    errorMessage.value = "No session available after sign in."
                    return@launch
                }

                // The id value itself is discarded; this only rejects a session without a user id.
                currentSession.user?.id ?: run {
                    errorMessage.value = "User information is missing from session."
                    return@launch
                }

                // TODO: ENCRYPT SESSION!!
                val sessionJson = json.encodeToString(UserSession.serializer(), currentSession)
                settings.putString("session_key", sessionJson)

                // Set only after the session has been written to settings.
                isSignedUp.value = true


            } catch (e: Exception) {
                errorMessage.value = categorizeErrorMessage(e.message ?: "")
            } finally {
                isLoading.value = false
            }
        }
    }
}
