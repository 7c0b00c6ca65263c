/*
 * Launches MainActivity, signs in as the admin and opens the Practice tab against BackendRule's
 * backend. Each test then answers, swipes or filters through small helpers. What the app saved is
 * read back by polling the backend's repetition_queue table through savedState. Questions are
 * named by their text constants q1 to q4 and by the ids questionId builds.
 */
package xyz.velvito

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Practice tab from MainActivity against the stand-in's seeded questions: answering and the
 * saved repetition state, the exact-set rule of a check, the topic filter and a failed load.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized window: the default 320x470dp one cuts a question's last choices and its button off.
@Config(qualifiers = "w411dp-h891dp")
class PracticeTabTest {
    /**
     * Order 0 starts the backend before the compose rule, which attaches to the activity each test
     * launches.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val adminId = "00000000-0000-4000-8000-000000000001"
    /**
     * n is appended after eleven zeros to fill the last 12-digit group, so only single-digit n
     * gives a valid id: questionId(4) ends in 000000000004.
     */
    private fun questionId(n: Int) = "20000000-0000-4000-8000-00000000000$n"
    private val q1 = "What is the value of x in 2x + 3 = 11?"
    private val q2 = "Which expressions are equal to 2(x + 3)?"
    private val q3 = "What is the sum of the interior angles of a triangle?"
    private val q4 = "Which shapes always have four sides of equal length?"

    /**
     * The text waited for is usually the first question expected, but it can be any text the tab
     * shows first, such as an error.
     */
    private fun openPractice(firstQuestion: String) {
        rule.signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        rule.waitForText("Practice")
        rule.onNodeWithText("Practice").performClick()
        rule.waitForText(firstQuestion)
    }

    /**
     * Taps each choice in order, then checks the selection.
     */
    private fun answer(vararg choices: String) {
        choices.forEach { rule.onNodeWithText(it).performClick() }
        rule.onNodeWithText("Check Selection").performClick()
    }

    /**
     * A left swipe on the question moves on to the next question.
     */
    private fun swipeOn(question: String) = rule.onNodeWithText(question).performTouchInput { swipeLeft() }

    /** The stored repetition_queue row for question [n], once it has [column] = [value]. */
    private fun savedState(n: Int, column: String, value: String): JsonObject {
        var row: JsonObject? = null
        rule.waitUntil(10_000) {
            row = backend.backend.rows("repetition_queue")
                .singleOrNull { it["question_id"]!!.jsonPrimitive.content == questionId(n) }
            row?.get(column)?.jsonPrimitive?.content == value
        }
        return row!!
    }

    /**
     * jsonPrimitive.content gives numbers as their text, so the asserts compare against strings
     * such as "86400".
     */
    private fun JsonObject.text(column: String) = this[column]!!.jsonPrimitive.content

    @Test
    fun aDueReviewComesFirstItsAnswerIsSavedThenTheNextQuestionShows() {
        // A LEARNING state at step 2 with 3600 s, whose review time has passed, makes question 4
        // due. It is expected before q1, and a correct answer graduates it to REVIEW at 86400 s,
        // step 0.
        backend.backend.insert("repetition_queue", buildJsonObject {
            put("user_id", adminId)
            put("question_id", questionId(4))
            put("next_review_timestamp", "2025-01-01T00:00:00Z")
            put("current_interval_seconds", 3600)
            put("status", "LEARNING")
            put("learning_step", 2)
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            openPractice(q4)
            answer("Square", "Rhombus")
            // Tapping a choice after the check shows that choice's explanation.
            rule.onNodeWithText("Rhombus").performClick()
            rule.waitForText("A rhombus has four equal sides but not necessarily right angles.")

            val saved = savedState(4, "status", "REVIEW")
            assertEquals("86400", saved.text("current_interval_seconds"))
            assertEquals("0", saved.text("learning_step"))

            swipeOn(q4)
            rule.waitForText(q1)
        }
    }

    @Test
    fun aCheckCountsOnlyTheExactSetOfCorrectChoices() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openPractice(q1)
            // The pick includes a wrong choice, so the answer is wrong and stored like a first
            // miss: LEARNING at 180 s.
            answer("4", "7")
            rule.waitForText("Subtract 3 from both sides, then divide by 2.")
            rule.onNodeWithText("7").performClick()
            rule.waitForText("7 would give 2*7 + 3 = 17.")
            assertEquals("180", savedState(1, "status", "LEARNING").text("current_interval_seconds"))

            swipeOn(q1)
            rule.waitForText(q2)
            // This single pick is stored as wrong too, at 180 s, so leaving out a correct choice
            // also fails the exact-set rule.
            answer("2x + 6")
            assertEquals("180", savedState(2, "status", "LEARNING").text("current_interval_seconds"))
        }
    }

    @Test
    fun aTopicFilterServesOnlyThatTopicsQuestions() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openPractice(q1)
            swipeOn(q1)
            rule.waitForText(q2)
            rule.onNodeWithText("Filter").performClick()
            rule.waitForText("Geometry")
            rule.onNodeWithText("Geometry").performClick()
            rule.onNodeWithText("Apply").performClick()

            rule.waitForText(q3)
            swipeOn(q3)
            rule.waitForText(q4)
            swipeOn(q4)
            rule.waitForText("No more questions for this filter")
        }
    }

    @Test
    fun aQuestionThatCannotBeReadShowsTheError() {
        // Sorted before the seeded ones and without its topic and collection, which a Question needs.
        backend.backend.insert("questions", buildJsonObject {
            put("id", "00000000-0000-4000-8000-000000000009")
            put("question_text", "Broken?")
            put("choices", JsonArray(emptyList()))
            put("subject", "10000000-0000-4000-8000-000000000001")
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            // The tab is expected to show the load failure first, then the error text, instead of
            // a question.
            openPractice("Could not load a question")
            rule.waitForText("Error loading question.")
        }
    }
}
