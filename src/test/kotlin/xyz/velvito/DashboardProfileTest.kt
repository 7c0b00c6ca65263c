/*
 * Checks which dashboard tabs each role sees and the profile tab's actions: changing the avatar,
 * logout, and account deletion. Students are seeded straight into the backend with a fixed
 * password; openProfileTab signs one in and switches to the Profile tab. The last test swaps the
 * launched activity's content for SevenDayActivityGraph alone.
 */
package xyz.velvito

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import com.russhwolf.settings.Settings
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.ActivityData
import unnamed.SevenDayActivityGraph

/**
 * The dashboard's tabs by role and the profile tab's avatar change, logout and account deletion.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized window: the default one cuts off the lower buttons of these screens, which don't scroll.
@Config(qualifiers = "w411dp-h891dp")
class DashboardProfileTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Creates an auth user with the shared password "student-pass" and a profile row with role
     * "student", then returns the user id.
     */
    private fun addStudent(email: String, name: String): String {
        val id = backend.backend.addUser(email, "student-pass")
        backend.backend.insert("profiles", buildJsonObject {
            put("user_id", id)
            put("name", name)
            put("role", "student")
        })
        return id
    }

    /**
     * Waiting for the student's name shows that the profile tab has loaded this user's profile.
     */
    private fun openProfileTab(email: String, name: String) {
        rule.signIn(email, "student-pass")
        rule.waitForText("Profile")
        rule.onNodeWithText("Profile").performClick()
        rule.waitForText(name)
    }

    @Test
    fun studentSeesCommonTabsOnlyAndAdminAlsoTeacherAndAdmin() {
        addStudent("student@velvito.test", "Stu")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("student@velvito.test", "student-pass")
            // "Practice" appears for every role. waitForIdle lets the tab row finish composing, so
            // the absence checks for Teacher and Admin are meaningful.
            rule.waitForText("Practice")
            rule.waitForIdle()
            rule.onNodeWithText("Home").assertIsDisplayed()
            rule.onNodeWithText("Profile").assertIsDisplayed()
            assertTrue(rule.onAllNodesWithText("Teacher").fetchSemanticsNodes().isEmpty())
            assertTrue(rule.onAllNodesWithText("Admin").fetchSemanticsNodes().isEmpty())
        }
        // Clearing Settings drops the stored session, so the next launch shows sign-in instead of
        // restoring the student.
        Settings().clear()
        endAppProcess()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
            rule.waitForText("Admin")
            rule.onNodeWithText("Teacher").assertIsDisplayed()
        }
    }

    @Test
    fun profileTabShowsTheUserAndStoresTheChosenAvatar() {
        val id = addStudent("student@velvito.test", "Stu")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfileTab("student@velvito.test", "Stu")
            rule.onNodeWithText("student@velvito.test").assertIsDisplayed()
            rule.onNodeWithContentDescription("User Avatar").performClick()
            rule.waitForText("Select Avatar")
            // Picks the third picture shown. The wait polls the profiles table until avatar_url
            // equals avatarList[2].
            rule.onAllNodesWithContentDescription("Profile picture")[2].performClick()
            rule.waitUntil(10_000) {
                backend.backend.rows("profiles").single { it["user_id"]!!.jsonPrimitive.content == id }["avatar_url"]
                    ?.jsonPrimitive?.content == avatarList[2]
            }
        }
    }

    @Test
    fun logoutReturnsToSignInAndForgetsTheSession() {
        addStudent("student@velvito.test", "Stu")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfileTab("student@velvito.test", "Stu")
            // Logout must return to the sign-in screen, show "Signed out" and remove session_key
            // from Settings.
            rule.onNodeWithText("Logout").performClick()
            rule.waitForTag("signin_email")
            rule.waitForText("Signed out")
            assertNull(Settings().getStringOrNull("session_key"))
        }
    }

    @Test
    fun deletedAccountIsSignedOutAndCannotSignInAgain() {
        val id = addStudent("student@velvito.test", "Stu")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfileTab("student@velvito.test", "Stu")
            // Deleting the account removes its profile row and signs out. A later sign-in with the
            // same credentials gets the wrong-password message.
            rule.onNodeWithText("Delete").performClick()
            rule.waitForTag("signin_email")
            assertEquals(0, backend.backend.rows("profiles").count { it["user_id"]!!.jsonPrimitive.content == id })
            rule.signIn("student@velvito.test", "student-pass")
            rule.waitForText("Incorrect email or password")
        }
    }

    @Test
    fun activityGraphDrawsAWeekWithNoActivity() {
        // Launches the app, then replaces the activity's content with a graph of seven days of
        // zero activity labelled D1 to D7.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.setContent { SevenDayActivityGraph(activityData = (1..7).map { ActivityData(0, "D$it") }) }
            }
            // Advances the compose clock by 2 seconds before checking that the last day's label is
            // displayed.
            rule.mainClock.advanceTimeBy(2_000)
            rule.onNodeWithText("D7").assertIsDisplayed()
        }
    }
}
