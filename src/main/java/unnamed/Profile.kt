/*
 * Carries one user's profile as a kotlinx serializable record.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import xyz.velvito.model.Role

/**
 * Fields missing on decode take their defaults, such as role STUDENT.
 */
@Serializable
@SerialName("Profile")
data class Profile(
    val user_id: String,
    val name: String,
    val avatar_url: String? = null,
    val role: Role = Role.STUDENT,
    val affiliate_enabled: Boolean = false,
    val created_at: String? = null
)
