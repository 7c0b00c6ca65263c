package xyz.velvito.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import com.russhwolf.settings.Settings

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import xyz.velvito.model.GroupLesson
import xyz.velvito.model.HomeUiState
import xyz.velvito.model.Subject
import xyz.velvito.ui.SnackbarManager

/**
 * Holds the home screen state, loading subjects and group lessons from two tables into one
 * observable state when the view model is created and again on each refresh.
 */
class HomeViewModel(
    private val supabaseClient: SupabaseClient,
    private val settings: Settings,
    internal val snackbarManager: SnackbarManager,
): ViewModel() {

    val log: KmLog = logging("HomeViewModel")
    /**
     * Only this class writes the state through update; screens read the read-only view exposed
     * below.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        // Loading starts on construction, so the first state a screen collects may still be
        // loading.
        fetchInitialData()
    }
    /**
     * Each character is picked from 62 letters and digits; a length of zero or less gives an empty
     * range and so an empty string.
     */
    fun getRandomString(length: Int) : String {
        val charPool : List<Char> = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { charPool.random() }
            .joinToString("")
    }
    private fun fetchInitialData() {
        viewModelScope.launch {
            // A flag to prevent setting it to true if it's already true from a quick consecutive call
            if (!_uiState.value.isRefreshing) {
                _uiState.update { it.copy(isRefreshing = true) }
            }
            try {
                // Run fetches sequentially
                fetchSubjectsSuspend()
                fetchGroupLessonsSuspend()
            } catch (e: Exception) {
                // Each fetch has already sent its own message before rethrowing, so a failure
                // shows two messages.
                snackbarManager.sendMessage("Error loading initial home data.")
            } finally {
                // Ensure refreshing indicator is turned off
                if (_uiState.value.isRefreshing) { // Check to avoid unnecessary update if another call turned it off
                    _uiState.update { it.copy(isRefreshing = false) }
                }
            }
        }
    }

    private suspend fun fetchSubjectsSuspend() {
        try {
            val data = supabaseClient.from("subjects").select(
                columns = Columns.ALL
            ).decodeList<Subject>()
            // Highest id comes first, for example ids 1, 3, 2 become 3, 2, 1.
            _uiState.update { it.copy(
                subjects = data.sortedByDescending { it.id },
            ) }
        }catch (e: Exception) {
            snackbarManager.sendMessage("Couldn't fetch your courses")
            throw e
        }
    }
    private suspend fun fetchGroupLessonsSuspend() {
        try {
            val data = supabaseClient.from("group_lessons").select(
                columns = Columns.ALL
            ){
                // Sorting happens in the query, so lessons arrive earliest date first and are
                // stored as returned.
                order("lesson_date", Order.ASCENDING)
            }.decodeList<GroupLesson>()
            _uiState.update { it.copy(
                lessons = data
            ) }
            log.i { "$data" }
        }catch (e: Exception) {
            snackbarManager.sendMessage("Couldn't fetch group lessons")
            // Rethrowing lets the caller stop the sequence and clear the refreshing flag.
            throw e
        }
    }

    fun refreshHomeData() {
        viewModelScope.launch {
            // Unlike the initial load, the flag is set without checking it first.
            _uiState.update { it.copy(isRefreshing = true) }
            try {
                fetchSubjectsSuspend()
                fetchGroupLessonsSuspend()
            } catch (e: Exception) {
                 snackbarManager.sendMessage("Refresh failed. Please try again.")
            } finally {
                // The finally block clears the flag whether the fetches succeed or fail.
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }
}
