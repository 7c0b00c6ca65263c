/*
 * Shows a dialog listing the teachers who are not yet assigned to the given subject. Tapping a
 * teacher's row passes that teacher to onTeacherSelected, and the Cancel button or an outside
 * dismissal calls onDismiss.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import xyz.velvito.model.Subject
import xyz.velvito.model.SubjectTeacher
import xyz.velvito.model.Teacher

/**
 * Selecting a teacher does not close the dialog by itself, so the caller must hide it in
 * onTeacherSelected.
 */
@Composable
fun AddTeacherToSubjectDialog(
    subject: Subject,
    subjectTeachers: List<SubjectTeacher>,
    allTeachers: List<Teacher>,
    onDismiss: () -> Unit,
    onTeacherSelected: (Teacher) -> Unit
) {
    // Calculate teachers NOT already assigned to this subject
    val availableTeachers = allTeachers.filter { teacher ->
        !subjectTeachers.contains(SubjectTeacher(subject.id, teacher.user_id))
    }

    // The confirm slot is empty because choosing a teacher happens by tapping a row, not through a
    // confirm button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Add Teacher") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // If every teacher is already assigned, or allTeachers is empty, a single message
                // is shown instead of rows.
                if (availableTeachers.isNotEmpty()) {
                    availableTeachers.forEach { teacher ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onTeacherSelected(teacher) }
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(teacher.name)
                            // The weighted spacer takes up the row's free width, pushing the add
                            // icon to the right edge.
                            Spacer(Modifier.weight(1f))
                            Icon(Icons.Default.Add, contentDescription = "Add teacher")
                        }
                    }
                } else {
                    Text("No teachers available")
                }
            }
        }
    )
}
