/*
 * Shows a dialog listing the subjects not yet attached to one course, and reports each tapped
 * subject through onSubjectSelected without closing. The available list is recomputed from
 * courseSubjects on every recomposition, so once the caller adds the chosen pairing, that subject
 * drops out of the list. The dialog never changes any data itself.
 */
package xyz.velvito.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.velvito.model.Course
import xyz.velvito.model.CourseSubject
import xyz.velvito.model.Subject

/**
 * contains relies on equals, so the filter only works if CourseSubject equality matches this
 * course id and subject id pair.
 */
@Composable
fun AddSubjectToCourseDialog(
    course: Course,
    courseSubjects: List<CourseSubject>,
    allSubjects: List<Subject>,
    onDismiss: () -> Unit,
    onSubjectSelected: (Subject) -> Unit
) {
    // Filter out subjects that are already added to this course
    val availableSubjects = allSubjects.filter { subject ->
        !courseSubjects.contains(CourseSubject(course.id, subject.id))
    }
    // The empty confirmButton leaves Done as the only button, because each tap applies its choice
    // at once.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Done only calls onDismiss; no pending choices are committed here.
                Text(text = "Done")
            }
        },
        title = {
            Text(text = "Add subjects to Course", style = MaterialTheme.typography.bodyLarge )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (availableSubjects.isNotEmpty()) {
                    for (subject in availableSubjects) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping does not dismiss the dialog, so several subjects can
                                    // be added in one session.
                                    onSubjectSelected(subject)
                                }.padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(text = subject.name)
                            // A weighted spacer pushes the add icon to the right edge of the
                            // full-width row.
                            Spacer(modifier = Modifier.weight(1f))
                            Icon(Icons.Default.Add, "Add subject")
                        }
                    }
                } else {
                    // Shown when allSubjects is empty or every subject is already in the course.
                    Text("No subjects available")
                }
            }
        }
    )
}
