package xyz.velvito.model

// Admin Screen UI State
data class AdminUiState(
    val courses: List<Course> = emptyList(),
    val isLoadingCourses: Boolean = false,
    val coursesError: String? = null,

    val allSubjects: List<Subject> = emptyList(),
    val isLoadingSubjects: Boolean = false,
    val subjectsError: String? = null,

    val usersDisplayInfo: List<UserAccountDisplayInfo> = emptyList(),
    val isLoadingUsers: Boolean = false,
    val usersError: String? = null,
    val currentUserPage: Int = 0, // Current page for pagination
    val canLoadMoreUsers: Boolean = true, // Whether more pages of users can be fetched

    val courseSubjects: List<CourseSubject> = emptyList(),
    val subjectTeachers: List<SubjectTeacher> = emptyList(),
    val enrollments: List<Enrollment> = emptyList(),
    val allTeachers: List<Teacher> = emptyList(),

    // General error for operations not tied to specific lists
    val generalError: String? = null
)
