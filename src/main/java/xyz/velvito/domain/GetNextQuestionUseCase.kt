package xyz.velvito.domain

import kotlin.Pair
import kotlin.Result

import xyz.velvito.model.Question
import xyz.velvito.model.QuestionFilter
import xyz.velvito.model.UserRepetitionState

/**
 * Identifies the next question a user should see, based on pending reviews
 * or availability of new questions matching the filters.
 */
interface GetNextQuestionUseCase {
    /**
     * @param userId ID of the current user.
     * @param filter Current active filters.
     * @param excludeIds IDs of questions that must not be returned.
     * @return Result containing the next Question/UserRepetitionState pair, or null if none available.
     */
    suspend fun execute(
        userId: String,
        filter: QuestionFilter,
        excludeIds: Set<String>
    ): Result<Pair<Question, UserRepetitionState?>?>
}
