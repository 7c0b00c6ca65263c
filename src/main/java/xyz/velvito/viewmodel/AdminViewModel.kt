/*
 * Holds the state of an admin screen: it loads courses, subjects, course-subject and
 * subject-teacher links, enrollments, teachers and one page of users into a single AdminUiState
 * flow, and runs create, delete, link and unlink actions. Each public method launches a coroutine
 * in viewModelScope and acts on the Result returned by AdminRepository. On success, an action
 * refetches the affected list instead of editing state locally. On failure it logs, sends a
 * snackbar message and in some cases also sets an error field. Paging state in the shared flow
 * (currentUserPage, isLoadingUsers, canLoadMoreUsers) decides whether the next-page and
 * previous-page calls run.
 */
package xyz.velvito.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.diamondedge.logging.KmLog
import com.diamondedge.logging.logging
import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.velvito.model.AdminUiState
import xyz.velvito.model.CourseTier
import xyz.velvito.model.NewCourse
import xyz.velvito.repository.AdminRepository
import xyz.velvito.ui.SnackbarManager

/**
 * All reads and writes of data go through adminRepository. Failures are reported through
 * snackbarManager as well as the log.
 */
class AdminViewModel(
    private val supabaseClient: SupabaseClient,
    internal val snackbarManager: SnackbarManager,
    private val adminRepository: AdminRepository,
) : ViewModel() {
    val log: KmLog = logging("AdminViewModel")

    /**
     * Every change goes through MutableStateFlow.update with copy, which retries on concurrent
     * writes. Because each copy sets only its own fields, the coroutines started in init can
     * finish in any order without erasing each other's results.
     */
    private val _uiState = MutableStateFlow(AdminUiState())
    val uiState: StateFlow<AdminUiState> = _uiState.asStateFlow()
    /**
     * Serves both as the requested page size and as the test for more pages. A page of 5 rows
     * enables the next page, and a page of 3 disables it. With exactly 10 users, page 1 returns 5
     * rows, so page 2 is still offered and then loads an empty list.
     */
    private val userPageSize = 5

    /**
     * Each fetch starts its own coroutine, so all seven loads run concurrently. The order below
     * does not fix the order in which results arrive.
     */
    init {
        log.info { "Initializing AdminViewModel" }
        fetchCourses()
        fetchSubjects()
        fetchCourseSubjects()
        fetchSubjectTeachers()
        fetchEnrollments()
        fetchAllTeachers()
        fetchUsersPage(0)
    }

    // --- Courses ---
    fun fetchCourses() {
        // The loading flag is set and the old error cleared before the coroutine starts, so the UI
        // shows loading at once, not after the first suspension.
        _uiState.update { it.copy(isLoadingCourses = true, coursesError = null) }

        viewModelScope.launch {
            val result = adminRepository.getCourses()

            result
                .onSuccess { courses ->
                    _uiState.update { it.copy(courses = courses, isLoadingCourses = false) }
                }.onFailure { error ->
                    log.error(error) { "Failed to load courses." }
                    _uiState.update {
                        it.copy(
                            isLoadingCourses = false,
                            coursesError = "Failed to load courses.",
                        )
                    }
                    // The failure appears twice: coursesError is stored in state, while the
                    // snackbar shows a one-off message.
                    snackbarManager.sendMessage("Failed to load courses.")
                }
        }
    }

    /**
     * Sets no loading flag, so the UI gets no progress signal while the insert runs. Only the
     * later fetchCourses shows loading.
     */
    fun createCourse(
        name: String,
        description: String,
        tier: CourseTier,
        icon: String,
        coverImage: String,
    ) {
        viewModelScope.launch {
            // Maps the camelCase arguments onto NewCourse's snake_case fields, one to one.
            val newCourse =
                NewCourse(
                    course_name = name,
                    description = description,
                    tier = tier,
                    icon = icon,
                    cover_image = coverImage,
                )

            val result = adminRepository.createNewCourse(newCourse)

            result
                .onSuccess {
                    log.info { "Course '$name' created, refreshing list." }
                    // The list is reloaded from the repository rather than the new course
                    // appended, so state matches what getCourses returns.
                    fetchCourses()
                    snackbarManager.sendMessage("Course '$name' created.")
                }.onFailure { error ->
                    log.error(error) { "VM: Error creating course" }
                    // take(50) caps the text at 50 characters. A null message is rendered by the
                    // string template as the word "null".
                    snackbarManager.sendMessage("Error creating course: ${error.message?.take(50)}")
                }
        }
    }

    fun deleteCourse(courseId: String) {
        viewModelScope.launch {
            val result = adminRepository.deleteCourseById(courseId)

            result
                .onSuccess {
                    log.info { "Course $courseId deleted, refreshing list." }
                    fetchCourses()
                    snackbarManager.sendMessage("Course deleted")
                }.onFailure { error ->
                    log.error(error) { "VM: Error deleting course $courseId" }
                    // The text is cut to 100 characters and "..." is appended in every case, even
                    // to short messages. Failure leaves isLoadingCourses untouched, since this
                    // method never set it.
                    val msg = "Couldn't delete course: ${error.message?.take(100)}..."
                    // Stored in coursesError, which remains until the next fetchCourses clears it.
                    _uiState.update { it.copy(coursesError = msg) }
                    snackbarManager.sendMessage(msg)
                }
        }
    }

    // --- Subjects ---
    fun fetchSubjects() {
        _uiState.update { it.copy(isLoadingSubjects = true, subjectsError = null) }

        viewModelScope.launch {
            val result = adminRepository.getSubjects()

            result
                .onSuccess { subjects ->
                    _uiState.update { it.copy(allSubjects = subjects, isLoadingSubjects = false) }
                }.onFailure { error ->
                    log.error(error) { "Failed to load subjects." }
                    _uiState.update {
                        it.copy(
                            isLoadingSubjects = false,
                            subjectsError = "Failed to load subjects.",
                        )
                    }
                    snackbarManager.sendMessage("Failed to load subjects.")
                }
        }
    }

    fun createSubject(
        name: String,
        description: String,
    ) {
        viewModelScope.launch {
            val result = adminRepository.createNewSubject(name, description)

            result
                .onSuccess {
                    log.info { "Subject '$name' created, refreshing list." }
                    fetchSubjects()
                    snackbarManager.sendMessage("Subject '$name' created.")
                }.onFailure { error ->
                    log.error(error) { "VM: Error creating subject" }
                    snackbarManager.sendMessage("Error creating subject: ${error.message?.take(50)}")
                }
        }
    }

    fun deleteSubject(subjectId: String) {
        viewModelScope.launch {
            val result = adminRepository.deleteSubjectById(subjectId)

            result
                .onSuccess {
                    log.info { "Subject $subjectId deleted, refreshing lists." }
                    fetchSubjects()
                    // Course-subject and subject-teacher links are refetched too, since links to
                    // the deleted subject would otherwise remain in uiState.
                    fetchCourseSubjects()
                    fetchSubjectTeachers()
                    snackbarManager.sendMessage("Subject deleted.")
                }.onFailure { error ->
                    log.error(error) { "VM: Error deleting subject $subjectId" }
                    snackbarManager.sendMessage("Error deleting subject: ${error.message?.take(50)}")
                }
        }
    }

    // --- Course-Subject Links ---
    fun fetchCourseSubjects() {
        // Unlike the course and subject loads, this one has no loading flag or error field. On
        // failure the previous links stay in state, and only the log and snackbar report it.
        viewModelScope.launch {
            val result = adminRepository.getCourseSubjects()

            result
                .onSuccess { links ->
                    _uiState.update { it.copy(courseSubjects = links) }
                }.onFailure { error ->
                    log.error(error) { "Error fetching course-subject links" }
                    snackbarManager.sendMessage("Error fetching course-subject links.")
                }
        }
    }

    fun addSubjectToCourse(
        courseId: String,
        subjectId: String,
    ) {
        viewModelScope.launch {
            val result = adminRepository.addSubjectToCourse(courseId, subjectId)

            result
                .onSuccess {
                    log.info { "Subject $subjectId added to course $courseId, refreshing." }
                    // Success is silent apart from the refreshed links. Only removal sends a
                    // confirmation snackbar.
                    fetchCourseSubjects()
                }.onFailure { error ->
                    log.error(error) { "VM: Error adding subject to course" }
                    snackbarManager.sendMessage("Error: ${error.message?.take(50)}")
                }
        }
    }

    fun removeSubjectFromCourse(
        courseId: String,
        subjectId: String,
    ) {
        viewModelScope.launch {
            val result = adminRepository.removeSubjectFromCourse(courseId, subjectId)

            result
                .onSuccess {
                    log.info { "Subject $subjectId removed from course $courseId, refreshing." }
                    fetchCourseSubjects()
                    snackbarManager.sendMessage("Subject removed from course.")
                }.onFailure { error ->
                    log.error(error) { "VM: Error removing subject from course" }
                    snackbarManager.sendMessage("Error: ${error.message?.take(50)}")
                }
        }
    }

    // --- Subject-Teacher Links ---
    fun fetchSubjectTeachers() {
        // Same pattern as fetchCourseSubjects: on failure the old subjectTeachers stay in state.
        viewModelScope.launch {
            val result = adminRepository.getSubjectTeachers()

            result
                .onSuccess { links ->
                    _uiState.update { it.copy(subjectTeachers = links) }
                }.onFailure { error ->
                    log.error(error) { "Error fetching subject-teacher links" }
                    snackbarManager.sendMessage("Error fetching subject-teacher links.")
                }
        }
    }

    fun addTeacherToSubject(
        subjectId: String,
        teacherId: String,
    ) {
        viewModelScope.launch {
            val result = adminRepository.addTeacherToSubject(subjectId, teacherId)

            result
                .onSuccess {
                    log.info { "Teacher $teacherId added to subject $subjectId, refreshing." }
                    // Adding a teacher gives no snackbar on success. The reloaded links are the
                    // only feedback.
                    fetchSubjectTeachers()
                }.onFailure { error ->
                    log.error(error) { "VM: Error adding teacher to subject" }
                    snackbarManager.sendMessage("Error: ${error.message?.take(50)}")
                }
        }
    }

    fun removeTeacherFromSubject(
        subjectId: String,
        teacherId: String,
    ) {
        viewModelScope.launch {
            val result = adminRepository.removeTeacherFromSubject(subjectId, teacherId)

            result
                .onSuccess {
                    log.info { "Teacher $teacherId removed from subject $subjectId, refreshing." }
                    fetchSubjectTeachers()
                }.onFailure { error ->
                    log.error(error) { "VM: Error removing teacher from subject" }
                    snackbarManager.sendMessage("Error: ${error.message?.take(50)}")
                }
        }
    }

    // --- Enrollments ---
    fun fetchEnrollments() {
        // Enrollments are only loaded here and from init. No action in this class refreshes them.
        viewModelScope.launch {
            val result = adminRepository.getAllEnrollments()

            result
                .onSuccess { enrollments ->
                    _uiState.update { it.copy(enrollments = enrollments) }
                }.onFailure { error ->
                    log.error(error) { "Error fetching all enrollments" }
                    snackbarManager.sendMessage("Error fetching enrollments.")
                }
        }
    }

    // --- Teachers ---
    fun fetchAllTeachers() {
        // allTeachers is only loaded at init and is not refetched after any link change.
        viewModelScope.launch {
            val result = adminRepository.getAllTeachers()

            result
                .onSuccess { teachers ->
                    _uiState.update { it.copy(allTeachers = teachers) }
                }.onFailure { error ->
                    log.error(error) { "Error fetching all teachers" }
                    snackbarManager.sendMessage("Error fetching teachers.")
                }
        }
    }

    // --- Users ---
    fun initiateDeleteUser(userId: String) {
        log.info { "Initiating delete user: $userId" }

        viewModelScope.launch {
            // Deletion is done by the repository's deleteUserByAdmin. The log text below refers to
            // it as an RPC.
            val result = adminRepository.deleteUserByAdmin(userId)

            result
                .onSuccess {
                    log.info { "User $userId successfully deleted via RPC." }
                    snackbarManager.sendMessage("User deleted successfully.")
                    // Reloads the page index held in state at the moment of success. If the
                    // deleted user was the only row on page 2, page 2 is reloaded empty and
                    // canLoadMoreUsers becomes false. The call is skipped by fetchUsersPage's
                    // guard if that same page is already loading.
                    fetchUsersPage(_uiState.value.currentUserPage)
                }.onFailure { error ->
                    log.error(error) { "Error deleting user $userId: ${error.message}" }
                    snackbarManager.sendMessage("Error deleting user: ${error.message?.take(100)}")
                    // This error is cleared by the next fetchUsersPage, which resets usersError to
                    // null before loading.
                    _uiState.update { it.copy(usersError = "Failed to delete user $userId.") }
                }
        }
    }

    // --- USER PAGINATION ---
    fun loadNextUsersPage() {
        val current = uiState.value
        // Checking isLoadingUsers stops repeated taps from queuing several next-page loads.
        // canLoadMoreUsers comes from the size of the last successful page.
        if (current.canLoadMoreUsers && !current.isLoadingUsers) {
            fetchUsersPage(current.currentUserPage + 1)
        }
    }

    fun loadPreviousUsersPage() {
        val current = uiState.value
        // Page indexes are zero-based, so page 0 has no previous page.
        if (current.currentUserPage > 0 && !current.isLoadingUsers) {
            fetchUsersPage(current.currentUserPage - 1)
        }
    }

    fun fetchUsersPage(page: Int) {
        // Returns early only for a repeat request of the page already loading. A request for a
        // different page still runs, and whichever load finishes last sets usersDisplayInfo and
        // currentUserPage.
        if (_uiState.value.isLoadingUsers && page == _uiState.value.currentUserPage) return

        // isLoadingUsers is raised before the coroutine starts, so loadNextUsersPage and
        // loadPreviousUsersPage are blocked from this point on.
        _uiState.update { it.copy(isLoadingUsers = true, usersError = null) }
        log.info { "Fetching users page: $page" }

        viewModelScope.launch {
            val result = adminRepository.getUsersWithProfiles(page, userPageSize)

            result
                .onSuccess { users ->
                    _uiState.update {
                        // currentUserPage changes only here, on success. After a failed load the
                        // index stays on the page that was last shown successfully.
                        it.copy(
                            usersDisplayInfo = users,
                            isLoadingUsers = false,
                            currentUserPage = page,
                            canLoadMoreUsers = users.size == userPageSize,
                        )
                    }
                    // Reads _uiState.value after the update, so it logs the flag just computed.
                    log.info { "Fetched ${users.size} users. Can load more: ${_uiState.value.canLoadMoreUsers}" }
                }.onFailure { error ->
                    log.error(error) { "Failed to fetch users for page $page" }
                    val errorMsg = "Error fetching users: ${error.message?.take(100)}"
                    _uiState.update {
                        it.copy(
                            isLoadingUsers = false,
                            usersError = errorMsg,
                            canLoadMoreUsers = false,
                        )
                    }
                    snackbarManager.sendMessage(errorMsg)
                }
        }
    }
}
