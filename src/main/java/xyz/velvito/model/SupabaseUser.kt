package xyz.velvito.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An auth user as the get_all_users_paginated function returns it.
 */
@Serializable
data class SupabaseUser(
    val id: String,
    val email: String? = null,
    @SerialName("created_at")
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant? = null,
    @SerialName("last_sign_in_at")
    @Serializable(with = InstantIso8601Serializer::class)
    val lastSignInAt: Instant? = null,
)
