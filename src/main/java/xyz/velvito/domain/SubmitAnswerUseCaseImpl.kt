/*
 * Turns one answer into the next spaced-repetition state and saves it. execute takes a single
 * timestamp and passes it to calculateNextState. That method starts from the given state, or from
 * a NEW state with the initial ease factor, and updates the step, status, ease, lapses and
 * interval according to correctness. execute then passes the new state to the repository and
 * returns its Result unchanged. All tuning values come from SpacedRepetitionConfig.
 */
package xyz.velvito.domain

import com.diamondedge.logging.logging

import kotlin.Result
import kotlin.Unit
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import xyz.velvito.model.UserRepetitionState
import xyz.velvito.repository.PracticeRepository

class SubmitAnswerUseCaseImpl(
    private val practiceRepository: PracticeRepository
) : SubmitAnswerUseCase {

    private val log = logging("SubmitAnswerUseCase")

    override suspend fun execute(
        userId: String,
        questionId: String,
        isCorrect: Boolean,
        currentState: UserRepetitionState?
    ): Result<Unit> {
        log.i { "Executing for Q=$questionId, User=$userId, Correct=$isCorrect" }
        // This one instant becomes both lastAnsweredTimestamp and the base for
        // nextReviewTimestamp, so the two always agree.
        val now = Clock.System.now()

        val updatedState = calculateNextState(
            userId,
            questionId,
            isCorrect,
            currentState,
            now
        )

        log.i { "Calculated next state: Interval=${updatedState.currentIntervalSeconds}s, Ease=${updatedState.easeFactor}, Status=${updatedState.status}, NextReview=${updatedState.nextReviewTimestamp}" }

        return practiceRepository.updateRepetitionState(updatedState)
    }

    /**
     * Calculates the next repetition state based on the current state, answer correctness,
     * and the configured Spaced Repetition Algorithm parameters.
     * Handles transitions between NEW, LEARNING, RELEARNING, and REVIEW states.
     *
     * @param userId The user ID.
     * @param questionId The question ID.
     * @param isCorrect Whether the answer was correct.
     * @param currentState The state before the answer, or null for the first attempt.
     * @param now The current timestamp.
     * @return The newly calculated UserRepetitionState.
     */
    private fun calculateNextState(
        userId: String,
        questionId: String,
        isCorrect: Boolean,
        currentState: UserRepetitionState?,
        now: Instant
    ): UserRepetitionState {
        // On a first answer, fields not passed here, such as learningStep and lapses, take the
        // constructor defaults.
        val state = currentState ?: UserRepetitionState(
            userId = userId,
            questionId = questionId,
            nextReviewTimestamp = now,
            easeFactor = SpacedRepetitionConfig.initialEaseFactor,
            status = "NEW"
        )

        var newLearningStep = state.learningStep
        var newEaseFactor = state.easeFactor
        var newLapses = state.lapses
        var newStatus = state.status
        // A status matching none of the branches below keeps this zero interval, so the card is
        // due again at once.
        var newInterval: Duration = 0.seconds

        if (isCorrect) {
            when (state.status) {
                "NEW", "LEARNING", "RELEARNING" -> {
                    val steps = SpacedRepetitionConfig.learningSteps
                    // With three steps, a correct answer at step 0 moves to step 1 (10 minutes)
                    // and step 1 moves to step 2 (1 hour). A correct answer at step 2 graduates
                    // the card to REVIEW with 1 day and resets the step to 0.
                    if (newLearningStep < steps.size - 1) {
                        newLearningStep++
                        newInterval = steps[newLearningStep]
                        // Only NEW becomes LEARNING; a RELEARNING card keeps its status until it
                        // graduates.
                        newStatus = if (state.status == "NEW") "LEARNING" else state.status
                    } else {
                        newStatus = "REVIEW"
                        newInterval = SpacedRepetitionConfig.graduatingInterval
                        newLearningStep = 0
                    }
                }

                "REVIEW" -> {
                    // The variance falls in [-0.05, 0.05), and the floor of 1 keeps the interval
                    // from shrinking. For example, 86400s × (2.5 + 0.02) gives 217728s. The bonus
                    // is added after the interval is computed, so it first affects the next
                    // review.
                    val variance =
                        (Random.nextFloat() * 2 - 1) * SpacedRepetitionConfig.intervalMultiplierVariance
                    val effectiveMultiplier = maxOf(1f, newEaseFactor + variance)
                    newInterval =
                        state.currentIntervalSeconds.seconds * effectiveMultiplier.toDouble()
                    newEaseFactor += SpacedRepetitionConfig.easeBonus
                }
            }
        } else {
            // Missing a NEW or LEARNING card restarts it at 3 minutes without touching lapses or
            // ease.
            when (state.status) {
                "NEW", "LEARNING" -> {
                    newStatus = "LEARNING"
                    newLearningStep = 0
                    newInterval = SpacedRepetitionConfig.learningSteps[0]
                }

                "REVIEW", "RELEARNING" -> {
                    // A miss in REVIEW or RELEARNING counts a lapse and lowers ease by 0.2, never
                    // below 1.3; an ease of 1.4 becomes 1.3. The card then returns after 10
                    // minutes.
                    newLapses++
                    newEaseFactor =
                        maxOf(
                            SpacedRepetitionConfig.minEaseFactor,
                            newEaseFactor - SpacedRepetitionConfig.easePenalty
                        )
                    newStatus = "RELEARNING"
                    newLearningStep = 0
                    newInterval = SpacedRepetitionConfig.relearningInterval
                }
            }
        }

        // The stored interval keeps only whole seconds, while nextReviewTimestamp uses the full
        // Duration, fractions included.
        val finalInterval = maxOf(0, newInterval.inWholeSeconds).toInt()
        val nextReviewTimestamp = now.plus(newInterval)

        return UserRepetitionState(
            userId = userId,
            questionId = questionId,
            nextReviewTimestamp = nextReviewTimestamp,
            lastAnsweredTimestamp = now,
            currentIntervalSeconds = finalInterval,
            easeFactor = newEaseFactor,
            lapses = newLapses,
            status = newStatus,
            learningStep = newLearningStep
        )
    }
}
