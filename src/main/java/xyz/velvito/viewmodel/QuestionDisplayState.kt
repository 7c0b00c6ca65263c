/*
 * Holds one question's shown state: shuffled choices, selected indices and check result, null by
 * default.
 */
package xyz.velvito.viewmodel

import xyz.velvito.model.Choice

data class QuestionDisplayState(
    val shuffledChoices: List<Choice> = emptyList(),
    val selectedAnswerIndices: Set<Int> = emptySet(),
    val isChecked: Boolean = false,
    val isCorrect: Boolean? = null
)
