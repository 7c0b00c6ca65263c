/*
 * Signs in as the admin, opens the Teacher tab and fills the lesson form. The date and time
 * pickers are only confirmed with OK, so the lesson gets the pickers' starting values. The stored
 * row is read back from BackendRule's group_lessons table and then looked for on the Home tab. The
 * JVM's default zone is switched for one test and put back afterwards.
 */
package xyz.velvito

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.int
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A teacher (here the admin) plans a lesson with the subject menu and the date and time pickers.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeacherTabTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun openTeacherTab() {
        rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        rule.waitForText("Teacher")
        rule.onNodeWithText("Teacher").performClick()
        rule.waitForText("Plan a Lesson")
    }

    @Test
    fun plannedLessonIsStoredAndShownOnTheHomeTab() {
        // The teacher's zone is UTC+05:30, so the 15:00 picked is stored as 09:30 UTC.
        val zone = java.util.TimeZone.getDefault()
        // Restoring the old zone in finally keeps later tests in the same JVM from running in
        // Asia/Kolkata, even if this one fails.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            planLessonAndSeeItOnTheHomeTab()
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    private fun planLessonAndSeeItOnTheHomeTab() {
        // A lesson that already exists, so the Home tab has a card the test can find and drag on.
        backend.backend.insert("group_lessons", buildJsonObject {
            put("subject_id", "10000000-0000-4000-8000-000000000001")
            put("teacher_id", "00000000-0000-4000-8000-000000000001")
            put("lesson_date", "2031-01-10T10:00:00Z")
            put("title", "Fractions")
            put("duration", 60)
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            openTeacherTab()
            rule.onNodeWithText("Subject").performClick()
            rule.waitForText("Biology")
            rule.onNodeWithText("Biology").performClick()
            rule.onNodeWithText("Lesson title").performTextInput("Mitosis")
            rule.onNodeWithContentDescription("Open date picker").performScrollTo().performClick()
            rule.waitForText("OK")
            rule.onNodeWithText("OK").performClick()
            rule.onNodeWithContentDescription("Open time picker").performScrollTo().performClick()
            rule.waitForText("OK")
            rule.onNodeWithText("OK").performClick()
            rule.onNodeWithText("Plan Lesson").performScrollTo().performClick()
            rule.waitForText("Lesson planned successfully")

            // Worked example: 15:00 at UTC+05:30 minus 5 h 30 min is 09:30 UTC on the same date,
            // so the stored timestamp starts with that date and T09:30.
            val today = Clock.System.now().toLocalDateTime(TimeZone.UTC).date
            val lesson = backend.backend.rows("group_lessons").single { it["title"]!!.jsonPrimitive.content == "Mitosis" }
            assertEquals("Mitosis", lesson["title"]!!.jsonPrimitive.content)
            // Biology was picked in the menu, so its id ending in 2 is stored, and the teacher is
            // the signed-in admin.
            assertEquals("10000000-0000-4000-8000-000000000002", lesson["subject_id"]!!.jsonPrimitive.content)
            assertEquals("00000000-0000-4000-8000-000000000001", lesson["teacher_id"]!!.jsonPrimitive.content)
            assertTrue(lesson["lesson_date"]!!.jsonPrimitive.content.startsWith("${today}T09:30"))
            // No duration is entered, so 120 is the value the form stores by default.
            assertEquals(120, lesson["duration"]!!.jsonPrimitive.int)

            rule.onNodeWithText("Home").performClick()
            rule.waitForText("Fractions")
            // The drag runs 600 px past the card's bottom. Mitosis is expected only after it, so
            // the new lesson must come from a reload the drag starts.
            rule.onNodeWithText("Fractions").performTouchInput { swipeDown(endY = bottom + 600f) }
            rule.waitForText("Mitosis")
        }
    }

    @Test
    fun planningWithoutSubjectShowsTheError() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTeacherTab()
            rule.onNodeWithText("Lesson title").performTextInput("No subject")
            rule.onNodeWithText("Plan Lesson").performScrollTo().performClick()
            rule.waitForText("Subject not selected")
            assertTrue(backend.backend.rows("group_lessons").isEmpty())
        }
    }
}
