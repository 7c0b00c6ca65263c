package xyz.velvito.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the state of a user's progress on a specific repetition item.
 */
@Serializable
data class UserRepetitionState(
    @SerialName("user_id")
    val userId: String,
    @SerialName("question_id")
    val questionId: String,
    @SerialName("next_review_timestamp")
    @Serializable(with = InstantIso8601Serializer::class)
    val nextReviewTimestamp: Instant,
    @SerialName("last_answered_timestamp")
    @Serializable(with = InstantIso8601Serializer::class)
    val lastAnsweredTimestamp: Instant? = null,
    @SerialName("current_interval_seconds")
    val currentIntervalSeconds: Int = 0,
    @SerialName("ease_factor")
    val easeFactor: Float = 2.5f,
    val lapses: Int = 0,
    val status: String = "NEW",
    @SerialName("learning_step")
    val learningStep: Int = 0
)
