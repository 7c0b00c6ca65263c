/*
 * Loads the signed-in user's row from the Supabase "profiles" table after auth has restored any
 * stored session. It caches the row as JSON in Settings and publishes it through a read-only
 * StateFlow. The backing MutableStateFlow is injected, so whoever supplies it shares this profile
 * state. Snackbar messages report when loading starts and when it fails.
 */
package xyz.velvito.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import unnamed.Profile
import xyz.velvito.ui.SnackbarManager

class DashboardViewModel(
    internal val supabaseClient: SupabaseClient,
    internal val settings: Settings,
    internal val snackbarManager: SnackbarManager,
    internal val _profile: MutableStateFlow<Profile?>,
) : ViewModel() {
    private val json = Json {ignoreUnknownKeys = true}

    val profile: StateFlow<Profile?> = _profile

    init {
        // On creation, fetch profile information.
        viewModelScope.launch {
            // A stored session is still loading at start; the user is read once it is loaded.
            supabaseClient.auth.awaitInitialization()
            // With no session, the user and its id are null, so the fetch returns early and leaves
            // the profile as it was.
            val user = supabaseClient.auth.currentSessionOrNull()?.user
            fetchUserProfile(user?.id)
        }
    }

    suspend fun fetchUserProfile(userId: String?) {
        snackbarManager.sendMessage("Fetching profile!")
        // The "Fetching profile!" message has already been sent even when this early return is
        // taken.
        if (userId == null) {
            return
        }
        try {
            val fetchedProfile = supabaseClient.from("profiles")
                .select { filter {eq("user_id", userId)} }
                .decodeSingleOrNull<Profile>()
            // On an exception neither the cache nor the flow is written, so earlier values remain.
            settings.putString("profile", Json.encodeToString(fetchedProfile))
            _profile.value = fetchedProfile
        } catch (e: Exception) {
            // A network failure shows as "Offline"; any other error shows its text.
            if (e is HttpRequestException) {
                snackbarManager.sendMessage("Offline")
            } else {
                snackbarManager.sendMessage("Exception: $e")
            }
        }
    }
}
