/*
 * Static composition local holding an optional Profile, null unless an enclosing provider supplies
 * one.
 */
package xyz.velvito.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import unnamed.Profile

val LocalUserProfile: ProvidableCompositionLocal<Profile?> =
    staticCompositionLocalOf<Profile?> { null }
