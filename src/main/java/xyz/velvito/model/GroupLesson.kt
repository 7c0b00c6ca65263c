/*
 * Describes one group lesson: its subject, teacher, date, title, duration, and an optional
 * description and link.
 */
package xyz.velvito.model

import kotlinx.serialization.Serializable

/**
 * The serialization plugin uses the snake_case property names as the serialized field names.
 */
@Serializable
data class GroupLesson(val id: String, val subject_id: String, val teacher_id: String, val lesson_date: String, val title: String, val description: String?, val duration: Int, val created_at: String, val link: String?)
