/*
 * Fills a dropdown menu with one item per subject from the view model. Picking an item stores it
 * as the selected subject and then collapses the menu through the shared expanded flag.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xyz.velvito.model.Subject
import xyz.velvito.viewmodel.TeacherViewModel

@Composable
internal fun ColumnScope.ExposedDropdownSubjectItems(
    viewModel: TeacherViewModel,
    subjectDropdownExpanded: MutableState<Boolean>,
) {
    // An empty subjects list gives a menu with no items.
    viewModel.subjects.forEach { subject: Subject ->
        DropdownMenuItem(
            text = { Text(subject.name) },
            onClick = {
                viewModel.selectedSubject = subject
                subjectDropdownExpanded.value = false
            },
        )
    }
}
