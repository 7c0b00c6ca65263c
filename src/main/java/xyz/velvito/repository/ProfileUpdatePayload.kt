package xyz.velvito.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import xyz.velvito.model.Role

/**
 * The profile columns an admin may change; a null field is left out of the update.
 */
@Serializable
data class ProfileUpdatePayload(
    val name: String? = null,
    val role: Role? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
