/*
 * Serializable shape that models only a nullable collection value.
 */
package xyz.velvito.repository

import kotlinx.serialization.Serializable

@Serializable
internal data class CollectionOnly(
    val collection: String?
)
