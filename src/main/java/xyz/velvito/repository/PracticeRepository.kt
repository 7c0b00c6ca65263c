package xyz.velvito.repository

import kotlinx.datetime.Instant
import xyz.velvito.model.Question
import xyz.velvito.model.QuestionFilter
import xyz.velvito.model.Subject
import xyz.velvito.model.UserRepetitionState

/**
 * Every call returns a Result instead of throwing, so callers must check for failure. The
 * excludeIds set lets a caller skip questions already shown in the current session; limit defaults
 * to one, and getNextDueQuestion takes the current time as now so "due" is judged against the
 * caller's clock.
 */
interface PracticeRepository {

    /**
     * Gets the available collections.
     * @return A Result containing the list of collection names.
     */
    suspend fun getAvailableCollections(): Result<List<String>>

    /**
     * Fetches the available subjects.
     */
    suspend fun getAvailableSubjects(): Result<List<Subject>>

    /**
     * Gets the available topics, grouped by subject UUID.
     * @return A Result containing a map from subject UUID to its topics.
     */
    suspend fun getAvailableTopicsGroupedBySubjectUUID(): Result<Map<String, List<String>>>

    /**
     * Fetches a single new question for a user that they have not seen before.
     */
    suspend fun getNewQuestion(userId: String, filter: QuestionFilter, limit: Long = 1,excludeIds: Set<String> = emptySet()): Result<Question?>

    /**
     * Fetches the next due review for the given user.
     * Returns a Pair of Question and UserRepetitionState.
     */
    suspend fun getNextDueQuestion(userId: String, now: Instant, filter: QuestionFilter, limit: Long = 1,excludeIds: Set<String> = emptySet()): Result<Pair<Question, UserRepetitionState>?>

    /**
     * Updates the state for a single question.
     */
    suspend fun updateRepetitionState(newState: UserRepetitionState): Result<Unit>
}
