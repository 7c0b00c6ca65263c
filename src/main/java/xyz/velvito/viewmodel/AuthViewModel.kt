/*
 * Holds a Supabase client, a settings store and a profile state flow, all passed in; it adds no
 * behavior.
 */
package xyz.velvito.viewmodel

import androidx.lifecycle.ViewModel
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.Profile

class AuthViewModel(
    val supabaseClient: SupabaseClient,
    val settings: Settings,
    internal val _profile: MutableStateFlow<Profile?>,
) : ViewModel()
