/*
 * Drives MainActivity under Robolectric against the backend that BackendRule holds. Each test
 * first writes group_lessons rows straight into that backend, then launches the activity through
 * ActivityScenario and signs in as the admin. It then checks what the home tab shows. The compose
 * rule launches no activity itself and attaches to the one the scenario starts.
 */
package xyz.velvito

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.time.Duration.Companion.hours

/**
 * The home tab lists the group lessons from the backend with their subject and date text;
 * "Join Session" opens the lesson's link.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTabTest {
    /**
     * Order 0 makes BackendRule the outer rule, so the backend is up before the compose rule
     * starts and is torn down after it.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Every lesson gets the same teacher id, and its link is built from the title. A click can
     * then be matched to its lesson by the URL that comes out.
     */
    private fun addLesson(title: String, date: String, subjectId: String) {
        backend.backend.insert("group_lessons", buildJsonObject {
            put("subject_id", subjectId)
            put("teacher_id", "00000000-0000-4000-8000-000000000001")
            put("lesson_date", date)
            put("title", title)
            put("description", "Bring a notebook")
            put("duration", 60)
            put("link", "https://meet.example/$title")
        })
    }

    @Test
    fun showsLessonsWithSubjectAndDateText() {
        // The lesson an hour ahead has its expected text made by the same formatLectureDateTime
        // the screen uses, so it follows the runner's clock and zone.
        val soon = Clock.System.now().plus(1.hours).toString()
        addLesson("Equations", soon, "10000000-0000-4000-8000-000000000001")
        addLesson("Cell walls", "2031-03-05T14:30:00Z", "10000000-0000-4000-8000-000000000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
            rule.waitForText("Equations")
            // The seeded subject ids are expected to show as names: the id ending in 1 as
            // Mathematics and the one ending in 2 as Biology.
            rule.onNodeWithText("Mathematics").assertIsDisplayed()
            rule.onNodeWithText(formatLectureDateTime(soon)).assertIsDisplayed()
            rule.waitForText("Cell walls")
            rule.onNodeWithText("Biology").assertIsDisplayed()
            // Only the day-and-month part is matched, as a substring. The time after it depends on
            // the runner's zone: 14:30Z shows as a different local hour outside UTC.
            rule.onNodeWithText("5. March", substring = true).assertIsDisplayed()
            // Index 0 is expected to be the sooner Equations lesson, as the link asserted below
            // shows. Robolectric records the ACTION_VIEW intent instead of opening it, and
            // nextStartedActivity reads it back.
            rule.onAllNodesWithText("Join Session")[0].performScrollTo().performClick()
            val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://meet.example/Equations", started.dataString)
        }
    }

    @Test
    fun withoutLessonsShowsNothingToShow() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
            // Waiting for "Admin" first makes sure the signed-in screen is up before the
            // empty-state text is looked for.
            rule.waitForText("Admin")
            rule.waitForText("Nothing to show")
        }
    }
}
