/*
 * Shows the teacher's lesson planning card and the date and time dialogs it opens. The form state
 * lives in `TeacherViewModel`, which receives the current profile after each composition. The two
 * pickers are opened and closed through remembered boolean flags, which are passed into the card
 * content. Confirming a picker writes the chosen date or time back as a string on the view model.
 * `showPlanLessonFailure` reports a failed plan through the shared snackbar manager.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.Padding
import xyz.velvito.formatTime
import xyz.velvito.ui.LocalUserProfile
import xyz.velvito.viewmodel.TeacherViewModel

/**
 * The lesson planning form for the signed-in teacher, with the date and time pickers its icons
 * open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeacherTabContent() {
    val viewModel = koinViewModel<TeacherViewModel>()
    val profile = LocalUserProfile.current
    // `SideEffect` runs after every successful composition, so the view model always holds the
    // profile from the latest frame.
    SideEffect { viewModel.profile = profile }
    // The scope is tied to this composable, so any work the card launches with it is cancelled
    // when the tab leaves composition.
    val scope = rememberCoroutineScope()
    val subjectDropdownExpanded = remember { mutableStateOf(false) }
    val datePickerOpen = remember { mutableStateOf(false) }
    val timePickerOpen = remember { mutableStateOf(false) }

    Scaffold(topBar = { DefaultMedTopBar(title = { "Teacher" }) }) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(Padding.medium)) {
            // The card content receives the flags and opens a picker by setting its flag to true.
            Card(
                modifier = Modifier.fillMaxWidth(),
                content = teacherTabCardContent(viewModel, scope, subjectDropdownExpanded, datePickerOpen, timePickerOpen)
            )
        }
    }

    if (datePickerOpen.value) {
        // Opens on today; the picker counts days in UTC.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = Clock.System.now().toEpochMilliseconds())
        DatePickerDialog(
            onDismissRequest = { datePickerOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    // The picker gives UTC midnight of the chosen day.
                    dateState.selectedDateMillis?.let {
                        // The selected millis are read in UTC and only the date is kept, in the
                        // ISO year-month-day form of `LocalDate.toString()`. With no selection,
                        // `lessonDate` stays as it was.
                        viewModel.lessonDate = Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.UTC).date.toString()
                    }
                    datePickerOpen.value = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { datePickerOpen.value = false }) { Text("Cancel") } },
        ) {
            DatePicker(state = dateState)
        }
    }

    if (timePickerOpen.value) {
        // If the stored time is empty or fails to parse, `shown` is null and the picker starts at
        // 00:00.
        val shown = runCatching { LocalTime.parse(viewModel.lessonTime) }.getOrNull()
        // The state is created each time the dialog opens, so it starts from the view model's
        // current time rather than from a previous session of the picker.
        val timeState = rememberTimePickerState(shown?.hour ?: 0, shown?.minute ?: 0, is24Hour = true)
        AlertDialog(
            onDismissRequest = { timePickerOpen.value = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.lessonTime = formatTime(LocalTime(timeState.hour, timeState.minute))
                    timePickerOpen.value = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { timePickerOpen.value = false }) { Text("Cancel") } },
            text = { TimePicker(state = timeState) },
        )
    }
}

/**
 * Reports a lesson that could not be planned through the dashboard's snackbar.
 */
suspend fun showPlanLessonFailure(viewModel: TeacherViewModel, e: Exception) {
    // A null exception message is printed as the text "null" by the string template.
    viewModel.snackbarManager.sendMessage("Failed to plan lesson: ${e.message}")
}
