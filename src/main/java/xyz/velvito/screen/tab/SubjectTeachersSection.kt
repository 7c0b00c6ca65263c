/*
 * Lays out the teacher area of an expanded subject: a Teachers heading above a flow row whose
 * chips come from SubjectTeacherChips. It holds no state. The selection holder, the UI state and
 * the removal callback are forwarded unchanged, so chip clicks update the caller's selection and
 * removals reach the caller.
 */
package xyz.velvito.screen.tab

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import xyz.velvito.Padding
import xyz.velvito.model.AdminUiState
import xyz.velvito.model.Subject

@Composable
internal fun AnimatedVisibilityScope.SubjectTeachersSection(
    selectedSubjectForTeacherAddition: MutableState<Subject?>,
    subject: Subject,
    uiState: AdminUiState,
    onTeacherRemove: (String, String) -> Unit
) {
    // The padding matches the course details body: small all round plus extra small on the start
    // edge.
    Column(
        modifier = Modifier.padding(Padding.small)
            .padding(start = Padding.small),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Teachers")
        FlowRow {
            // Called directly as an extension on the FlowRow scope, so the chips are emitted
            // straight into this row.
            SubjectTeacherChips(
                selectedSubjectForTeacherAddition,
                subject,
                uiState,
                onTeacherRemove
            )
        }
    }
}
