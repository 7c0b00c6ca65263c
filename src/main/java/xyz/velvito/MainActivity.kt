/*
 * Android entry activity. It installs the splash screen, then sets App as the Compose content. A
 * preview renders the same root.
 */
package xyz.velvito

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splash library needs.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        setContent {
            App()
        }
    }
}

/**
 * Renders App in the IDE preview, running the same Koin and image loader setup.
 */
@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
