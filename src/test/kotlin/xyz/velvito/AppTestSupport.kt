package xyz.velvito

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.russhwolf.settings.Settings
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.rules.ExternalResource
import cafe.adriel.voyager.core.lifecycle.ScreenLifecycleStore
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import xyz.velvito.screen.CompleteProfileScreen
import xyz.velvito.screen.DashboardScreen
import xyz.velvito.screen.SignInScreen
import xyz.velvito.screen.SignUpScreen
import xyz.velvito.screen.tab.AdminTab
import xyz.velvito.screen.tab.HomeTab
import xyz.velvito.screen.tab.PracticeTab
import xyz.velvito.screen.tab.ProfileTab
import xyz.velvito.screen.tab.TeacherTab
import xyz.velvito.stub.SupabaseStandIn
import java.io.File

/**
 * These must match an admin account the backend already has, since no test creates one.
 */
const val ADMIN_EMAIL = "admin@velvito.test"
const val ADMIN_PASSWORD = "admin12345"

/**
 * The host's part before MainActivity starts, as Android would do it: a fresh backend stand-in the
 * app's client is pointed at, no stored settings, and the compose-resources content provider.
 * Afterwards Koin is stopped so the next launch starts its own.
 */
class BackendRule : ExternalResource() {
    lateinit var backend: SupabaseStandIn

    override fun before() {
        backend = SupabaseStandIn()
        // The property is set before any activity starts, so the app's client connects to this
        // server.
        System.setProperty("velvito.supabase.url", backend.start())
        // Clearing stored settings stops a session or preference left by an earlier test from
        // carrying over.
        Settings().clear()
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
    }

    override fun after() {
        // The app state is dropped before the server stops.
        endAppProcess()
        backend.stop()
    }
}

/**
 * What the end of the app's process would drop: Koin and the screens' view models, which Voyager
 * keeps in a process-wide store keyed by screen.
 */
fun endAppProcess() {
    stopKoin()
    // Without removal, Voyager would hand the next test view models still bound to the stopped
    // Koin.
    listOf(SignInScreen, SignUpScreen(), CompleteProfileScreen, DashboardScreen, HomeTab, PracticeTab, ProfileTab, TeacherTab, AdminTab)
        .forEach(ScreenLifecycleStore::remove)
}

/** Waits for a condition; on timeout the failure lists the text on screen. */
fun ComposeTestRule.waitOnScreen(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) =
    try {
        waitUntil(timeoutMillis, condition)
    } catch (e: Throwable) {
        // The original timeout stays as the cause. The message adds what was on screen.
        throw AssertionError("$what not shown; on screen: ${screenText()}", e)
    }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitOnScreen("\"$text\"") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String) =
    waitOnScreen("tag $tag") { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.signIn(email: String, password: String) {
    // The sign-in screen may still be loading, so the test waits for its email field first.
    waitForTag("signin_email")
    onNodeWithTag("signin_email").performTextInput(email)
    onNodeWithTag("signin_password").performTextInput(password)
    onNodeWithTag("signin_submit").performClick()
}

/** Every text on screen, in tree order. */
fun ComposeTestRule.screenText(): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        // EditableText carries a text field's contents, which SemanticsProperties.Text does not
        // include.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
        node.children.forEach { walk(it) }
    }
    // The unmerged tree lists texts inside merged nodes, such as button labels, one by one.
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}

/** Draws the window into a PNG; captureToImage times out under Robolectric. */
fun saveScreenshot(view: View, file: File) {
    // createBitmap throws if the view has not been laid out yet, since its width or height is then
    // 0.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    // PNG is lossless, so the quality value 100 has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
