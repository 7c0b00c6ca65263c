/*
 * Fills a flow row with an Add Teacher chip followed by one removable chip per teacher assigned to
 * the given subject. Assignments come from uiState.subjectTeachers, and each teacher id is
 * resolved to a display name through uiState.allTeachers. Removal calls onTeacherRemove with the
 * subject id first and the teacher id second.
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
import xyz.velvito.model.Subject
import xyz.velvito.ui.TeacherChip

@Composable
internal fun FlowRowScope.SubjectTeacherChips(
    selectedSubjectForTeacherAddition: MutableState<Subject?>,
    subject: Subject,
    uiState: AdminUiState,
    onTeacherRemove: (String, String) -> Unit
) {
    // Selecting the subject opens the teacher addition for it
    AssistChip(
        onClick = { selectedSubjectForTeacherAddition.value = subject },
        label = { Text("Add Teacher") },
        modifier = Modifier.padding(end = Padding.small),
        leadingIcon = { Icon(Icons.Filled.Add, "Add Teacher") }
    )

    // Only assignments for this subject are kept. An empty result leaves just the Add Teacher
    // chip, and duplicate assignments give duplicate chips.
    val teachersForSubject = uiState.subjectTeachers
        .filter { subject.id == it.subjectId }

    // If no teacher in allTeachers has a matching user_id, or its name is null, the raw id is
    // shown instead: an assignment with teacherId "t42" and no match displays "t42".
    teachersForSubject.forEach { st ->
        val teacherName = uiState.allTeachers
            .firstOrNull { t -> t.user_id == st.teacherId }
            ?.name ?: st.teacherId

        TeacherChip(
            modifier = Modifier.padding(end = Padding.small),
            teacherName = teacherName
        ) { onTeacherRemove(subject.id, st.teacherId) }
    }
}
