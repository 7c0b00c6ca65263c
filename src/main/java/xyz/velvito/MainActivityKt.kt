@file:JvmName("MainActivityKt")

package xyz.velvito

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * Android Studio preview; renders App with its Koin setup.
 */
@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
