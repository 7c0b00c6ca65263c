package xyz.velvito.model

import xyz.velvito.viewmodel.QuestionDisplayState

/**
 * Immutable snapshot of the practice screen; defaults describe the first frame, where an initial
 * load is assumed in progress and no questions, filter options or error exist yet. Each question
 * travels paired with its display state so both stay aligned by pager index.
 */
data class PracticeUiState(
    val isLoadingInitial: Boolean = true, // Start with true
    val isLoadingNext: Boolean = false,   // For subsequent loads
    val isSubmitting: Boolean = false, // State for submitting an answer
    val displayedQuestionPairs: List<Pair<Question, QuestionDisplayState>> = emptyList(),
    val currentPagerIndex: Int = 0, // Index of the currently visible page
    val filter: QuestionFilter = QuestionFilter.default(),
    val availableSubjects: List<Subject> = emptyList(),
    val availableTopics: Map<String, List<String>> = emptyMap(), // <SubjectName, List<TopicName>>
    val availableTopicsByUUID: Map<String, List<String>> = emptyMap(), // <SubjectID, List<TopicID>>
    val availableCollections: List<String> = emptyList(),
    val showFilterDialog: Boolean = false,
    val tempSelectedTopics: Set<String> = emptySet(), // For managing dialog selection
    val tempSelectedCollections: Set<String> = emptySet(), // For managing dialog selection
    val noMoreQuestionsForFilter: Boolean = false,
    val errorMessage: String? = null,
)
