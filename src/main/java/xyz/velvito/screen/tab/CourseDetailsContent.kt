/*
 * Shows the expanded body of one course: its description, a divider, a Subjects heading over a
 * flow row of chips, another divider, then a second flow row built from
 * CoursesSectionEnrollmentCount. It keeps no state of its own. The course, the caller's selection
 * holder, the UI state and the removal callback are passed on unchanged to the chip builders.
 */
package xyz.velvito.screen.tab

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import xyz.velvito.Padding
import xyz.velvito.model.AdminUiState
import xyz.velvito.model.Course

@Composable
internal fun AnimatedVisibilityScope.CourseDetailsContent(
    course: Course,
    selectedCourseForSubjectAddition: MutableState<Course?>,
    uiState: AdminUiState,
    onSubjectRemove: (String, String) -> Unit
) {
    // The two paddings stack: small on every side, plus another small on the start edge, so the
    // body sits indented under its header.
    Column(
        modifier = Modifier.padding(Padding.small)
            .padding(start = Padding.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null description shows placeholder text instead of an empty line.
        Text(text = course.description ?: "No description provided")
        HorizontalDivider(modifier = Modifier.padding(vertical = Padding.small))

        Text("Subjects")
        FlowRow {
            // CoursesSectionCourseChips returns a value that is then invoked with this FlowRow's
            // scope, so its chips are emitted inside this row.
            CoursesSectionCourseChips(
                selectedCourseForSubjectAddition,
                course,
                uiState,
                onSubjectRemove
            )(this)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = Padding.small))

        FlowRow {
            CoursesSectionEnrollmentCount(uiState, course)(this)
        }
    }
}
