/*
 * Runs sign-up, sign-in, session restore and profile completion from MainActivity through the real
 * screens and client. Some tests launch the activity twice. In between, endAppProcess drops Koin
 * and Voyager's stored screen models so the second launch starts like a new process, while
 * Settings keeps what was stored. Assertions read three things: the text on screen, the Settings
 * keys "session_key" and "profile", and the backend's profiles table.
 */
package xyz.velvito

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.russhwolf.settings.Settings
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Start, sign up, sign in and profile completion, each from MainActivity through the real screens
 * and the real client talking to the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthFlowTest {
    /**
     * As the outer rule, this starts the backend and sets the server URL before the compose rule
     * and any launch.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * The first launch stores a session. The second launch must reach the dashboard
     * ("Authenticated", then the Admin tab) without signing in again.
     */
    @Test
    fun storedSessionIsRestoredAtNextStart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
            rule.waitForText("Admin")
        }
        endAppProcess()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Authenticated")
            rule.waitForText("Admin")
            rule.onNodeWithText("Home").assertIsDisplayed()
        }
    }

    @Test
    fun aStoredSessionWhileTheServerIsDownShowsTheErrorOnSignIn() {
        // Puts a session JSON under session_key before launch, holding tokens and a user id.
        // Stopping the backend then makes its restore fail, so the app must fall back to the
        // sign-in screen with the error.
        Settings().putString("session_key", """{"access_token":"a","refresh_token":"r","expires_in":3600,
            "token_type":"bearer","user":{"id":"00000000-0000-4000-8000-000000000001","aud":"authenticated"}}""")
        backend.backend.stop()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Authentication failed")
            rule.onNodeWithTag("signin_email").assertIsDisplayed()
        }
    }

    @Test
    fun signUpChecksTheFormThenAsksToConfirmTheMail() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForTag("signin_email")
            rule.onNodeWithText("Signup").performClick()
            rule.waitForTag("signup_email")
            // Both inputs fail the form's own checks: the two messages show and submit stays
            // disabled.
            rule.onNodeWithTag("signup_email").performTextInput("not-an-email")
            rule.onNodeWithTag("signup_password").performTextInput("short")
            rule.onNodeWithText("Invalid email format").assertIsDisplayed()
            rule.onNodeWithText("Password must be at least 8 characters").assertIsDisplayed()
            rule.onNodeWithTag("signup_submit").assertIsNotEnabled()

            // Only the email is cleared. The password keeps "short" and gains "er-long", giving
            // "shorter-long", which is the password used to sign in at the end.
            rule.onNodeWithTag("signup_email").performTextClearance()
            rule.onNodeWithTag("signup_email").performTextInput("new@velvito.test")
            rule.onNodeWithTag("signup_password").performTextInput("er-long")
            rule.onNodeWithTag("signup_submit").assertIsEnabled().performClick()
            // After the confirm-mail message, signing in works straight away. The new account has
            // no profile, so it lands on the name prompt.
            rule.waitForText("Check your inbox")
            rule.onNodeWithText("Go to login").performClick()
            rule.signIn("new@velvito.test", "shorter-long")
            rule.waitForText("Hi, What's your name?")
        }
    }

    /**
     * Opens sign-up from the sign-in screen and submits the given email with a fixed valid
     * password.
     */
    private fun submitSignUp(email: String) {
        rule.waitForTag("signin_email")
        rule.onNodeWithText("Signup").performClick()
        rule.waitForTag("signup_email")
        rule.onNodeWithTag("signup_email").performTextInput(email)
        rule.onNodeWithTag("signup_password").performTextInput("another-password")
        rule.onNodeWithTag("signup_submit").performClick()
    }

    @Test
    fun signUpErrorsFromTheServerAreShown() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The admin email is already registered, so the server rejects the sign-up.
            submitSignUp(ADMIN_EMAIL)
            rule.waitForText("Authentication failed")
        }
        // Drops Koin and the screen models, so the second sign-up starts from a fresh sign-in
        // screen.
        endAppProcess()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The form's own check lets "a@b" through; the server rejects it as validation_failed.
            submitSignUp("a@b")
            rule.waitForText("Please check that all fields are filled in correctly.")
        }
    }

    @Test
    fun signInRejectsAWrongPasswordThenStoresTheSession() {
        // The wrong password shows the message. The retry clears only the password field, then
        // succeeds and must leave a stored session.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn(ADMIN_EMAIL, "wrong-password")
            rule.waitForText("Incorrect email or password")
            rule.onNodeWithTag("signin_password").performTextClearance()
            rule.onNodeWithTag("signin_password").performTextInput(ADMIN_PASSWORD)
            rule.onNodeWithTag("signin_submit").performClick()
            rule.waitForText("Admin")
            assertNotNull(Settings().getStringOrNull("session_key"))
        }
    }

    @Test
    fun completeProfileNeedsANameAndStoresTheStudentProfile() {
        // A user with no profile row, so signing in leads to the profile completion screen.
        val userId = backend.backend.addUser("learner@velvito.test", "learner-pass")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("learner@velvito.test", "learner-pass")
            rule.waitForTag("profile_name")
            rule.onNodeWithTag("profile_continue").assertIsNotEnabled()
            // A name made only of spaces keeps Continue disabled, just like an empty one.
            rule.onNodeWithTag("profile_name").performTextInput("   ")
            rule.onNodeWithTag("profile_continue").assertIsNotEnabled()

            rule.onNodeWithContentDescription("Selected Avatar").performClick()
            rule.waitForText("Select Avatar")
            // Picks the second picture shown. The assertion below expects its URL to be
            // avatarList[1].
            rule.onAllNodesWithContentDescription("Profile picture")[1].performClick()
            rule.onNodeWithTag("profile_name").performTextClearance()
            rule.onNodeWithTag("profile_name").performTextInput("Lea")
            rule.onNodeWithTag("profile_continue").assertIsEnabled().performClick()
            rule.waitForText("Home")
        }
        // Read after the activity has closed. The profile row must hold the typed name, the chosen
        // avatar and role "student".
        val profile = backend.backend.rows("profiles").single { it["user_id"]!!.jsonPrimitive.content == userId }
        assertEquals("Lea", profile["name"]!!.jsonPrimitive.content)
        assertEquals(avatarList[1], profile["avatar_url"]!!.jsonPrimitive.content)
        assertEquals("student", profile["role"]!!.jsonPrimitive.content)
        // Completing the profile also stores it in Settings under "profile".
        assertNotNull(Settings().getStringOrNull("profile"))
    }
}
