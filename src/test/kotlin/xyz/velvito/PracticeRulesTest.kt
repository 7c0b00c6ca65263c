/*
 * Builds the use cases over a FakeRepository that returns fixed Results and records what it was
 * asked for and what was saved, so each rule is checked without a database. The view-model test
 * instead uses a real Supabase client signed in to BackendRule's backend. It also swaps in a use
 * case whose fetches stay pending until the test completes them. Main-thread work then runs only
 * when the test idles the Robolectric main looper.
 */
package xyz.velvito

import android.os.Looper
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.velvito.domain.GetNextQuestionUseCase
import xyz.velvito.domain.GetNextQuestionUseCaseImpl
import xyz.velvito.domain.SubmitAnswerUseCaseImpl
import xyz.velvito.model.Question
import xyz.velvito.model.QuestionFilter
import xyz.velvito.model.Subject
import xyz.velvito.model.UserRepetitionState
import xyz.velvito.repository.PracticeRepository
import xyz.velvito.ui.SnackbarManager
import xyz.velvito.viewmodel.PracticeViewModel

/**
 * The spaced-repetition transitions of SubmitAnswerUseCaseImpl and the due-before-new order of
 * GetNextQuestionUseCaseImpl, over a fake repository, and PracticeViewModel's question loading
 * over a use case whose fetches the test completes. Robolectric because they log through
 * android.util.Log and the view model runs on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
class PracticeRulesTest {
    /**
     * Only the view-model test reaches this backend, by signing a client in to it.
     */
    @get:Rule
    val backend = BackendRule()

    /**
     * Each instance answers every due or new query with the same fixed Result. newAsked lets a
     * test prove the new-question query never ran, and saved keeps the last state passed to
     * updateRepetitionState.
     */
    private class FakeRepository(
        val due: Result<Pair<Question, UserRepetitionState>?> = Result.success(null),
        val new: Result<Question?> = Result.success(null),
    ) : PracticeRepository {
        var saved: UserRepetitionState? = null
        var newAsked = false
        override suspend fun getAvailableCollections() = Result.success(emptyList<String>())
        override suspend fun getAvailableSubjects() = Result.success(emptyList<Subject>())
        override suspend fun getAvailableTopicsGroupedBySubjectUUID() = Result.success(emptyMap<String, List<String>>())
        override suspend fun getNewQuestion(userId: String, filter: QuestionFilter, limit: Long, excludeIds: Set<String>) =
            new.also { newAsked = true }
        override suspend fun getNextDueQuestion(userId: String, now: Instant, filter: QuestionFilter, limit: Long, excludeIds: Set<String>) = due
        override suspend fun updateRepetitionState(newState: UserRepetitionState) = Result.success(Unit).also { saved = newState }
    }

    /**
     * A fixed question. copy(id = "new") makes a second one that can be told apart by its id.
     */
    private val question = Question("q", "?", emptyList(), createdAt = "2025-01-01T00:00:00Z", subject = "s", topic = "t", collection = "c")

    /**
     * Runs one answer against a fresh repository and returns the state the use case saved.
     * getOrThrow rethrows a failed Result, and the !! fails the test if nothing was saved.
     */
    private fun submit(isCorrect: Boolean, state: UserRepetitionState?): UserRepetitionState {
        val repository = FakeRepository()
        runBlocking { SubmitAnswerUseCaseImpl(repository).execute("u", "q", isCorrect, state).getOrThrow() }
        return repository.saved!!
    }

    /**
     * Builds a prior state at the given status, step, interval and ease. Its review time is now,
     * and the integer field between ease and status is 0.
     */
    private fun state(status: String, step: Int = 0, interval: Int = 0, ease: Float = 2.5f) =
        UserRepetitionState("u", "q", Clock.System.now(), null, interval, ease, 0, status, step)

    @Test
    fun learningCardsStepOnAndGraduateToReview() {
        // Worked numbers: a first correct answer gives LEARNING, step 1, 600 s. A first miss gives
        // LEARNING, step 0, 180 s. A correct answer at step 2 (3600 s) graduates to REVIEW, step
        // 0, 86400 s, and the ease stays 2.5.
        val first = submit(isCorrect = true, state = null)
        assertEquals(listOf("LEARNING", 1, 600), listOf(first.status, first.learningStep, first.currentIntervalSeconds))
        val missed = submit(isCorrect = false, state = null)
        assertEquals(listOf("LEARNING", 0, 180), listOf(missed.status, missed.learningStep, missed.currentIntervalSeconds))

        val graduated = submit(isCorrect = true, state = state("LEARNING", step = 2, interval = 3600))
        assertEquals(listOf("REVIEW", 0, 86400), listOf(graduated.status, graduated.learningStep, graduated.currentIntervalSeconds))
        assertEquals(2.5f, graduated.easeFactor)
    }

    @Test
    fun aReviewLapseRelearnsWithTheEaseFloor() {
        // A missed review goes to RELEARNING at step 0 with 600 s, and lapses goes from 0 to 1.
        // Starting from ease 1.4, the ease ends at 1.3, the floor in the test's name.
        val lapsed = submit(isCorrect = false, state = state("REVIEW", interval = 86400, ease = 1.4f))
        assertEquals(listOf("RELEARNING", 0, 600, 1), listOf(lapsed.status, lapsed.learningStep, lapsed.currentIntervalSeconds, lapsed.lapses))
        assertEquals(1.3f, lapsed.easeFactor)
    }

    @Test
    fun aDueReviewIsServedBeforeANewQuestion() = runBlocking {
        val dueState = state("REVIEW")
        val both = FakeRepository(due = Result.success(question to dueState), new = Result.success(question.copy(id = "new")))
        assertEquals(question to dueState, GetNextQuestionUseCaseImpl(both).execute("u", QuestionFilter(), emptySet()).getOrThrow())
        assertFalse(both.newAsked)

        val onlyNew = FakeRepository(new = Result.success(question))
        assertEquals(question to null, GetNextQuestionUseCaseImpl(onlyNew).execute("u", QuestionFilter(), emptySet()).getOrThrow())
        assertNull(GetNextQuestionUseCaseImpl(FakeRepository()).execute("u", QuestionFilter(), emptySet()).getOrThrow())
    }

    @Test
    fun repositoryFailuresArePassedOn() = runBlocking {
        val failure = IllegalStateException("down")
        val dueFails = FakeRepository(due = Result.failure(failure), new = Result.success(question))
        assertSame(failure, GetNextQuestionUseCaseImpl(dueFails).execute("u", QuestionFilter(), emptySet()).exceptionOrNull())
        assertFalse(dueFails.newAsked)
        val newFails = FakeRepository(new = Result.failure(failure))
        assertSame(failure, GetNextQuestionUseCaseImpl(newFails).execute("u", QuestionFilter(), emptySet()).exceptionOrNull())
    }

    @Test
    fun aQuestionFetchedBeforeAFilterIsAppliedIsDropped() {
        val client = createSupabaseClient(supabaseUrl, supabaseKey) { install(Auth) }
        // runBlocking signs the client in as the admin before the view model is built, so it
        // starts with a signed-in user.
        runBlocking { client.auth.signInWith(Email) { email = ADMIN_EMAIL; password = ADMIN_PASSWORD } }
        val fetches = mutableListOf<CompletableDeferred<Result<Pair<Question, UserRepetitionState?>?>>>()
        val useCase = object : GetNextQuestionUseCase {
            override suspend fun execute(userId: String, filter: QuestionFilter, excludeIds: Set<String>) =
                CompletableDeferred<Result<Pair<Question, UserRepetitionState?>?>>().also { fetches += it }.await()
        }
        // Only the question use case matters here; the submit use case and the repository are
        // plain fakes.
        val viewModel = PracticeViewModel(useCase, SubmitAnswerUseCaseImpl(FakeRepository()), FakeRepository(), client, SnackbarManager())
        // Robolectric holds main-looper tasks until idle() runs them, so the view model's
        // coroutines advance only at these idle calls.
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idle()
        viewModel.applyFilter()
        mainLooper.idle()

        fetches[0].complete(Result.success(question to null))
        mainLooper.idle()
        assertTrue(viewModel.uiState.value.displayedQuestionPairs.isEmpty())
        assertTrue(viewModel.uiState.value.isLoadingNext)

        fetches[1].complete(Result.success(question.copy(id = "new") to null))
        mainLooper.idle()
        assertEquals(listOf("new"), viewModel.uiState.value.displayedQuestionPairs.map { it.first.id })
    }
}
