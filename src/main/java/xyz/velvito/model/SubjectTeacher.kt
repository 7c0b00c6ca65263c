package xyz.velvito.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Links a subject to a teacher's user id.
 */
@Serializable
data class SubjectTeacher(
    @SerialName("subject_id") val subjectId: String,
    @SerialName("teacher_id") val teacherId: String,
)
