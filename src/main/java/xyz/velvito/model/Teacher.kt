package xyz.velvito.model

import kotlinx.serialization.Serializable

/**
 * The two profile columns read for teachers and admins.
 */
@Serializable
data class Teacher(
    val user_id: String,
    val name: String,
)
