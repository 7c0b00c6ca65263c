package xyz.velvito.model

import unnamed.Profile

/**
 * Combines an auth user with their optional profile for display.
 */
data class UserAccountDisplayInfo(
    val authUser: SupabaseUser,
    val profile: Profile?
)
