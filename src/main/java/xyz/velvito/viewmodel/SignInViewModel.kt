/*
 * Drives a sign-in screen against Supabase email auth, keeping the form fields, loading flag,
 * error text and login outcome in Compose state that the UI reads. On construction it restores a
 * session saved in settings under "session_key" and checks the profiles table in a coroutine.
 * signIn does the same check after a fresh email and password login, saving the new session first.
 * Both paths set isProfileComplete before isLoggedIn, so an observer reacting to isLoggedIn
 * already sees the profile result.
 */
package xyz.velvito.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.diamondedge.logging.logging
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import unnamed.Profile

class SignInViewModel(
    val supabaseClient: SupabaseClient,
    val settings: Settings,
    internal val _profile: MutableStateFlow<Profile>,
    ) : ViewModel() {
    val input_email = mutableStateOf("")
    val input_password = mutableStateOf("")
    val isLoading = mutableStateOf(false)
    val errorMessage = mutableStateOf("")
    val isLoggedIn = mutableStateOf(false)
    /**
     * Null means the check has not finished yet. False means there was no user id or no matching
     * profile row.
     */
    val isProfileComplete = mutableStateOf<Boolean?>(null)

    private val json = Json {
        ignoreUnknownKeys = true
    }

    init {
        // Check if there's an existing session
        val sessionString = settings.getStringOrNull("session_key")
        if (sessionString != null) {
            try {
                // Decoding and then re-encoding rewrites the stored string with only the fields
                // UserSession keeps, because unknown keys are ignored. A string that fails to
                // decode goes to the outer catch.
                val decodedSession = json.decodeFromString<UserSession>(sessionString)
                settings.putString("session_key", json.encodeToString(decodedSession))
                viewModelScope.launch {

                    // This runs in a coroutine, so the constructor returns with isLoggedIn still
                    // false and isProfileComplete still null until the query finishes. The catch
                    // around the launch does not reach in here, so a failed query is caught here:
                    // the error is shown and the stored session kept for the next start.
                    try {
                        isProfileComplete.value = checkIfProfileExists(decodedSession.user?.id)
                        isLoggedIn.value = true
                    } catch (e: Exception) {
                        errorMessage.value = categorizeErrorMessage(e.message ?: "")
                    }
                }
            } catch (e: Exception) {
                settings.remove("session_key") // Remove invalid session
            }
        }
    }

    fun onEmailChange(newEmail: String) {
        input_email.value = newEmail
    }

    fun onPasswordChange(newPassword: String) {
        input_password.value = newPassword
    }

    // Function to categorize the error message
    private fun categorizeErrorMessage(rawError: String): String {
        // Logs the raw message under the tag "SIGNIN" before mapping it, so the original text is
        // kept in the log.
        val LOG = logging("SIGNIN")
        LOG.info { rawError }
        // Prefixes are tested in order and ignore case. For example, "Invalid_Credentials: bad
        // login" gives "Incorrect email or password". An empty message matches no prefix and falls
        // to "Authentication failed".
        return when {
            rawError.startsWith("invalid_credentials", ignoreCase = true) -> {
                "Incorrect email or password"
            }
            rawError.startsWith("user_not_found", ignoreCase = true) -> {
                "Account doesn't exist"
            }
            rawError.startsWith("validation_failed", ignoreCase = true) -> {
                "Please check that all fields are filled in correctly"
            }
            rawError.startsWith("permission denied", ignoreCase = true) -> {
                "Permission denied"
            }
            rawError.startsWith("email_not_confirmed", ignoreCase = true) -> {
                "Email not confirmed."
            }
            else -> {
                "Authentication failed"
            }
        }
    }

    private suspend fun checkIfProfileExists(userId: String?): Boolean {
        // A missing id counts as no profile and skips the query entirely.
        if (userId == null) return false
        val response = supabaseClient.from("profiles")
            .select {
                filter {eq("user_id", userId)}
            }
        // Any matching row gives true, so duplicate rows for one user_id still count as a complete
        // profile.
        return response.decodeList<Profile>().firstOrNull() != null
    }

    fun signIn() {
        viewModelScope.launch {
            isLoading.value = true
            // Clears the text from any earlier attempt so a stale error is not shown during the
            // new one.
            errorMessage.value = ""

            try {
                // Perform the sign-in operation
                supabaseClient.auth.signInWith(Email) {
                    email = input_email.value
                    password = input_password.value
                }

                // Wait until the session status is settled
                val sessionStatus = supabaseClient.auth.sessionStatus
                    .first {
                        // first suspends and skips every status other than these two, so only a
                        // settled result reaches the branch below.
                        it is SessionStatus.Authenticated || it is SessionStatus.NotAuthenticated
                    }

                // Check if the session is authenticated
                if (sessionStatus is SessionStatus.Authenticated) {
                    val session =
                        supabaseClient.auth.currentSessionOrNull() ?: return@launch run {
                            errorMessage.value = "No session available after authentication."
                        }
                    val encodedSession = json.encodeToString(session)
                    // The session is saved before the profile query. If that query throws, the
                    // session stays stored and init restores it on the next start.
                    settings.putString("session_key", encodedSession)
                    isProfileComplete.value = checkIfProfileExists(session.user?.id)
                    isLoggedIn.value = true
                } else {
                    errorMessage.value = "Authentication failed."
                }

            } catch (e: Exception) {
                // Categorize the error message using a helper function
                val rawError = e.message ?: ""
                errorMessage.value = categorizeErrorMessage(rawError)
            } finally {
                // Runs on success, on failure and on the early return, so the loading flag never
                // stays stuck on true.
                isLoading.value = false
            }
        }
    }
}
