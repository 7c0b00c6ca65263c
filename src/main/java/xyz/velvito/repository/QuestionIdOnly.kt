package xyz.velvito.repository

import kotlinx.serialization.Serializable

/**
 * Decodes only the question_id column of repetition_queue rows.
 */
@Serializable
data class QuestionIdOnly(
    val question_id: String
)
