/*
 * Renders one multiple-choice question: the question text, a tappable box per choice, and a bottom
 * row holding either a check button or the general explanation. What it shows comes from a
 * QuestionDisplayState (checked flag, selected indices, shuffled choices). Taps are reported back
 * through onAnswerSelected and onCheck, so the caller owns selection and checking, and the view
 * only changes when the caller supplies a new state. Local remembered state covers just two
 * things: whether each choice's explanation is open, and whether the general explanation is
 * expanded.
 */
package xyz.velvito.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.diamondedge.logging.logging

import xyz.velvito.Padding
import xyz.velvito.model.Question
import xyz.velvito.ui.theme.themedSemanticColors
import xyz.velvito.viewmodel.QuestionDisplayState

/**
 * The index passed to onAnswerSelected is the position in shuffledChoices, not in the question's
 * own choice order, so the caller must map it through the same shuffled list.
 */
@Composable
fun QuestionContent(
    question: Question,
    state: QuestionDisplayState?,
    onAnswerSelected: (Int) -> Unit,
    onCheck: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fall back to the default display state when none is given
    val displayState = state ?: QuestionDisplayState()
    val isChecked = displayState.isChecked
    val selectedIndices = displayState.selectedAnswerIndices
    val displayChoices = displayState.shuffledChoices

    // textLayoutResult is written by the general explanation's onTextLayout callback and read by
    // the derived states below.
    val isExpanded = remember { mutableStateOf(false) }
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }

    // This is false until a layout has been reported, so the explanation is not clickable before
    // its first measurement.
    val isOverflowing by remember {
        derivedStateOf { textLayoutResult.value?.didOverflowHeight == true }
    }
    // isExpanded is OR-ed in because an expanded text has Int.MAX_VALUE lines and no longer
    // overflows. Without it, a text that had been opened could not be collapsed again.
    val canExpand by remember {
        derivedStateOf { isOverflowing || isExpanded.value }
    }

    // Logs whenever the question, checked state or selection changes
    LaunchedEffect(question.id, isChecked, selectedIndices) {
        val log = logging("PRACTICE_UI")
        log.i { "Recomposing QuestionContent for ${question.id}" }
    }

    // The success and error container colors used for checked choices come from here.
    val ext = themedSemanticColors()

    Column(
        modifier = modifier
            .padding(16.dp)
            .fillMaxSize(),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(Padding.small),
        ) {
            Spacer(Modifier.height(32.dp))
            Text(question.questionText, Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            // Inside the fill-size column, this weighted spacer takes up the free height and
            // pushes the choices and the bottom row toward the bottom.
            Spacer(Modifier.weight(1f))

            // The when branches are tried in order. For example, an unchecked selected choice gets
            // the primary tint whether or not it is correct, and a checked, unselected, incorrect
            // choice falls through to the plain surface color.
            val colors = displayChoices.indices.map {
                val isSelected = it in selectedIndices
                val isCorrect = displayChoices[it].isCorrect
                when {
                    // Background color per choice, depending on selection and correctness
                    !isChecked && isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) // Selected, not yet checked
                    isChecked && isSelected && isCorrect -> ext.successContainer // Correctly AND Selected
                    isChecked && isSelected && !isCorrect -> ext.errorContainer // Incorrectly AND Selected
                    isChecked && !isSelected && isCorrect -> MaterialTheme.colorScheme.outline // Missed correct choice
                    else -> MaterialTheme.colorScheme.surfaceContainerLowest // Unselected
                }
            }

            displayChoices.forEachIndexed { index, choice ->
                // Local state controlling whether this choice's explanation is shown
                var showLocalExplanation by remember { mutableStateOf(false) }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors[index], MaterialTheme.shapes.small)
                        .clickable {
                            // Before checking, every tap reports a selection. After checking, only
                            // choices that have an explanation react, and they toggle it instead.
                            if (!isChecked) {
                                onAnswerSelected(index)
                            } else if (choice.explanation != null) {
                                showLocalExplanation = !showLocalExplanation
                            }
                        }
                        .padding(Padding.small),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = choice.text,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        choice.explanation?.let {
                            // The flag alone is not enough to show the explanation. If the state
                            // turns unchecked again, the text stays hidden even when the flag is
                            // still true.
                            AnimatedVisibility(visible = isChecked && showLocalExplanation) {
                                Spacer(Modifier.height(Padding.micro))
                                Text(
                                    text = it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(Padding.small))
            HorizontalDivider()

            // Check button, or the general explanation once checked
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!isChecked) {
                    Button(
                        onClick = { onCheck() },
                        enabled = selectedIndices.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Check Selection")
                    }
                } else {
                    if (question.generalExplanation != null) {
                        // When collapsed, the text is cut to two lines with an ellipsis, and the
                        // layout it reports decides whether tapping can expand it.
                        Text(
                            text = question.generalExplanation,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = if (isExpanded.value) Int.MAX_VALUE else 2,
                            overflow = TextOverflow.Ellipsis,
                            onTextLayout = { textLayoutResult.value = it },
                            modifier = Modifier
                                .clickable(enabled = canExpand) {
                                    isExpanded.value = !isExpanded.value
                                }
                                .fillMaxWidth()
                                .animateContentSize(),
                        )
                    } else {
                        // This spacer fills the 48dp minimum height so the row keeps the same size
                        // when there is no general explanation.
                        Spacer(Modifier.fillMaxWidth().height(48.dp))
                    }
                }
            }
        }
    }
}
