/*
 * Provides the dialogs that collect a new course or a new subject before handing the raw field
 * values to a callback. Each field is a remembered `MutableState` that the small helpers below
 * write directly. The helpers are the text field, the tier label and the dropdown icon. Neither
 * dialog closes itself on confirm; the caller decides that through its own state.
 */
package xyz.velvito.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.velvito.Padding
import xyz.velvito.model.CourseTier
import xyz.velvito.model.tiers

/**
 * Collects a new course's name, description, tier, icon and cover image; a name is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateCourseDialog(
    onDismissRequest: () -> Unit,
    onCourseCreate: (name: String, description: String, tier: CourseTier, icon: String, coverImage: String) -> Unit,
) {
    // These states live only while the dialog is in composition. Removing and reopening it starts
    // every field empty again.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // `tiers` is `CourseTier.entries`, so the preselected tier is the first declared enum
    // constant.
    val selectedTier = remember { mutableStateOf(tiers.first()) }
    // This flag is shared by the menu box, the field and its trailing icon, so all three agree on
    // whether the menu is open.
    val tierDropdownExpanded = remember { mutableStateOf(false) }
    val icon = remember { mutableStateOf("") }
    val coverImage = remember { mutableStateOf("") }

    // Values are passed untrimmed. An untouched icon or cover field arrives as an empty string,
    // not null.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(
                onClick = { onCourseCreate(name.value, description.value, selectedTier.value, icon.value, coverImage.value) },
                enabled = name.value.isNotBlank()
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("Cancel") } },
        title = { Text("New Course") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Padding.small)) {
                // A name of only spaces counts as blank, so the Create button stays disabled for
                // it.
                DialogTextField(name, "Name")
                DialogTextField(description, "Description")
                ExposedDropdownMenuBox(
                    expanded = tierDropdownExpanded.value,
                    onExpandedChange = { tierDropdownExpanded.value = it },
                ) {
                    // Receives both states so that choosing a tier can update the selection and
                    // close the menu.
                    TierDropdownField(selectedTier, tierDropdownExpanded)
                }
                DialogTextField(icon, "Icon URL")
                DialogTextField(coverImage, "Cover image URL")
            }
        }
    )
}

/**
 * Collects a new subject's name and description; a name is required.
 */
@Composable
fun CreateSubjectDialog(
    onDismissRequest: () -> Unit,
    onSubjectCreate: (name: String, description: String) -> Unit,
) {
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }

    // Create is enabled only for a non-blank name. The description may be empty.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = { onSubjectCreate(name.value, description.value) }, enabled = name.value.isNotBlank()) {
                Text("Create")
            }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text("Cancel") } },
        title = { Text("New Subject") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Padding.small)) {
                DialogTextField(name, "Name")
                DialogTextField(description, "Description")
            }
        }
    )
}

/**
 * Writes every keystroke straight into the caller's state, so the dialog reads the latest text
 * when confirming.
 */
@Composable
private fun DialogTextField(value: MutableState<String>, label: String) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Shows the enum constant's declared name as it stands.
 */
@Composable
fun TierItemText(tier: CourseTier) {
    Text(tier.name)
}

/**
 * The arrow follows the shared expanded flag, so it flips whenever the menu opens or closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TierDropdownTrailingIcon(tierDropdownExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = tierDropdownExpanded.value)
}
