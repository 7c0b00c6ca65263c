/*
 * Four serializable roles, each encoded as its lowercase SerialName string instead of its constant
 * name.
 */
package xyz.velvito.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    @SerialName("student")
    STUDENT,

    @SerialName("exstudent")
    EXSTUDENT,

    @SerialName("teacher")
    TEACHER,

    @SerialName("admin")
    ADMIN,
}
