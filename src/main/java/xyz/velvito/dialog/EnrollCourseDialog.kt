/*
 * Shows a dialog listing the courses passed in, where tapping a row reports that course to the
 * caller. The caller owns both the course list and the `isEnrolling` flag, and this dialog only
 * reflects them. While the flag is true, a progress bar appears and the rows stop taking taps. The
 * dialog does not close on a tap; it goes away only when the caller removes it or Cancel calls
 * `onDismiss`.
 */
package xyz.velvito.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import xyz.velvito.Padding
import xyz.velvito.model.Course

/**
 * Lists the courses a user can still join; tapping one enrols the user, and rows are inactive
 * while an enrolment runs.
 */
@Composable
fun EnrollCourseDialog(
    availableCourses: List<Course>,
    isEnrolling: Boolean,
    onDismiss: () -> Unit,
    onEnrollClick: (Course) -> Unit,
) {
    // The confirm slot is left empty because tapping a row is the action itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Enroll in Course") },
        text = {
            Column {
                // The bar sits above the list, so the rows stay visible while an enrolment runs.
                if (isEnrolling) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // With an empty list, only this text and the Cancel button remain.
                if (availableCourses.isEmpty()) Text("No courses available")
                availableCourses.forEach { course ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isEnrolling) { onEnrollClick(course) }
                            .padding(Padding.small)
                    ) {
                        Text(course.courseName)
                        // The weighted spacer takes all free width, pushing the add icon to the
                        // row's right edge.
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Default.Add, contentDescription = "Enroll")
                    }
                }
            }
        }
    )
}
