/*
 * Defines three course tiers, each serialized as its lowercase name rather than the constant name.
 */
package xyz.velvito.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CourseTier {
    @SerialName("essential") Essential,
    @SerialName("advanced") Advanced,
    @SerialName("ultimate") Ultimate
}
