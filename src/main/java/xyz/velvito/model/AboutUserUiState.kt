/*
 * Immutable screen state for viewing a user's account and profile, editing name, avatar and role,
 * and managing course enrollments.
 */
package xyz.velvito.model

/**
 * Every field has a default, so an empty state can exist before loading; stored values sit beside
 * pending edits (currentName/editableName, currentRole/selectedRole), and since all fields are
 * val, updates go through copy().
 */
data class AboutUserUiState(
    val userId: String = "",
    val email: String? = null,
    val accountCreatedAt: String? = null,
    val lastSignInAt: String? = null,

    // Profile data
    val profileCreatedAt: String? = null,
    val currentName: String = "",
    val editableName: String = "",
    val isEditingName: Boolean = false,
    val currentAvatarUrl: String? = null,
    val editableAvatarUrl: String = "",
    val currentRole: Role = Role.STUDENT,
    val selectedRole: Role = Role.STUDENT,

    // UI State for actions
    val isUpdating: Boolean = false,
    val updateError: String? = null,
    val shouldDismiss: Boolean = false,

    // For managing Enrollments
    val userEnrollments: List<UserEnrollmentDisplay> = emptyList(),
    val isLoadingEnrollments: Boolean = false,
    val availableCoursesForEnrollment: List<Course> = emptyList(), // Courses user isn't enrolled in
    val showEnrollCourseDialog: Boolean = false,
    val isEnrollingInCourse: Boolean = false
)
