/*
 * Serializable subject record with required id and name and a nullable description.
 */
package xyz.velvito.model

import kotlinx.serialization.Serializable

@Serializable
data class Subject(
    val id: String,
    val name: String,
    val description: String?,
)
