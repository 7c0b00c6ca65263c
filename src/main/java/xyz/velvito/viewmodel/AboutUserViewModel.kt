/*
 * Holds the state of an admin screen for one user account. It seeds an AboutUserUiState from the
 * account, its profile and a course list, and lets the UI edit the name, avatar URL and role or
 * enroll the user in a course. initializeWithUser must run first, because the other calls read the
 * userId, initialProfileData and allAvailableCourses it sets. Edits change only the flow.
 * saveChanges compares them with the initial profile and sends the changed fields through
 * AdminRepository, and enrolling refetches the enrollment list. Results reach the UI through state
 * flags such as shouldDismiss and through SnackbarManager messages.
 */
package xyz.velvito.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.diamondedge.logging.logging

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

import unnamed.Profile

import xyz.velvito.formatLastSignIn
import xyz.velvito.model.AboutUserUiState
import xyz.velvito.model.Course
import xyz.velvito.model.Enrollment
import xyz.velvito.model.Role
import xyz.velvito.model.UserAccountDisplayInfo
import xyz.velvito.model.UserEnrollmentDisplay
import xyz.velvito.repository.AdminRepository
import xyz.velvito.repository.ProfileUpdatePayload
import xyz.velvito.ui.SnackbarManager

class AboutUserViewModel(
    private val adminRepository: AdminRepository,
    private val snackbarManager: SnackbarManager
) : ViewModel() {

    private val log = logging("AboutUserVM")

    /**
     * Every method changes state through this flow, mostly with update, so each change is applied
     * to the latest value rather than to a stale copy.
     */
    internal val _uiState = MutableStateFlow(AboutUserUiState())
    val uiState: StateFlow<AboutUserUiState> = _uiState.asStateFlow()

    /**
     * The baseline saveChanges compares against. When it is null, the initial name, role and
     * avatar all compare as null, so every field counts as changed.
     */
    private var initialProfileData: Profile? = null
    /**
     * Used both to attach course names to enrollments and to work out which courses the user is
     * not yet enrolled in.
     */
    private var allAvailableCourses: List<Course> = emptyList()

    fun initializeWithUser(userAccountInfo: UserAccountDisplayInfo, courses: List<Course>) {
        val authUser = userAccountInfo.authUser
        val profile = userAccountInfo.profile
        initialProfileData = profile
        allAvailableCourses = courses

        // Assigning a fresh state resets the flags, errors and enrollments left from any user
        // opened earlier. The editable fields start from the profile, or from blanks and STUDENT
        // when it has no values.
        _uiState.value = AboutUserUiState(
            userId = authUser.id,
            email = authUser.email,
            accountCreatedAt = authUser.createdAt?.let { formatLastSignIn(it) },
            lastSignInAt = authUser.lastSignInAt?.let { formatLastSignIn(it) } ?: "Never",
            profileCreatedAt = profile?.created_at?.let {
                // created_at is a string, so a value that fails to parse shows "Invalid Date"
                // instead of throwing. A missing profile or date shows "N/A".
                try {
                    formatLastSignIn(Instant.parse(it))
                } catch (e: Exception) {
                    "Invalid Date"
                }
            } ?: "N/A",
            currentName = profile?.name ?: authUser.email ?: "User",
            editableName = profile?.name ?: "",
            currentAvatarUrl = profile?.avatar_url,
            editableAvatarUrl = profile?.avatar_url ?: "",
            currentRole = profile?.role ?: Role.STUDENT,
            selectedRole = profile?.role ?: Role.STUDENT
        )
        log.info { "Initialized with user: ${authUser.id}. Fetching enrollments." }
        // Called after the state is assigned, because fetchUserEnrollments reads userId from it.
        fetchUserEnrollments()
    }

    fun onNameChanged(newName: String) {
        _uiState.update { it.copy(editableName = newName) }
    }

    fun onAvatarUrlChanged(newUrl: String) {
        _uiState.update { it.copy(editableAvatarUrl = newUrl) }
    }

    fun onRoleSelected(newRole: Role) {
        _uiState.update { it.copy(selectedRole = newRole) }
    }

    fun toggleNameEditing() {
        _uiState.update {
            // Turning editing on copies currentName into editableName and discards earlier typed
            // text. Turning it off keeps the typed text.
            val newIsEditingState = !it.isEditingName
            it.copy(
                isEditingName = newIsEditingState,
                editableName = if (newIsEditingState) it.currentName else it.editableName
            )
        }
    }
    
    fun openEnrollCourseDialog() {
        // For example, courses A, B and C with an enrollment in B leave A and C to offer.
        val enrolledCourseIds = _uiState.value.userEnrollments.map { it.enrollment.course_id }.toSet()
        val availableCourses = allAvailableCourses.filterNot { it.id in enrolledCourseIds }
        _uiState.update { it.copy(showEnrollCourseDialog = true, availableCoursesForEnrollment = availableCourses) }
    }

    fun closeEnrollCourseDialog() {
        _uiState.update { it.copy(showEnrollCourseDialog = false) }
    }

    fun enrollUserInCourse(courseId: String) {
        val userId = _uiState.value.userId
        // Blank ids return before any state change, so isEnrollingInCourse is never set for them.
        if (userId.isBlank() || courseId.isBlank()) return

        log.info { "Attempting to enroll user $userId in course $courseId" }
        _uiState.update { it.copy(isEnrollingInCourse = true) }

        viewModelScope.launch {
            adminRepository.addEnrollment(userId, courseId)
                .onSuccess { newEnrollment ->
                    if (newEnrollment != null) {
                        log.info { "Enrollment successful." }
                        snackbarManager.sendMessage("User enrolled successfully.")
                        // Both branches refetch, so the list follows the server even when no
                        // enrollment record came back.
                        fetchUserEnrollments()
                    } else {
                        log.warn { "Enrollment seemed successful but no enrollment data returned." }
                        snackbarManager.sendMessage("Enrollment completed, but data sync issue.")
                        fetchUserEnrollments()
                    }
                }
                .onFailure { exception ->
                    log.error(exception) { "Failed to enroll user $userId in course $courseId" }
                    val errorMsg = "Enrollment failed: ${exception.message}"
                    snackbarManager.sendMessage(errorMsg)
                }
            // Runs after both success and failure. fetchUserEnrollments has launched its own
            // coroutine, so the refreshed list may arrive after the dialog has closed.
            _uiState.update { it.copy(showEnrollCourseDialog = false, isEnrollingInCourse = false) }
        }
    }

    fun startNameEditing() {
        _uiState.update {
            it.copy(
                isEditingName = true,
                editableName = it.currentName
            )
        }
    }

    /**
     * Changes local state only. Nothing goes to the repository until saveChanges, which reads
     * editableName rather than currentName.
     */
    fun saveNameInline() {
        _uiState.update {
            it.copy(
                currentName = it.editableName,
                isEditingName = false
            )
        }
    }

    fun saveChanges() {
        val currentState = _uiState.value
        if (currentState.userId.isBlank()) {
            log.error { "User ID is blank, cannot save changes." }
            _uiState.update { it.copy(updateError = "User ID missing.") }
            return
        }

        // With a null initial name, the first comparison is already true, so even an empty
        // editableName counts as a change.
        val nameChanged = initialProfileData?.name != currentState.editableName || initialProfileData?.name == null && currentState.editableName.isNotBlank()
        val roleChanged = initialProfileData?.role != currentState.selectedRole
        val avatarChanged = initialProfileData?.avatar_url != currentState.editableAvatarUrl || initialProfileData?.avatar_url == null && currentState.editableAvatarUrl.isNotBlank()
        
        // When nothing differs, the snackbar is shown and dismissal is signalled without calling
        // the repository.
        if (!nameChanged && !roleChanged && !avatarChanged) {
            log.info { "No changes detected to save." }
            viewModelScope.launch{ snackbarManager.sendMessage("No changes to save.") }
            _uiState.update { it.copy(shouldDismiss = true) }
            return
        }

        // A changed field that was emptied is sent as null, the same as an unchanged field.
        val payload = ProfileUpdatePayload(
            name = if (nameChanged && currentState.editableName.isNotEmpty()) currentState.editableName else null,
            role = if (roleChanged) currentState.selectedRole else null,
            avatarUrl = if (avatarChanged && currentState.editableAvatarUrl.isNotEmpty()) currentState.editableAvatarUrl else null
        )
        
        // Example: the initial name is "Ann", the name is cleared to "", and the role and avatar
        // are unchanged. nameChanged is true but the payload is all null, so this branch logs and
        // the empty payload is still sent.
        if (payload.name == null && payload.role == null && payload.avatarUrl == null && (nameChanged || roleChanged || avatarChanged)) {
            log.info { "Payload is empty, but changes were made (fields cleared)." }
        } else if (payload.name == null && payload.role == null && payload.avatarUrl == null) {
            log.info { "Payload is empty and no effective changes made. Dismissing." }
            _uiState.update { it.copy(shouldDismiss = true) }
            return
        }

        log.info { "Attempting to save changes for user ${currentState.userId} with payload: $payload" }
        // Clears any earlier error before the new attempt.
        _uiState.update { it.copy(isUpdating = true, updateError = null) }

        viewModelScope.launch {
            // currentState was read before the launch, so edits made while the request is in
            // flight are not included.
            adminRepository.updateUserProfile(currentState.userId, payload)
                .onSuccess {
                    log.info { "User profile updated successfully for ${currentState.userId}" }
                    snackbarManager.sendMessage("User profile updated.")
                    // The UI is expected to act on shouldDismiss and then call resetDismissSignal.
                    _uiState.update { it.copy(isUpdating = false, shouldDismiss = true) }
                }
                .onFailure { exception ->
                    log.error(exception) { "Failed to update user profile for ${currentState.userId}" }
                    val errorMsg = "Update failed: ${exception.message}"
                    // On failure shouldDismiss stays false, so the screen stays open with the
                    // error in state and in a snackbar.
                    _uiState.update {
                        it.copy(
                            isUpdating = false,
                            updateError = errorMsg
                        )
                    }
                    snackbarManager.sendMessage(errorMsg)
                }
        }
    }

    private fun fetchUserEnrollments() {
        val userId = _uiState.value.userId
        if (userId.isBlank()) return

        // Set before the launch so the UI shows loading at once. Both result branches clear it.
        _uiState.update { it.copy(isLoadingEnrollments = true) }
        viewModelScope.launch {
            adminRepository.getUserEnrollments(userId)
                .onSuccess { enrollments ->
                    log.info { "Fetched ${enrollments.size} enrollments for user $userId" }
                    // Another user opened meanwhile owns the state now, so this late result is dropped.
                    if (_uiState.value.userId != userId) return@onSuccess
                    // Enrollments whose course is not in allAvailableCourses are left out of the
                    // display list.
                    val enrollmentsDisplay = mapEnrollmentsToDisplay(enrollments, allAvailableCourses)
                    val enrolledCourseIds = enrollments.map { it.course_id }.toSet()
                    // Recomputes the offer list as openEnrollCourseDialog does, but from the
                    // freshly fetched enrollments.
                    val available = allAvailableCourses.filterNot { it.id in enrolledCourseIds }
                    _uiState.update {
                        it.copy(
                            userEnrollments = enrollmentsDisplay,
                            availableCoursesForEnrollment = available,
                            isLoadingEnrollments = false
                        )
                    }
                }
                .onFailure { exception ->
                    log.error(exception) { "Failed to fetch user enrollments for $userId" }
                     // On failure the previous enrollment list is kept as it was.
                     _uiState.update { it.copy(isLoadingEnrollments = false) }
                    snackbarManager.sendMessage("Error fetching enrollments.")
                }
        }
    }

    /**
     * Example: courses {c1: "Math"} with enrollments in c1 and c2 give one entry, for Math; c2 is
     * dropped. If two courses share an id, associateBy keeps the last one.
     */
    private fun mapEnrollmentsToDisplay(enrollments: List<Enrollment>, allCourses: List<Course>): List<UserEnrollmentDisplay> {
        val courseMap = allCourses.associateBy { it.id }
        return enrollments.mapNotNull { enrollment ->
            courseMap[enrollment.course_id]?.let { course ->
                UserEnrollmentDisplay(enrollment, course.courseName)
            }
        }
    }

    /**
     * The UI calls this after it has acted on shouldDismiss, so the same signal does not
     * dismiss twice.
     */
    fun resetDismissSignal() {
        _uiState.update { it.copy(shouldDismiss = false) }
    }
}
