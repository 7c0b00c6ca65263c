/*
 * Builds the body of a card that lets a teacher plan a lesson, shown only while the view model
 * holds a profile; otherwise a short fallback text appears, and AnimatedContent animates between
 * the two states. Every form field reads its value from a view model property and writes each edit
 * straight back, so the view model holds the form state. The caller owns three MutableState flags,
 * which the form toggles or passes to child composables. Planning starts with a direct call to
 * planLesson, and progress, error and success are read back from view model properties on
 * recomposition.
 */
package xyz.velvito.screen.tab

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.velvito.Padding
import xyz.velvito.viewmodel.TeacherViewModel

/**
 * This is not a composable itself: it returns a ColumnScope content lambda that captures the view
 * model, scope and flags, so the caller decides where the form is placed.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun teacherTabCardContent(
  viewModel: TeacherViewModel,
  scope: CoroutineScope,
  subjectDropdownExpanded: MutableState<Boolean>,
  datePickerOpen: MutableState<Boolean>,
  timePickerOpen: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    AnimatedContent(
        targetState = viewModel.profile != null
    ) { targetState ->
        when (targetState == true) {
            true -> Column(
                modifier = Modifier.padding(Padding.small)
            ) {
                Text("Plan a Lesson", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // onExpandedChange ignores the value it is given and just flips the shared flag,
                // which SubjectDropdownBox also receives.
                ExposedDropdownMenuBox(
                    expanded = subjectDropdownExpanded.value,
                    onExpandedChange = { subjectDropdownExpanded.value = !subjectDropdownExpanded.value }
                ) {
                    SubjectDropdownBox(viewModel, subjectDropdownExpanded)
                }
                Spacer(Modifier.height(Padding.small))
                // Edits are stored unvalidated on every keystroke, and the same holds for the
                // fields below.
                OutlinedTextField(
                    value = viewModel.lessonTitle,
                    onValueChange = { viewModel.lessonTitle = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Lesson title") }
                )
                Spacer(Modifier.height(Padding.small))
                OutlinedTextField(
                    value = viewModel.lessonDescription,
                    onValueChange = { viewModel.lessonDescription = it },
                    modifier = Modifier.fillMaxWidth().height(150.dp),
                    label = { Text("Lesson description") }
                )
                Spacer(Modifier.height(Padding.small))
                // The date can be typed or set through the trailing icon, which only receives the
                // flag that opens the date picker; the time field below works the same way.
                OutlinedTextField(
                    value = viewModel.lessonDate,
                    onValueChange = { viewModel.lessonDate = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Date") },
                    trailingIcon = { DatePickerIconButton(datePickerOpen) }
                )
                Spacer(Modifier.height(Padding.small))
                OutlinedTextField(
                    value = viewModel.lessonTime,
                    onValueChange = { viewModel.lessonTime = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Time") },
                    trailingIcon = { TimePickerIconButton(timePickerOpen) }
                )
                Spacer(Modifier.height(Padding.small))
                OutlinedTextField(
                    value = viewModel.lessonDuration,
                    onValueChange = { viewModel.lessonDuration = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Duration") }
                )
                Spacer(Modifier.height(Padding.small))
                OutlinedTextField(
                    value = viewModel.googleMeetLink,
                    onValueChange = { viewModel.googleMeetLink = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Google Meet link") }
                )
                Spacer(Modifier.height(Padding.small))
                // The button is disabled while planningLessonInProgress is true, so clicks during
                // a running plan are ignored.
                Button(
                    onClick = {
                        try {
                            // Only an IllegalStateException thrown synchronously by planLesson is
                            // caught here; any other exception propagates out of onClick.
                            viewModel.planLesson()
                        } catch (e: IllegalStateException) {
                            // The failure is handled in a coroutine on the caller's scope, so
                            // onClick returns at once.
                            scope.launch {
                                showPlanLessonFailure(viewModel, e)
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.End),
                    enabled = !viewModel.planningLessonInProgress
                ) {
                    Text("Plan Lesson")
                }
                // The error text appears only while planningLessonError is non-null.
                viewModel.planningLessonError?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // This check is independent of the error check above, so both messages show if
                // both are set.
                if (viewModel.planningLessonSuccess) {
                    Text(
                        "Lesson planned successfully",
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // This text is shown whenever profile is null.
            false -> Text("LocalProfile unavailable")
        }
    }
}
