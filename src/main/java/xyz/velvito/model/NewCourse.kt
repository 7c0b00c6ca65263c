/*
 * Serializable record holding a course's name, description, tier, icon and cover image.
 */
package xyz.velvito.model

import kotlinx.serialization.Serializable

@Serializable
data class NewCourse(
    val course_name: String,
    val description: String,
    val tier: CourseTier,
    val icon: String,
    val cover_image: String,
)
