/*
 * Gathers a name and avatar URL from the UI, then creates a student profile row for the signed-in
 * user. completeProfile runs in viewModelScope and reads the current session. It then inserts into
 * the "profiles" table and decodes the returned row. The row is cached as JSON under the "profile"
 * settings key and pushed into the injected _profile flow. Compose state fields tell observers
 * about loading, errors and completion.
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
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import unnamed.Profile

class CompleteProfileViewModel(
    private val supabaseClient: SupabaseClient,
    private val settings: Settings,
    internal val _profile: MutableStateFlow<Profile?>
) : ViewModel() {

    // Input fields
    var input_name: MutableState<String> = mutableStateOf("")
        /**
         * The private setter only stops the MutableState object from being replaced; its value
         * stays writable, as onNameChange shows.
         */
        private set
    var input_avatarUrl: MutableState<String> = mutableStateOf("")

    // Status flags
    val isLoading = mutableStateOf(false)
    val errorMessage = mutableStateOf("")
    /**
     * Set only after the row was inserted, decoded and cached.
     */
    val isProfileCompleted = mutableStateOf(false)

    private val json = Json { ignoreUnknownKeys = true }


    fun onNameChange(newName: String) {
        input_name.value = newName
    }

    fun onAvatarSelected(newAvatarUrl: String) {
        input_avatarUrl.value = newAvatarUrl
    }

    // Function to categorize error messages
    private fun categorizeErrorMessage(rawError: String): String {
        // The raw text is logged because the returned message drops it.
        val logger = logging("COMPLETE PROFILE")
        logger.i{rawError}

        // Matching is a case-insensitive substring test, checked in order. For example,
        // "Invalid_Credentials" maps to "Incorrect email or password", and an empty string falls
        // through to "Profile creation failed".
        return when {
            rawError.contains("invalid_credentials", ignoreCase = true) -> "Incorrect email or password"
            rawError.contains("user_not_found", ignoreCase = true) -> "Account doesn't exist"
            rawError.contains("validation_failed", ignoreCase = true) -> "Please check that all fields are filled in correctly."
            else -> "Profile creation failed"
        }
    }

    fun completeProfile() {
        // Each call launches its own coroutine and clears the previous error first.
        viewModelScope.launch {
            isLoading.value = true
            errorMessage.value = ""

            try {
                // A missing session ends the attempt with a message instead of throwing.
                val session = supabaseClient.auth.currentSessionOrNull()
                if (session == null) {
                    errorMessage.value = "No session available."
                    return@launch
                }

                val userId = session.user?.id
                if (userId == null) {
                    errorMessage.value = "User information is missing from session."
                    return@launch
                }

                // Row for the new profile
                val newProfile = listOf(
                    mapOf(
                        "user_id" to userId,
                        "name" to input_name.value,
                        "avatar_url" to input_avatarUrl.value,
                        "role" to "student"  // Enforcing role as student
                    )
                )

                // select() returns the inserted row so it can be decoded; null means no row came
                // back.
                val insertedProfile = supabaseClient.from("profiles")
                    .insert(newProfile) { select() }
                    .decodeSingleOrNull<Profile>()

                if (insertedProfile == null) {
                    errorMessage.value = "Profile creation failed."
                    return@launch
                }

                // Store profile in local settings
                settings.putString("profile", Json.encodeToString(insertedProfile))
                isProfileCompleted.value = true

                // The flow is passed in from outside, so every holder of this instance sees the
                // new profile.
                _profile.value = insertedProfile


            } catch (e: Exception) {
                // A null exception message becomes empty and yields the generic failure text.
                errorMessage.value = categorizeErrorMessage(e.message ?: "")
            } finally {
                isLoading.value = false
            }
        }
    }
}
