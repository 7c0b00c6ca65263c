package xyz.velvito.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the courses table; the server fills id and created_at.
 */
@Serializable
data class Course(
    val id: String,
    @SerialName("course_name") val courseName: String,
    val description: String? = null,
    val tier: CourseTier,
    @SerialName("created_at") val createdAt: String? = null,
)

/**
 * The tiers a course can be created with, in the order the tier menu offers them.
 */
val tiers: List<CourseTier> = CourseTier.entries
