/*
 * Shows how many enrollments in the given AdminUiState snapshot belong to one course.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.velvito.model.AdminUiState
import xyz.velvito.model.Course

internal class CoursesSectionEnrollmentCount(
    private val uiState: AdminUiState,
    private val course: Course
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // This is a linear scan over every enrollment on each recomposition, matching course_id to
        // the course id, and it gives 0 when none match.
        val studentCount = uiState.enrollments.filter { it.course_id == course.id }.size
        Text("Students: $studentCount")
    }
}
