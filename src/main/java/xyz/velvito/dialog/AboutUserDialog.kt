/*
 * Renders an editing dialog for one user account, with the view model holding all editable state.
 * The composable reads uiState, sends each edit, selection and click to a view model method, and
 * redraws from the next state. Initialization runs first through a LaunchedEffect. Saves go
 * through saveChanges. When the state raises shouldDismiss, both callbacks run and the flag is
 * reset. Only two kinds of state stay local: whether the role menu is open and whether each
 * enrollment chip is expanded. A nested EnrollCourseDialog is emitted beside the alert dialog, and
 * the private InfoRow draws the read-only account fields.
 */
package xyz.velvito.dialog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.Padding
import xyz.velvito.formatAbsoluteDate
import xyz.velvito.model.Course
import xyz.velvito.model.Role
import xyz.velvito.model.UserAccountDisplayInfo
import xyz.velvito.viewmodel.AboutUserViewModel

/**
 * A composable for the dialog that displays details about a user and provides controls for editing
 * their name, avatar URL, role, and course enrollments.
 *
 * This dialog uses a [AboutUserViewModel] to manage its state and business logic.
 *
 * @param userAccountInfo Initial user information used to populate the dialog's state.
 * @param allCourses The list of all courses, passed to the view model on initialization.
 * @param onDismiss Callback invoked when the dialog is dismissed.
 * @param onUserSuccessfullyUpdated Callback invoked with the view model's dismiss signal, which follows a save.
 * @param viewModel The [AboutUserViewModel] managing the state and logic for the dialog.
 * Defaults to `koinViewModel()`.
 */
@Composable
fun AboutUserDialog(
    userAccountInfo: UserAccountDisplayInfo,
    allCourses: List<Course>,
    onDismiss: () -> Unit,
    onUserSuccessfullyUpdated: () -> Unit,
    viewModel: AboutUserViewModel = koinViewModel(),
) {
    // Initialize the ViewModel with the user data and all available courses
    // when the composable enters the composition or when these parameters change.
    LaunchedEffect(userAccountInfo, allCourses) {
        // The effect is keyed on both arguments by equality, so passing a user or course list that
        // is not equal to the previous one reruns initialization with the new values.
        viewModel.initializeWithUser(userAccountInfo, allCourses)
    }

    // Collect the current UI state from the ViewModel.
    // This state drives the dialog's appearance and behavior.
    val uiState by viewModel.uiState.collectAsState()

    // Handle the dismiss signal from the ViewModel.
    LaunchedEffect(uiState.shouldDismiss) {
        // The effect also reruns when resetDismissSignal turns the flag back to false, so this
        // check keeps that second run from calling the callbacks again.
        if (uiState.shouldDismiss) {
            onUserSuccessfullyUpdated()
            onDismiss()
            viewModel.resetDismissSignal() // Acknowledge the signal to prevent repeated dismissals.
        }
    }

    // Tapping outside the dialog, pressing back or pressing Cancel calls onDismiss directly, and
    // only the Save button reaches saveChanges. Save is disabled while isUpdating is true, so a
    // second save cannot be started from here while one is in progress.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    viewModel.saveChanges()
                },
                enabled = !uiState.isUpdating
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) {
                Text("Cancel")
            }
        },
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The title swaps between two state fields. While editing, keystrokes go to
                // editableName through onNameChanged, and the read-only branch shows currentName,
                // so the two can differ until the view model reconciles them.
                if (uiState.isEditingName) {
                    OutlinedTextField(
                        value = uiState.editableName,
                        onValueChange = viewModel::onNameChanged,
                        modifier = Modifier.weight(1f),
                        label = {
                            Text("Name")
                        },
                        singleLine = true,
                    )
                    // OK only calls saveNameInline, and the title leaves the text field only when
                    // the next state has isEditingName set to false.
                    IconButton(onClick = viewModel::saveNameInline) {
                        Text("OK")
                    }
                } else {
                    // weight(1f) gives the name all the width the button does not use, which keeps
                    // Edit pinned at the end, and the end padding keeps long names off the button.
                    Text(
                        text = uiState.currentName,
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge
                    )
                    IconButton(onClick = viewModel::startNameEditing) {
                        Text("Edit")
                    }
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(Padding.small),
                horizontalAlignment = Alignment.Start
            ) {
                // Each keystroke goes to onAvatarUrlChanged, and the field shows whatever
                // editableAvatarUrl the state returns, so the view model decides the stored text.
                OutlinedTextField(
                    value = uiState.editableAvatarUrl,
                    onValueChange = viewModel::onAvatarUrlChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text("Avatar URL")
                    },
                    singleLine = true,
                )

                // Whether the menu is open lives only in this composable, not in the view model,
                // so it is lost if the dialog leaves composition.
                var expanded by remember { mutableStateOf(false) }
                // remember without keys builds the list once per composition of this dialog, and
                // the order of Role.entries sets the order of the menu items.
                val roles = remember { Role.entries.toList() }

                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded },
                ) {
                    // The field ignores typed input and shows the enum constant's name exactly as
                    // declared. The menuAnchor type PrimaryNotEditable makes a tap on the field
                    // toggle the menu.
                    OutlinedTextField(
                        value = uiState.selectedRole.name,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Role") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                    )
                    // Picking a role sends it to onRoleSelected and closes the menu. Dismissing
                    // without a pick only closes it and leaves selectedRole as it was.
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        roles.forEach { role ->
                            DropdownMenuItem(
                                text = { Text(role.name) },
                                onClick = {
                                    viewModel.onRoleSelected(role)
                                    expanded = false
                                },
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(Padding.medium))

                // Enrollments section
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Enrollments", style = MaterialTheme.typography.titleMedium)

                    // The chip only asks the view model to open the nested dialog, and the dialog
                    // appears when the state's showEnrollCourseDialog flag comes back true.
                    AssistChip(
                        onClick = { viewModel.openEnrollCourseDialog() },
                        label = {
                            Text("Enroll")
                        },
                        leadingIcon = {
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                    )
                }

                when {
                    // Loading is checked before emptiness, so an empty list during a load shows
                    // the spinner and not the empty message.
                    uiState.isLoadingEnrollments -> {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(24.dp)
                                .align(Alignment.CenterHorizontally)
                        )
                    }

                    uiState.userEnrollments.isEmpty() -> {
                        Text("Not enrollments")
                    }

                    else -> {
                        // Horizontal scrolling keeps every enrollment on one line however many
                        // there are, instead of wrapping.
                        Row(
                            modifier = Modifier
                                .horizontalScroll(rememberScrollState())
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Padding.small),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The remember inside forEach is keyed by call position. If the list
                            // is reordered or shrinks, the expanded flags stay with positions
                            // rather than with particular enrollments.
                            uiState.userEnrollments.forEach { display ->
                                var expandedEnrollment by remember { mutableStateOf(false) }

                                // The chip is never shown as selected. A tap toggles its label
                                // between the course name alone and the name, a middle dot, and
                                // the enrolled_at date formatted by formatAbsoluteDate.
                                InputChip(
                                    selected = false,
                                    onClick = { expandedEnrollment = !expandedEnrollment },
                                    label = {
                                        Text(
                                            if (expandedEnrollment) {
                                                "${display.courseName} · ${formatAbsoluteDate(display.enrollment.enrolled_at)}"
                                            } else {
                                                display.courseName
                                            }
                                        )
                                    },
                                )
                            }
                        }
                    }
                }

                // A null field shows "N/A". The other values are shown exactly as the state
                // strings hold them, with no date formatting applied here.
                InfoRow(Icons.Default.Email, "Email", uiState.email ?: "N/A")
                InfoRow(Icons.Default.Password, "Last sign in", uiState.lastSignInAt ?: "N/A")
                InfoRow(
                    Icons.Default.HowToReg,
                    "Profile created",
                    uiState.profileCreatedAt ?: "N/A"
                )
                InfoRow(Icons.Default.Person, "Account created", uiState.accountCreatedAt ?: "N/A")

                // The bar appears under the same condition that disables Save, giving visible
                // feedback while a save runs.
                if (uiState.isUpdating) {
                    Spacer(modifier = Modifier.height(Padding.small))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // The spacer sits inside let with the text, so no gap is left when updateError is
                // null.
                uiState.updateError?.let {
                    Spacer(modifier = Modifier.height(Padding.small))
                    Text(it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )

    // Nested dialog for enrolling the user in new courses.
    // This is conditionally rendered based on `uiState.showEnrollCourseDialog`.
    if (uiState.showEnrollCourseDialog) {
        // The nested dialog is a sibling of the AlertDialog, not part of its content. A chosen
        // course is passed on only by its id, and closing goes to closeEnrollCourseDialog instead
        // of this dialog's onDismiss.
        EnrollCourseDialog(
            availableCourses = uiState.availableCoursesForEnrollment,
            isEnrolling = uiState.isEnrollingInCourse,
            onDismiss = viewModel::closeEnrollCourseDialog,
            onEnrollClick = { course ->
                viewModel.enrollUserInCourse(course.id)
            }
        )
    }
}

/**
 * The label is used only as the icon's contentDescription, so on screen each row shows just the
 * icon, a small gap and the value.
 */
@Composable
private fun InfoRow(icon: ImageVector, label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(imageVector = icon, contentDescription = label)
        Spacer(modifier = Modifier.width(Padding.small))
        Text(value)
    }
}
