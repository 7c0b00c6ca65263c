/*
 * Serializable holder for three string sets (subjects, topics, collections), each empty by
 * default.
 */
package xyz.velvito.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionFilter(
    val subjects:    Set<String> = emptySet(),
    val topics:      Set<String> = emptySet(),
    val collections: Set<String> = emptySet(),
) {
    /**
     * True only when all three sets are empty, as in default().
     */
    val isDefault: Boolean get() = subjects.isEmpty() && topics.isEmpty() && collections.isEmpty()

    companion object {
        fun default() = QuestionFilter()
    }
}
