package xyz.velvito

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splash library needs.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        setContent {
            // The whole UI, including dependency setup, starts from App.
            App()
        }
    }
}
