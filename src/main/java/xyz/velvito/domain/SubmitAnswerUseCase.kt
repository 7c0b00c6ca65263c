package xyz.velvito.domain

import kotlin.Result
import kotlin.Unit

import xyz.velvito.model.UserRepetitionState

/**
 * Handles the submission of a user's answer.
 * It calculates the new repetition state based on the Spaced Repetition
 * algorithm and persists the updated state.
 */
interface SubmitAnswerUseCase {
    /**
     * @param userId ID of the current user.
     * @param questionId ID of the question answered.
     * @param isCorrect Whether the user's answer was correct.
     * @param currentState The current state of this user/question pair,
     *                     or null if answering for the first time.
     * @return Result indicating success or failure of the update operation.
     */
    suspend fun execute(
        userId: String,
        questionId: String,
        isCorrect: Boolean,
        currentState: UserRepetitionState?
    ): Result<Unit>
}
