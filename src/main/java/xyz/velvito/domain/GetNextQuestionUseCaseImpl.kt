package xyz.velvito.domain

import com.diamondedge.logging.logging

import kotlin.Pair
import kotlin.Result

import kotlinx.datetime.Clock

import xyz.velvito.model.Question
import xyz.velvito.model.QuestionFilter
import xyz.velvito.model.UserRepetitionState
import xyz.velvito.repository.PracticeRepository

/**
 * Due reviews take priority over new questions; a new question is only fetched once no due
 * question is found.
 */
class GetNextQuestionUseCaseImpl(
    private val practiceRepository: PracticeRepository
) : GetNextQuestionUseCase {

    private val log = logging("GetNextQuestionUseCase")

    /**
     * @param userId ID of the current user.
     * @param filter Current active filters.
     * @param excludeIds IDs of questions that must not be returned.
     * @return Result containing the next due question/state or a new question, or null if none found.
     */
    override suspend fun execute(
        userId: String,
        filter: QuestionFilter,
        excludeIds: Set<String>
    ): Result<Pair<Question, UserRepetitionState?>?> {
        val currentTime = Clock.System.now()

        val dueResult = practiceRepository.getNextDueQuestion(
            userId = userId,
            now = currentTime,
            filter = filter,
            limit = 1,
            excludeIds = excludeIds
        )

        // A failed due lookup ends the call at once, so a repository error is never masked by
        // serving a new question instead.
        dueResult.onFailure { exception ->
            val message = "Failed to get next due question."
            log.e(exception) { message }
            return Result.failure(exception)
        }

        val dueQuestionData = dueResult.getOrNull()

        if (dueQuestionData != null) {
            log.i { "Found due question: ${dueQuestionData.first.id}" }
            return Result.success(dueQuestionData) // Found a due one
        }

        log.i { "No due questions found, trying to find new question. Excluding ${excludeIds.size} IDs." }
        val newResult = practiceRepository.getNewQuestion(
            userId = userId,
            filter = filter,
            limit = 1,
            excludeIds = excludeIds
        )

        // Both null outcomes are successes; Result.success(null) means nothing is left to show for
        // this filter, not that something went wrong.
        return if (newResult.isSuccess) {
            val newQuestion = newResult.getOrNull()
            if (newQuestion != null) {
                log.i { "Found new question: ${newQuestion.id}" }
                // A new question has no stored state yet, so the pair carries null and the answer
                // path then builds the initial state.
                Result.success(Pair(newQuestion, null)) // Pair with null state for new question
            } else {
                log.i { "No new question found." }
                Result.success(null)
            }
        } else {
            // isSuccess was false here, so exceptionOrNull() is never null and the assertion
            // cannot throw.
            Result.failure(newResult.exceptionOrNull()!!)
        }
    }
}
