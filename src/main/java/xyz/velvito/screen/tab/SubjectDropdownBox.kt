/*
 * Builds a subject picker: a read-only text field shows the selected subject's name and anchors a
 * menu filled by ExposedDropdownSubjectItems. The field's arrow icon, the menu and the item clicks
 * all read or write the same expanded flag, so they stay in step.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import xyz.velvito.viewmodel.TeacherViewModel

@Composable
internal fun ExposedDropdownMenuBoxScope.SubjectDropdownBox(
    viewModel: TeacherViewModel,
    subjectDropdownExpanded: MutableState<Boolean>,
) {
    // Read-only field that anchors the dropdown; the value only changes through the menu.
    OutlinedTextField(
        value = viewModel.selectedSubject?.name ?: "",
        onValueChange = {},
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
            .fillMaxWidth(),
        readOnly = true,
        label = { Text("Subject") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = subjectDropdownExpanded.value) },
    )
    // Tapping outside the menu only collapses it and leaves the selection unchanged.
    ExposedDropdownMenu(
        expanded = subjectDropdownExpanded.value,
        onDismissRequest = {
            subjectDropdownExpanded.value = false
        },
    ) {
        // The items need the ColumnScope receiver that this menu's content lambda provides, so
        // they can only be placed here.
        ExposedDropdownSubjectItems(viewModel, subjectDropdownExpanded)
    }
}
