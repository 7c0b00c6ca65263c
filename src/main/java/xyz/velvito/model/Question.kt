/*
 * Holds one quiz question with its choices; kotlinx.serialization maps the snake_case JSON keys
 * onto the camelCase properties.
 */
package xyz.velvito.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing general_explanation or comment keys decode as null; every other field is required when
 * decoding.
 */
@Serializable
data class Question(
    val id: String,
    @SerialName("question_text") val questionText: String,
    val choices: List<Choice>,
    @SerialName("general_explanation") val generalExplanation: String? = null,
    @SerialName("created_at") val createdAt: String,
    val subject: String,
    val topic: String,
    val collection: String,
    val comment: String? =null
)
