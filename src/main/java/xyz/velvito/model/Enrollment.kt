/*
 * Holds one user's enrollment in a course, with a completion flag; enrolled_at serializes as an
 * ISO 8601 string.
 */
package xyz.velvito.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class Enrollment(
    val user_id: String,
    val course_id: String,
    val completed: Boolean,
    @Serializable(with = InstantIso8601Serializer::class)
    val enrolled_at: Instant
)
