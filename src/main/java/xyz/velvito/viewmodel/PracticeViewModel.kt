/*
 * Backs a paged practice screen with a single PracticeUiState flow, which every public method and
 * each coroutine reads and updates. Construction starts two independent coroutines: one fills the
 * filter options from the repository, and the other fetches the first question. Later questions
 * are requested one at a time as the user reaches the last loaded page, and the isLoadingNext flag
 * keeps a second fetch from starting while one runs. Answers are selected and graded in the state
 * and then submitted in the background, using the repetition state recorded when that question was
 * fetched. The filter dialog edits temporary selections, which applyFilter turns into a new
 * QuestionFilter before resetting the state and reloading from index zero.
 */
package xyz.velvito.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.diamondedge.logging.logging

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.exceptions.HttpRequestException

import kotlin.math.max

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import xyz.velvito.domain.GetNextQuestionUseCase
import xyz.velvito.domain.SubmitAnswerUseCase
import xyz.velvito.model.PracticeUiState
import xyz.velvito.model.QuestionFilter
import xyz.velvito.model.Subject
import xyz.velvito.model.UserRepetitionState
import xyz.velvito.repository.PracticeRepository
import xyz.velvito.ui.SnackbarManager

/**
 * Drives the practice screen: loads questions page by page, handles answers
 * and manages the question filter.
 */
class PracticeViewModel(
    private val getNextQuestionUseCase: GetNextQuestionUseCase,
    private val submitAnswerUseCase: SubmitAnswerUseCase,
    private val practiceRepository: PracticeRepository,
    private val supabaseClient: SupabaseClient,
    private val snackbarManager: SnackbarManager
) : ViewModel() {

    /**
     * The tag names this logger. Question loading and paging use a separate "SCROLLDEBUG" logger,
     * created inside each call.
     */
    private val log = logging("PracticeViewModel")

    // UI State
    private val _uiState = MutableStateFlow(PracticeUiState())
    /**
     * Read-only view for the UI. All writes go through _uiState, so consumers can only observe.
     */
    val uiState: StateFlow<PracticeUiState> = _uiState.asStateFlow()

    // --- Internal Data --- 
    private val initialRepetitionStates = mutableMapOf<String, UserRepetitionState?>()
    /**
     * Written only when fetchAvailableFilters gets topics back. If that fetch fails it stays
     * empty, and toggleSubjectInDialog then returns without changing anything.
     */
    private var availableTopicsByUUID: Map<String, List<String>> = emptyMap()
    /**
     * Reverse index from topic name to subject id, which applyFilter uses to work out a filter's
     * subject ids. If two subjects share a topic name, toMap keeps the last pair, so that topic
     * maps to one subject only.
     */
    private var topicToSubjectUUIDMap: Map<String, String> = emptyMap()

    /**
     * Both calls launch their own coroutines, so the first question may arrive before the filter
     * options. The first load uses the filter already in the initial state.
     */
    init {
        log.info { "Initializing..." }
        fetchAvailableFilters()
        loadQuestionForIndex(0)
    }

    /** Fetches data from the repository and updates the UI state. */
    private fun fetchAvailableFilters() {
        log.info { "Fetching available filter options..." }
        // The three repository calls run one after another in this coroutine. A failure is only
        // logged and leaves its local value empty, so the final update still publishes whatever
        // succeeded.
        viewModelScope.launch {
            var fetchedSubjects: List<Subject> = emptyList()
            var fetchedTopicsByUUID: Map<String, List<String>> = emptyMap()
            var fetchedCollections: List<String> = emptyList()

            practiceRepository.getAvailableSubjects()
                .onSuccess { fetchedSubjects = it }
                .onFailure { e -> log.error(e) { "Error fetching subjects" } }

            practiceRepository.getAvailableTopicsGroupedBySubjectUUID()
                .onSuccess { grouped ->
                    fetchedTopicsByUUID = grouped
                    // Also kept in the field so that dialog toggles can look up a subject's topics
                    // by id without going through the state.
                    availableTopicsByUUID = grouped
                    // Example: {s1: [a, b], s2: [c]} becomes [(a, s1), (b, s1), (c, s2)], and
                    // toMap then gives a→s1, b→s1, c→s2.
                    val flatList = grouped.flatMap { (uuid, topics) -> topics.map { topic -> topic to uuid } }
                    topicToSubjectUUIDMap = flatList.toMap()
                    log.info { "Successfully fetched topics for ${grouped.size} subjects." }
                }
                .onFailure { e -> log.error(e) { "Error fetching topics" } }

            // Re-keys topics by subject name for the dialog. A subject with no entry in the id map
            // gets an empty list. Subjects with the same name collapse into the last one.
            val fetchedTopicsByName = fetchedSubjects.associate { subject ->
                subject.name to (fetchedTopicsByUUID[subject.id] ?: emptyList())
            }

            practiceRepository.getAvailableCollections()
                .onSuccess { fetchedCollections = it }
                .onFailure { e -> log.error(e) { "Error fetching collections" } }

            // A single update sets all four option fields at once and leaves the question, paging
            // and filter fields as they are at that moment.
            _uiState.update { currentState ->
                currentState.copy(
                    availableSubjects = fetchedSubjects,
                    availableTopics = fetchedTopicsByName,
                    availableTopicsByUUID = fetchedTopicsByUUID,
                    availableCollections = fetchedCollections
                )
            }
        }
    }

    // --- Question Loading Logic ---

    /**
     * Loads the question for a specific pager index if it is not loaded yet,
     * then preloads the next one when the user is on the last loaded page.
     */
    private fun loadQuestionForIndex(index: Int) {
        val logScroll = logging("SCROLLDEBUG")
        logScroll.info { "loadQuestionForIndex($index) called." }

        // This snapshot is also used inside the coroutine. Its filter is the one the question is
        // fetched under, and the later comparison with it detects a filter change.
        val currentState = _uiState.value
        // The guards run in this order: an index that is already loaded, a fetch in flight, or an
        // exhausted filter each end the call without touching state. Example: with 3 pairs loaded,
        // index 2 returns here and index 3 continues.
        if (index < currentState.displayedQuestionPairs.size) {
            logScroll.info { "Index $index already loaded. No action needed from here." }
            return
        }
        if (currentState.isLoadingNext) {
            logScroll.info { "Exiting loadQuestionForIndex($index): isLoadingNext = true." }
            return
        }
        if (currentState.noMoreQuestionsForFilter) {
            logScroll.info { "Exiting loadQuestionForIndex($index): noMoreQuestionsForFilter = true." }
            return
        }

        // Only index zero sets the initial loading indicator. Later pages only set isLoadingNext.
        val isFirstLoad = index == 0
        logScroll.info { "Proceeding loadQuestionForIndex($index): isLoadingInitial=$isFirstLoad" }
        // isLoadingNext is set synchronously, before the launch, so a second call made before the
        // coroutine runs stops at the guard above. The coroutine clears it on its success, empty,
        // failure and signed-out paths. The stale-filter return leaves the flags to the load that
        // applyFilter started.
        _uiState.update { it.copy(isLoadingInitial = isFirstLoad, isLoadingNext = true, errorMessage = null) }
        logScroll.info { "Set loading flag for index $index. isLoadingNext=${_uiState.value.isLoadingNext}, isLoadingInitial=${_uiState.value.isLoadingInitial}" }

        viewModelScope.launch {
            var isNewQuestionAdded = false
            // The signed-in user is read on every load, not cached, so signing out between pages
            // stops further loading and sets an error message.
            val currentUserId = supabaseClient.auth.currentUserOrNull()?.id
            if (currentUserId == null) {
                _uiState.update { it.copy(isLoadingInitial = false, isLoadingNext = false, errorMessage = "User not logged in.") }
                logScroll.warn { "User not logged in, cannot load question." }
                return@launch
            }

            // Questions that are shown but not yet checked are passed as exclusions, so the use
            // case is told which ones are already on screen. Example: pairs q1 (checked), q2 and
            // q3 give {q2, q3}.
            val displayedUnansweredIds = _uiState.value.displayedQuestionPairs
                .filter { !it.second.isChecked }
                .map { it.first.id }
                .toSet()
            logScroll.info { "Fetching question via UseCase for index $index. Excluding ${displayedUnansweredIds.size} displayed unanswered IDs: ${displayedUnansweredIds.joinToString()}" }

            // Uses the filter from the snapshot taken before the launch, not the current state.
            val result = getNextQuestionUseCase.execute(currentUserId, currentState.filter, displayedUnansweredIds)
            logScroll.info { "UseCase result for index $index: ${if (result.isSuccess) "Success" else "Failure"}" }
            // applyFilter sets a new filter object and starts its own fetch, so a result fetched
            // under the old one is dropped and leaves the new list and its loading flags alone.
            if (_uiState.value.filter !== currentState.filter) return@launch

            // The stale check above compares by reference. applyFilter builds a new QuestionFilter
            // on each call, so even a selection identical to the old one drops a result still in
            // flight.
            result.onSuccess { questionPair ->
                if (questionPair != null) {
                    val (newQuestion, workingRepetitionState) = questionPair
                    logScroll.info { "[VM Update Start] Preparing to add pair for question ${newQuestion.id}." }
                    // Records the repetition state returned with the question so that checkAnswer
                    // can submit relative to it. A null value is stored as well. Only applyFilter
                    // clears these entries.
                    initialRepetitionStates[newQuestion.id] = workingRepetitionState
                    // Choices are shuffled once, here. The indices the user selects refer to this
                    // shuffled order, and checkAnswer grades against the same order.
                    val state = QuestionDisplayState(newQuestion.choices.shuffled())
                    val newPair = newQuestion to state

                    try {
                        var updatedSuccessfully = false
                        // Compare-and-set loop: each pass reads the current state, builds a new
                        // one and retries if another update changed the state in between, so
                        // concurrent edits such as selectAnswer are not overwritten.
                        do {
                            val oldState = _uiState.value
                            val lastAddedId = oldState.displayedQuestionPairs.lastOrNull()?.first?.id
                            // If the question is already in the list, only the loading flags are
                            // cleared. continue jumps to the while test, which loops again only if
                            // the compare-and-set failed.
                            if (lastAddedId == newQuestion.id || oldState.displayedQuestionPairs.any { it.first.id == newQuestion.id }) {
                                logScroll.warn { "[VM Update] Safeguard hit OR q=${newQuestion.id} already in list. Not adding." }
                                val newState = oldState.copy(isLoadingInitial = false, isLoadingNext = false)
                                if (_uiState.compareAndSet(oldState, newState)) {
                                    updatedSuccessfully = true
                                }
                                continue
                            }
                            logScroll.info { "[VM Update] Adding pair for q=${newQuestion.id}. BEFORE size=${oldState.displayedQuestionPairs.size}" }
                            // Appending also resets noMoreQuestionsForFilter, so paging can
                            // continue after a question arrives.
                            val newState = oldState.copy(
                                isLoadingInitial = false,
                                isLoadingNext = false,
                                displayedQuestionPairs = oldState.displayedQuestionPairs + newPair,
                                noMoreQuestionsForFilter = false
                            )
                            logScroll.info { "[VM Update] Added pair for q=${newQuestion.id}. AFTER size=${newState.displayedQuestionPairs.size}, isLoadingNext=${newState.isLoadingNext}" }
                            // Tells the code after the loop to run the preload check.
                            isNewQuestionAdded = true
                            if (_uiState.compareAndSet(oldState, newState)) {
                                updatedSuccessfully = true
                            }
                        } while (!updatedSuccessfully)

                        logScroll.info { "[VM Post-Update] State update lambda finished for q=${newQuestion.id}. Success flag: $isNewQuestionAdded" }

                    } catch (e: Exception) {
                        logScroll.error(e) { "[VM Update] EXCEPTION for q=${newQuestion.id}!" }
                    }
                } else {
                    logScroll.info { "UseCase returned null (no more questions) for index $index." }
                    // A null pair means the use case returned no question. The flag then blocks
                    // further loads until a question is added or applyFilter resets the state.
                    _uiState.update { it.copy(isLoadingInitial = false, isLoadingNext = false, noMoreQuestionsForFilter = true) }
                }
            }.onFailure { e ->
                logScroll.error(e) { "Error loading question for index $index." }
                // On failure the list is left as it is and an error message is set. A snackbar is
                // sent in its own coroutine, but only for errors that are not
                // HttpRequestException.
                _uiState.update { it.copy(isLoadingInitial = false, isLoadingNext = false, errorMessage = "Error loading question.") }
                if (e !is HttpRequestException) {
                    viewModelScope.launch { snackbarManager.sendMessage("Error Loading Questions: ${e.message}") }
                }
            }

            // This check is needed because onPageChanged does not preload while isLoadingNext is
            // set, so a user who moved ahead during the fetch would otherwise get no further load.
            // Example: with 3 pairs, the user pages to index 3; when the fourth question arrives,
            // justLoadedIndex is 3 and equals the view index, so index 4 is requested.
            if (isNewQuestionAdded) {
                val latestState = _uiState.value
                val currentViewIndex = latestState.currentPagerIndex
                val justLoadedIndex = latestState.displayedQuestionPairs.size - 1
                logScroll.info { "[VM Post-Load Check] Re-checking preload. currentViewIndex=$currentViewIndex, justLoadedIndex=$justLoadedIndex" }
                val shouldPreload = currentViewIndex == justLoadedIndex &&
                        justLoadedIndex >= 0 &&
                        !latestState.isLoadingNext &&
                        !latestState.noMoreQuestionsForFilter

                if (shouldPreload) {
                    val subsequentIndexToLoad = currentViewIndex + 1
                    logScroll.info { "[VM Post-Load Check] Triggering subsequent load for index $subsequentIndexToLoad." }
                    // The next load goes through a fresh call, so it passes the same guards again.
                    loadQuestionForIndex(subsequentIndexToLoad)
                } else {
                    logScroll.info { "[VM Post-Load Check] Preload condition not met after load. viewIdx=$currentViewIndex, lastIdx=$justLoadedIndex, loading=${latestState.isLoadingNext}, noMore=${latestState.noMoreQuestionsForFilter}" }
                }
            } else {
                logScroll.info { "[VM Post-Load Check] No question was added successfully, skipping preload check." }
            }
        }
    }

    /** Called when the displayed page changes. */
    fun onPageChanged(newIndex: Int) {
        val logScroll = logging("SCROLLDEBUG")
        val stateBefore = _uiState.value
        logScroll.info { "onPageChanged($newIndex) ENTERED. Current VM index: ${stateBefore.currentPagerIndex}. List size: ${stateBefore.displayedQuestionPairs.size}. isLoadingNext: ${stateBefore.isLoadingNext}" }

        // The page index is capped at the list size, which is one past the last loaded index.
        // Example: with 3 pairs, newIndex 7 becomes 3.
        var targetIdx = newIndex
        // Computed from the snapshot taken before the update, the same snapshot the preload
        // conditions below read.
        val lastLoadedIdx = stateBefore.displayedQuestionPairs.size - 1
        targetIdx = targetIdx.coerceAtMost(max(0, stateBefore.displayedQuestionPairs.size))

        if (targetIdx != stateBefore.currentPagerIndex) {
            _uiState.update { it.copy(currentPagerIndex = targetIdx) }
            logScroll.info { "Updated currentPagerIndex to $targetIdx" }
        } else {
            logScroll.info { "Pager index $newIndex matches VM index $targetIdx. No VM index update." }
        }

        // A preload starts only when the target is the last loaded page, the list is not empty, no
        // fetch is running and the filter is not exhausted. Example: with 3 pairs, target 2 loads
        // index 3. Target 3 does not match lastLoadedIdx 2, so that case is left to the post-load
        // check in loadQuestionForIndex.
        val preloadConditionA = targetIdx == lastLoadedIdx
        val preloadConditionB = lastLoadedIdx >= 0
        val preloadConditionC = !stateBefore.isLoadingNext
        val preloadConditionD = !stateBefore.noMoreQuestionsForFilter
        logScroll.info { "Preload Check: targetIdx($targetIdx) == lastLoadedIdx($lastLoadedIdx) -> $preloadConditionA" }
        logScroll.info { "Preload Check: lastLoadedIdx($lastLoadedIdx) >= 0 -> $preloadConditionB" }
        logScroll.info { "Preload Check: !isLoadingNext(${stateBefore.isLoadingNext}) -> $preloadConditionC" }
        logScroll.info { "Preload Check: !noMore(${stateBefore.noMoreQuestionsForFilter}) -> $preloadConditionD" }

        val shouldPreload = preloadConditionA && preloadConditionB && preloadConditionC && preloadConditionD
        if (shouldPreload) {
            val indexToPreload = targetIdx + 1
            logScroll.info { "*** PRELOAD TRIGGERED for index $indexToPreload ***" }
            loadQuestionForIndex(indexToPreload)
        } else {
            logScroll.info { "Preload condition not met." }
        }
    }

    // --- Answer Handling Logic ---

    /** Toggles the selection of an option on the given page. */
    fun selectAnswer(pageIndex: Int, selectedChoiceIndex: Int) {
        // The bounds check, the isChecked test and the write all happen inside one update, so they
        // all see the same state.
        _uiState.update { currentState ->
            if (pageIndex < 0 || pageIndex >= currentState.displayedQuestionPairs.size) {
                log.warn { "selectAnswer called with invalid pageIndex: $pageIndex" }
                return@update currentState
            }

            val pair = currentState.displayedQuestionPairs[pageIndex]
            val displayState = pair.second

            // Once a page is checked, its selection can no longer change.
            if (displayState.isChecked) return@update currentState

            val currentSelection = displayState.selectedAnswerIndices
            // Toggles membership in the selected set. Example: from {0, 2}, choice 2 gives {0} and
            // choice 1 gives {0, 1, 2}.
            val newSelection = if (currentSelection.contains(selectedChoiceIndex)) {
                currentSelection - selectedChoiceIndex
            } else {
                 currentSelection + selectedChoiceIndex
            }

            val updatedState = displayState.copy(selectedAnswerIndices = newSelection)

            val newPairs = currentState.displayedQuestionPairs.toMutableList()
            newPairs[pageIndex] = pair.copy(second = updatedState)

            currentState.copy(displayedQuestionPairs = newPairs)
        }
    }

    /** Checks the selected answer on the given page and submits the progress. */
    fun checkAnswer(pageIndex: Int) {
        // Validation and grading both use this snapshot, read outside any update.
        val currentState = _uiState.value
        if (pageIndex < 0 || pageIndex >= currentState.displayedQuestionPairs.size) {
            log.error { "checkAnswer called with invalid pageIndex: $pageIndex" }
            return
        }
        val pair = currentState.displayedQuestionPairs[pageIndex]
        val questionId = pair.first.id
        val displayState = pair.second

        if (displayState.isChecked) return

        // An answer counts as correct only when the selected set exactly equals the set of correct
        // indices in shuffled order. Example: with correct choices at 1 and 3, {3, 1} is correct,
        // while {1} and {0, 1, 3} are not.
        val correctIndices = displayState.shuffledChoices.indices
            .filter { displayState.shuffledChoices[it].isCorrect }.toSet()
        val isCorrect = displayState.selectedAnswerIndices == correctIndices

        log.info { "Checking answer for Q=$questionId at pageIndex=$pageIndex. Correct=$isCorrect." }

        // The page is marked checked before the submission starts, so a repeated call returns
        // early at the isChecked test even while the submission is running.
        val updatedDisplayState = displayState.copy(isChecked = true, isCorrect = isCorrect)
        // Writes the graded pair into the current list by index and sets isSubmitting.
        _uiState.update { current ->
            val newPairs = current.displayedQuestionPairs.toMutableList()
            newPairs[pageIndex] = pair.copy(second = updatedDisplayState)
            current.copy(isSubmitting = true, displayedQuestionPairs = newPairs)
        }

        viewModelScope.launch {
            val currentUserId = supabaseClient.auth.currentUserOrNull()?.id
            // Without a signed-in user nothing is submitted. The page stays marked as checked, and
            // only the isSubmitting flag is cleared.
            if (currentUserId == null) {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = "User not logged in.") }
                snackbarManager.sendMessage("User not logged in.")
                return@launch
            }
            // The state recorded when the question was fetched. It is null if the use case
            // returned null or if applyFilter has cleared the map since then.
            val initialRepState = initialRepetitionStates[questionId]
            log.info { "Submitting answer via UseCase. Correct=$isCorrect, initialRepState exists=${initialRepState != null}" }
            val result = submitAnswerUseCase.execute(
                userId = currentUserId,
                questionId = questionId,
                isCorrect = isCorrect,
                currentState = initialRepState
             )
            // A failure keeps the page checked and is reported through both errorMessage and a
            // snackbar.
            result.onFailure { e ->
                log.error(e) { "Failed to save progress for Q=$questionId" }
                 _uiState.update { it.copy(errorMessage = "Failed to save progress: ${e.message}") }
                snackbarManager.sendMessage("Error saving progress.")
            }
            result.onSuccess {
                log.info { "Progress saved successfully for Q=$questionId." }
            }
            // isSubmitting is cleared after both success and failure. It only marks that a
            // submission is in progress.
            _uiState.update { it.copy(isSubmitting = false) }
        }
    }

    // --- Filter Dialog Logic ---

    /** Opens the filter dialog. */
    fun openFilterDialog() {
        // Copies the applied filter's topics and collections into the temporary selections, so
        // edits left in a previously dismissed dialog are discarded.
        val currentFilter = _uiState.value.filter
        _uiState.update {
            it.copy(
                showFilterDialog = true,
                tempSelectedTopics = currentFilter.topics,
                tempSelectedCollections = currentFilter.collections
            )
        }
    }

    /** Closes the filter dialog without applying. */
    fun dismissFilterDialog() {
        // The temporary selections stay in the state but are overwritten the next time
        // openFilterDialog runs.
        _uiState.update { it.copy(showFilterDialog = false) }
    }

    /** Toggles a topic selection within the dialog. */
    fun toggleTopicInDialog(topic: String) {
        _uiState.update { state ->
            val currentTopics = state.tempSelectedTopics
            // Example: with {a, b} selected, toggling b gives {a} and toggling c gives {a, b, c}.
            val newTopics = if (topic in currentTopics) currentTopics - topic else currentTopics + topic
            state.copy(tempSelectedTopics = newTopics)
        }
    }

    /** Toggles all topics belonging to a subject within the dialog. */
    fun toggleSubjectInDialog(subjectName: String) {
        // Looks the subject up by name. An unknown name, or a subject with no topics, returns
        // without any change.
        val subjectUUID = _uiState.value.availableSubjects.find { it.name == subjectName }?.id
        if (subjectUUID == null) return
        val topicsInSubject = availableTopicsByUUID[subjectUUID] ?: emptyList()
        if (topicsInSubject.isEmpty()) return

        _uiState.update { state ->
            val currentTopics = state.tempSelectedTopics
            // If every topic of the subject is already selected, they are all removed; otherwise
            // the missing ones are added. Example: for topics [a, b], {a} becomes {a, b}, and {a,
            // b} becomes {}.
            val areAllSelected = topicsInSubject.all { it in currentTopics }
            val newTopics = if (areAllSelected) {
                currentTopics - topicsInSubject.toSet()
            } else {
                currentTopics + topicsInSubject
            }
            state.copy(tempSelectedTopics = newTopics)
        }
    }

    /** Toggles a collection selection within the dialog. */
    fun toggleCollectionInDialog(collection: String) {
        _uiState.update { state ->
            val currentCollections = state.tempSelectedCollections
            val newCollections = if (collection in currentCollections) currentCollections - collection else currentCollections + collection
            state.copy(tempSelectedCollections = newCollections)
        }
    }

    /** Toggles the selection of all collections within the dialog. */
    fun toggleAllCollectionsInDialog() {
        _uiState.update { state ->
            val allCollections = state.availableCollections.toSet()
            val currentCollections = state.tempSelectedCollections
            // Only the sizes are compared: when the selected count equals the available count, the
            // selection is cleared; otherwise every available collection is selected.
            val newCollections = if (currentCollections.size == allCollections.size) emptySet() else allCollections
            state.copy(tempSelectedCollections = newCollections)
        }
    }

    /** Applies the selected filters and reloads questions. */
    fun applyFilter() {
        val selectedTopics = _uiState.value.tempSelectedTopics
        // Topics missing from the map are skipped, so the filter can hold topics whose subject id
        // is not included.
        val distinctSubjectIds = selectedTopics.mapNotNull { topicToSubjectUUIDMap[it] }.toSet() // Get UUIDs from map
        val selectedCollections = _uiState.value.tempSelectedCollections
        // Selecting every collection, or none, passes an empty set. Example: with 4 available, 2
        // selected passes those 2, while 0 or 4 selected passes an empty set.
        val collsToPass = if (selectedCollections.size >= _uiState.value.availableCollections.size || selectedCollections.isEmpty()) {
            emptySet()
        } else {
            selectedCollections
        }
        val newFilter = QuestionFilter(distinctSubjectIds, selectedTopics, collsToPass)
        log.info { "Applying new filter: $newFilter" }

        // The question list is replaced below, so the repetition states recorded for it are
        // dropped at the same time.
        initialRepetitionStates.clear()
        val currentSubjects = _uiState.value.availableSubjects
        val currentTopicsMapByName = _uiState.value.availableTopics
        val currentTopicsMapByUUID = _uiState.value.availableTopicsByUUID
        val currentAvailableColls = _uiState.value.availableCollections

        // Replaces the whole state. Only the filter options, the new filter and isLoadingInitial
        // are carried over or set; every other field takes PracticeUiState's defaults. The new
        // filter object also makes any load still in flight drop its result.
        _uiState.value = PracticeUiState(
            isLoadingInitial = true,
            filter = newFilter,
            availableSubjects = currentSubjects,
            availableTopics = currentTopicsMapByName,
            availableTopicsByUUID = currentTopicsMapByUUID,
            availableCollections = currentAvailableColls
        )
        // Runs after the reset, so its guards check the new state rather than the old list.
        loadQuestionForIndex(0)
    }

    // --- Remove error message after it's shown ---
    fun clearErrorMessage() {
         // Clears only the message. Any flags set together with it stay as they are.
         _uiState.update { it.copy(errorMessage = null) }
    }
}
