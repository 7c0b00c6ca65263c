/*
 * Fills one course's FlowRow with an "Add Subject" chip followed by one removable chip for each
 * subject linked to that course. The add chip only stores this course in the shared selection
 * state. Subject chips are built from the course–subject links in uiState, and each link's subject
 * id is looked up in allSubjects to get a display name.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import xyz.velvito.Padding
import xyz.velvito.model.AdminUiState
import xyz.velvito.model.Course
import xyz.velvito.ui.TeacherChip

internal class CoursesSectionCourseChips(
    private val selectedCourseForSubjectAddition: MutableState<Course?>,
    private val course: Course,
    private val uiState: AdminUiState,
    private val onSubjectRemove: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // A click sets the shared selection to this course. It is the only effect here, so
        // anything opened as a result depends on code that observes that state.
        AssistChip(
            onClick = { selectedCourseForSubjectAddition.value = course },
            label = { Text("Add Subject") },
            modifier = Modifier.padding(end = Padding.small),
            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) }
        )

        // Subject chips
        uiState.courseSubjects.filter { it.courseId == course.id }.forEach { courseSubject ->
            val subject = uiState.allSubjects.find { it.id == courseSubject.subjectId }
            // An unknown subject id falls back to the raw id as the label. Removing a link for
            // course "c1" and subject "s7" calls onSubjectRemove("c1", "s7").
            TeacherChip(
                Modifier.padding(end = Padding.small),
                subject?.name ?: courseSubject.subjectId,
                { onSubjectRemove(course.id, courseSubject.subjectId) }
            )
        }
    }
}
