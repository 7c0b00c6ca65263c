package xyz.velvito.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Links a course to a subject; equality on both ids is what the dialogs use to skip linked ones.
 */
@Serializable
data class CourseSubject(
    @SerialName("course_id") val courseId: String,
    @SerialName("subject_id") val subjectId: String,
)
