package xyz.velvito

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches MainActivity against the backend stand-in, as Android would, prints the text
 * on screen and saves a screenshot. With -Dvelvito.start.email and -Dvelvito.start.password it
 * signs in through the sign-in screen first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * This is the outer rule, so the backend URL is in place before MainActivity launches.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The app must first reach its signed-out state before the sign-in fields are used.
        rule.waitForText("Signed out")
        val email = System.getProperty("velvito.start.email")
        if (email != null) {
            rule.signIn(email, System.getProperty("velvito.start.password", ""))
            rule.waitForText("Home")
        }
        // The screen settles before text and pixels are captured.
        rule.waitForIdle()
        println("---- on screen ----")
        rule.screenText().forEach(::println)
        // A relative default path resolves against the test's working directory.
        val shot = File(System.getProperty("velvito.start.screenshot", "target/screenshot.png"))
        saveScreenshot(rule.activity.window.decorView, shot)
        println("---- screenshot: ${shot.absolutePath}")
    }
}
