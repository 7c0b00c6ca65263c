/*
 * Holds shared constants: the minimum password length and the list of avatar image URLs.
 */
package xyz.velvito

/**
 * Minimum allowed password length, in characters.
 */
const val PASSWORD_LENGTH_MIN = 8

/**
 * Twenty avatar URLs. The nine woman images come first, at indexes 0 to 8, and the eleven man
 * images follow, at indexes 9 to 19.
 */
val avatarList = listOf(
    "https://assets.example/avatars/woman0.png",
    "https://assets.example/avatars/woman1.png",
    "https://assets.example/avatars/woman2.png",
    "https://assets.example/avatars/woman3.png",
    "https://assets.example/avatars/woman4.png",
    "https://assets.example/avatars/woman5.png",
    "https://assets.example/avatars/woman6.png",
    "https://assets.example/avatars/woman7.png",
    "https://assets.example/avatars/woman8.png",
    "https://assets.example/avatars/man0.png",
    "https://assets.example/avatars/man1.png",
    "https://assets.example/avatars/man2.png",
    "https://assets.example/avatars/man3.png",
    "https://assets.example/avatars/man4.png",
    "https://assets.example/avatars/man5.png",
    "https://assets.example/avatars/man6.png",
    "https://assets.example/avatars/man7.png",
    "https://assets.example/avatars/man8.png",
    "https://assets.example/avatars/man9.png",
    "https://assets.example/avatars/man10.png"
)
