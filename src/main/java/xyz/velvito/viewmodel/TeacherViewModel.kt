/*
 * Holds the form state for a teacher planning a group lesson and writes it to Supabase as one
 * group_lessons row. Each form field is a Compose mutableStateOf behind a plain property, so any
 * composable reading it recomposes when it changes. On creation the subjects table is loaded into
 * subjects. planLesson then reads the profile, the selected subject and the form strings, inserts
 * the row and, if the row comes back, resets the form. Its progress, error and success flags are
 * cleared at the start of each call for the UI to read, and profile must be set before calling it.
 */
package xyz.velvito.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.diamondedge.logging.logging
import com.russhwolf.settings.Settings

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from

import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

import unnamed.Profile

import xyz.velvito.model.GroupLesson
import xyz.velvito.model.Subject
import xyz.velvito.ui.SnackbarManager

class TeacherViewModel(
    private val supabaseClient: SupabaseClient,
    private val settings: Settings,
    internal val snackbarManager: SnackbarManager
) : ViewModel() {

    // State variables
    private val profileState = mutableStateOf<Profile?>(null)
    /**
     * Supplies user_id, which is sent as teacher_id; while it is null, planLesson ends with the
     * error "Teacher ID not found".
     */
    var profile: Profile?
        get() = profileState.value
        set(value) { profileState.value = value }

    private val selectedSubjectState = mutableStateOf<Subject?>(null)
    var selectedSubject: Subject?
        get() = selectedSubjectState.value
        set(value) { selectedSubjectState.value = value }

    private val lessonTitleState = mutableStateOf("")
    var lessonTitle: String
        get() = lessonTitleState.value
        set(value) { lessonTitleState.value = value }

    private val lessonDescriptionState = mutableStateOf("")
    var lessonDescription: String
        get() = lessonDescriptionState.value
        set(value) { lessonDescriptionState.value = value }

    /**
     * Expected as yyyy-MM-dd because it is joined with lessonTime into an ISO local date-time; an
     * empty or malformed value makes the parse throw, and that error is shown.
     */
    private val lessonDateState = mutableStateOf("")
    var lessonDate: String
        get() = lessonDateState.value
        set(value) { lessonDateState.value = value }

    /**
     * Must be HH:mm (seconds optional) for the same parse; the form reset restores this default.
     */
    private val lessonTimeState = mutableStateOf("15:00")
    var lessonTime: String
        get() = lessonTimeState.value
        set(value) { lessonTimeState.value = value }

    /**
     * Kept as text and sent unparsed in the insert map; the reset restores "120".
     */
    private val lessonDurationState = mutableStateOf("120")
    var lessonDuration: String
        get() = lessonDurationState.value
        set(value) { lessonDurationState.value = value }

    private val googleMeetLinkState = mutableStateOf("")
    var googleMeetLink: String
        get() = googleMeetLinkState.value
        set(value) { googleMeetLinkState.value = value }

    /**
     * True while planLesson runs; cleared on every exit path.
     */
    private val planningLessonInProgressState = mutableStateOf(false)
    var planningLessonInProgress: Boolean
        get() = planningLessonInProgressState.value
        set(value) { planningLessonInProgressState.value = value }

    private val planningLessonErrorState = mutableStateOf<String?>(null)
    var planningLessonError: String?
        get() = planningLessonErrorState.value
        set(value) { planningLessonErrorState.value = value }

    private val planningLessonSuccessState = mutableStateOf(false)
    var planningLessonSuccess: Boolean
        get() = planningLessonSuccessState.value
        set(value) { planningLessonSuccessState.value = value }

    /**
     * Filled once by init, and read by the form reset after a successful insert.
     */
    var subjects = mutableStateListOf<Subject>()

    init {
        // Loads once per view model; on failure the list stays empty, nothing retries, and the
        // error is shown where planning errors are.
        viewModelScope.launch {
            try {
                subjects.addAll(supabaseClient.from("subjects").select().decodeList<Subject>())
            } catch (e: Exception) {
                planningLessonError = "Error: ${e.message}"
            }
        }
    }

    fun planLesson() {
        viewModelScope.launch {
            // Clearing the flags first keeps a previous call's error or success from showing
            // beside this attempt.
            planningLessonInProgress = true
            planningLessonError = null
            planningLessonSuccess = false

            try {
                // Get teacher ID
                val teacherId = profile?.user_id ?: throw IllegalStateException("Teacher ID not found")
                // This early return is still inside the try, so the finally block clears the
                // progress flag.
                if (selectedSubject == null) {
                    planningLessonError = "Subject not selected"
                    return@launch
                }
                // The date and time are the teacher's local ones, stored as the UTC instant they
                // name; parsed after the checks above, so their errors come first.
                val formattedDateTime = LocalDateTime.parse("${lessonDate}T${lessonTime}").toInstant(TimeZone.currentSystemDefault()).toString()
                // Insert lesson using Supabase client
                val lesson = supabaseClient.from("group_lessons")
                    .insert(
                        mapOf(
                            "subject_id" to selectedSubject!!.id,
                            "teacher_id" to teacherId,
                            "lesson_date" to formattedDateTime,
                            "link" to googleMeetLink,
                            "title" to lessonTitle,
                            "description" to lessonDescription,
                            "duration" to lessonDuration
                        )
                    ) { select() } // Returns the inserted data
                    .decodeList<GroupLesson>().firstOrNull()

                // The insert asks for the inserted rows back; an empty result gives null here, and
                // the error text then reads "Response data: null".
                if (lesson != null) {
                    planningLessonSuccess = true
                    // Reset form
                    selectedSubject = subjects[0]
                    lessonTitle = ""
                    lessonDescription = ""
                    lessonDate = ""
                    lessonTime = "15:00"
                    googleMeetLink = ""
                    lessonDuration = "120"
                } else {
                    planningLessonError = "Failed to create lesson. Response data: $lesson"
                }
            } catch (e: Exception) {
                // Logs the message at info level under "TEACHER" before showing it in the form.
                logging("TEACHER").i { e.message.toString() }
                planningLessonError = "Error: ${e.message}"
            } finally {
                // Runs after success, failure and the early return alike, so the UI never stays
                // stuck in progress.
                planningLessonInProgress = false
            }
        }
    }
}
