/*
 * Serializable subject-and-topic pair whose subjectUUID is written under the serial name
 * "subject".
 */
package xyz.velvito.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubjectUUIDTopicPair(
    @SerialName("subject")
    val subjectUUID: String,
    val topic: String
)
