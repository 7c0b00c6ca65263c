package xyz.velvito.domain

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/**
 * Ease factors multiply the previous interval on each correct review, e.g. 86400s at 2.5 gives
 * 216000s, and ease never drops below minEaseFactor.
 */
internal object SpacedRepetitionConfig {
    // Initial Ease Factor assigned to new cards
    const val initialEaseFactor = 2.5f

    // Minimum Ease Factor allowed
    const val minEaseFactor = 1.3f

    // Percentage variance applied to the interval multiplier during review
    // e.g., 0.05 means +/- 5%
    const val intervalMultiplierVariance = 0.05f

    // Penalty applied to Ease Factor when an answer is incorrect
    // e.g., 0.2 means EF decreases by 0.2
    const val easePenalty = 0.2f

    // Bonus applied to Ease Factor when an answer is correct during review
    // e.g., 0.15 means EF increases by 0.15
    const val easeBonus = 0.15f

    // Interval steps for learning/relearning cards (before reaching graduation interval)
    val learningSteps = listOf(
        3.minutes,
        10.minutes,
        1.hours
    )

    // Initial interval for a card after graduating from learning steps
    val graduatingInterval = 1.days

    // Interval for a card after a lapse, when it enters relearning
    val relearningInterval = 10.minutes
}
