/*
 * Holds an enrollment paired with the name of its course.
 */
package xyz.velvito.model

data class UserEnrollmentDisplay(
    val enrollment: Enrollment,
    val courseName: String
)
