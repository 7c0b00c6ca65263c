/*
 * Holds one answer option: its text, an optional explanation, and whether it is correct.
 */
package xyz.velvito.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires the is_correct key, while a missing explanation becomes null.
 */
@Serializable
data class Choice(
    val text: String,
    val explanation: String? = null,
    @SerialName("is_correct")
    val isCorrect: Boolean
)
