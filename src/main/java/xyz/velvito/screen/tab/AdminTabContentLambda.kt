/*
 * Builds the admin tab's scrollable body as one Column that stacks the courses, subjects and users
 * sections with a divider between each. The dialog flags and selections arrive as MutableState
 * objects owned by the caller, so a section that writes one changes state its host can observe.
 * Every view model action reaches the sections as a lambda remembered against the model. The
 * current AdminUiState snapshot is read from uiState and passed to each section on every
 * recomposition.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.velvito.Padding
import xyz.velvito.model.AdminUiState
import xyz.velvito.model.Course
import xyz.velvito.model.Subject
import xyz.velvito.model.UserAccountDisplayInfo
import xyz.velvito.viewmodel.AdminViewModel

internal class AdminTabContentLambda(
    private val createCourseDialogOpen: MutableState<Boolean>,
    private val selectedCourseForSubjectAddition: MutableState<Course?>,
    private val model: AdminViewModel,
    private val createSubjectDialogOpen: MutableState<Boolean>,
    private val selectedSubjectForTeacherAddition: MutableState<Subject?>,
    private val selectedUserForDialog: MutableState<UserAccountDisplayInfo?>,
    private val aboutUserDialogOpen: MutableState<Boolean>,
    private val uiState: State<AdminUiState>
) {
    /**
     * Reading uiState.value here, inside composition, subscribes this call to the state, so any
     * change to AdminUiState recomposes all three sections with the new snapshot.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Wrap the Column content that uses 'paddingValues'
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(paddingValues) // Apply the passed paddingValues here
                .padding(Padding.medium)
                .fillMaxSize()
        ) {
            // Each remember(model) keeps the same lambda instance across recompositions and builds
            // a new one only when a different model instance is passed, so the sections are not
            // handed a fresh callback on every pass.
            CoursesSection(
                createCourseDialogOpen,
                uiState.value,
                selectedCourseForSubjectAddition,
                remember(model) { { courseId: String -> model.deleteCourse(courseId) } },
                remember(model) {
                    { courseId: String, subjectId: String ->
                        model.removeSubjectFromCourse(
                            courseId,
                            subjectId
                        )
                    }
                }
            )

            // The vertical padding on the divider spaces the sections apart, and the same spacing
            // is used before the users section.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = Padding.medium)
            )

            // Follows the same pattern as the courses section: a delete callback takes a subject
            // id, and the unlink callback takes the subject id first and then the teacher id.
            SubjectsSection(
                createSubjectDialogOpen,
                uiState.value,
                selectedSubjectForTeacherAddition,
                remember(model) { { subjectId: String -> model.deleteSubject(subjectId) } },
                remember(model) {
                    { subjectId: String, teacherId: String ->
                        model.removeTeacherFromSubject(
                            subjectId,
                            teacherId
                        )
                    }
                }
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = Padding.medium)
            )

            // Deletion here goes through initiateDeleteUser, and the previous and next paging
            // calls take no arguments, so the view model tracks the current users page.
            UsersSection(
                uiState.value,
                selectedUserForDialog,
                aboutUserDialogOpen,
                remember(model) { { userId: String -> model.initiateDeleteUser(userId) } },
                remember(model) { { model.loadPreviousUsersPage() } },
                remember(model) { { model.loadNextUsersPage() } }
            )
        }
    }
}
