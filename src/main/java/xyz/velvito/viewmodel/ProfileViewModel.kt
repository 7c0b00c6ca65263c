/*
 * Keeps the signed-in user's profile as Compose state and keeps it in step with a Supabase
 * backend. Construction starts a load that reads the current auth user and the matching row from
 * the profiles table. updateAvatar writes a new avatar_url to that row and then copies it locally,
 * while signOut and deleteAccount clear two stored settings keys and set isLoggedIn to false.
 * Every call runs in viewModelScope and reports failures through the snackbar manager, though the
 * load and avatar paths drop HttpRequestException silently.
 */
package xyz.velvito.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.diamondedge.logging.logging
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import unnamed.Profile
import xyz.velvito.ui.SnackbarManager

class ProfileViewModel(val supabaseClient: SupabaseClient, private val settings: Settings, internal val snackbarManager: SnackbarManager): ViewModel() {

    var userName = mutableStateOf("")
        private set

    var userEmail = mutableStateOf("")
        private set

    var userAvatar = mutableStateOf("https://assets.example/avatars/unknown.png")
        private set

    /**
     * Starts true, and the load never sets it false when no user exists, so only signOut or a
     * confirmed deletion turns it off.
     */
    var isLoggedIn = mutableStateOf(true)
        private set

    /**
     * Loading here fills the state as soon as the view model is created, without the UI having to
     * call anything.
     */
    init {
        loadUserProfile()
    }

    private fun loadUserProfile() {
        viewModelScope.launch {
            val currentUser = supabaseClient.auth.currentUserOrNull()
            logging("PROFILE").info { "Test $currentUser" }
            if (currentUser != null) {
                isLoggedIn.value = true
                userEmail.value = currentUser.email ?: ""
                try {
                    // Only the first matching row is used; if none matches, profile is null and
                    // name and avatar keep their defaults.
                    val profile = supabaseClient.from("profiles")
                        .select { filter { Profile::user_id eq currentUser.id } }
                        .decodeList<Profile>().firstOrNull()
                    logging("PROFILE").info { "$profile" }
                    profile?.let {
                        userName.value = it.name

                        // A null avatar_url becomes an empty string, replacing the placeholder URL
                        // rather than keeping it.
                        userAvatar.value = it.avatar_url ?: ""
                    }
                } catch (e: Exception) {
                    if (e !is HttpRequestException) {
                        snackbarManager.sendMessage(message = "Loading Profile Exception: ${e.message}")
                    }
                }
            }
        }
    }

    fun updateAvatar(newAvatarUrl: String) {
        viewModelScope.launch {
            val currentUser = supabaseClient.auth.currentUserOrNull()
            if (currentUser != null) {
                try {
                    // Update the user's profile with the new avatar URL
                    supabaseClient.from("profiles")
                        .update(mapOf("avatar_url" to newAvatarUrl)) {
                            filter { Profile::user_id eq currentUser.id }
                        }
                    // Set only after the update returns without throwing, so a failed write leaves
                    // the old avatar on screen.
                    userAvatar.value = newAvatarUrl
                } catch (e: Exception) {
                    if (e !is HttpRequestException) {
                        snackbarManager.sendMessage(message = "Updating Avatar Exception: ${e.message}")
                    }
                }
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Stored keys are removed before the server call, so they are gone even if signOut
            // throws.
            settings.remove(key = "session_key")
            settings.remove(key = "profile")
            try {
                supabaseClient.auth.signOut()
            } catch (e: Exception) {
                if (e !is HttpRequestException) {
                    snackbarManager.sendMessage(message = "Updating Avatar Exception: ${e.message}")
                } else {
                    snackbarManager.sendMessage(message = "Error signing out - No connection")
                }
            }
            // Runs after the catch, so the flag goes false whether or not the server sign-out
            // succeeded.
            isLoggedIn.value = false
        }
    }

    fun deleteAccount() {
        logging("DELETE").info { "START" }
        viewModelScope.launch {
            @Serializable
            data class DeleteResult(
                val deleted_profile_count: Int,
                val deleted_user_count: Int
            )

            val currentUser = supabaseClient.auth.currentUserOrNull()
            if (currentUser != null) {
                try {
                    val result = supabaseClient.postgrest
                        .rpc(function = "delete_user").decodeList<DeleteResult>().firstOrNull()

                    snackbarManager.sendMessage(message = "$result")

                    if (result != null) {
                        // Both counts must be at least one; for example, a profile count of 0 with
                        // a user count of 1 takes the else branch and keeps the session.
                        if (result.deleted_user_count >= 1 && result.deleted_profile_count >= 1) {
                            settings.remove(key = "session_key")
                            settings.remove(key = "profile")
                            // Set before signOut, so if signOut throws, the catch reports it but
                            // the flag is already false.
                            isLoggedIn.value = false
                            supabaseClient.auth.signOut()
                        } else {
                            snackbarManager.sendMessage(message = "Deletion failed: Unexpected result counts.")
                        }
                    } else {
                        snackbarManager.sendMessage(message = "Deletion failed: No result returned from delete_user.")
                    }
                } catch (e: Exception) {
                    // Unlike the other methods, this catch also reports HttpRequestException.
                    snackbarManager.sendMessage(message = "Error deleting account: ${e.message}")
                }
            }
        }
    }
}
