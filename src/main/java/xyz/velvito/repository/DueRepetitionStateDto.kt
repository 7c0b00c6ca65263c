/*
 * Carries one user's repetition record for one question, serialized under its snake_case property
 * names with both timestamps as ISO 8601 text.
 */
package xyz.velvito.repository

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Only user, question and next review time are required; the rest default, such as ease 2.5 and
 * status NEW.
 */
@Serializable
data class DueRepetitionStateDto(
    val user_id: String,
    val question_id: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val next_review_timestamp: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val last_answered_timestamp: Instant? = null,
    val current_interval_seconds: Int = 0,
    val ease_factor: Float = 2.5f,
    val lapses: Int = 0,
    val status: String = "NEW",
    val learning_step: Int = 0
)
