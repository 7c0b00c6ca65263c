/*
 * Bundles lessons, subjects and a refresh flag into one immutable state value.
 */
package xyz.velvito.model

/**
 * The defaults give an empty, non-refreshing state.
 */
data class HomeUiState(
    val lessons: List<GroupLesson> = emptyList(),
    val subjects: List<Subject> = emptyList(),
    val isRefreshing: Boolean = false
)
