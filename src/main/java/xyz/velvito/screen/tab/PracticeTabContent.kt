/*
 * Pages through practice questions that the view model loads, exposing one more page than the
 * number of loaded questions. On that extra last page the view model can load the next question or
 * report the end of the filter. Each page change is sent to the view model, and each error message
 * becomes a local snackbar and is then cleared. Answer selection and checking are reported with
 * the page index. The filter dialog shows the subjects, topics and collections from the UI state,
 * and `applyFilter` runs only on Apply.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.Padding
import xyz.velvito.ui.CollectionFilterChipSection
import xyz.velvito.ui.FilterChipSection
import xyz.velvito.ui.QuestionContent
import xyz.velvito.viewmodel.PracticeViewModel

/**
 * A pager of questions, one page past the last loaded one for the next question or the end of the
 * filter; the filter dialog narrows them by topic and collection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PracticeTabContent() {
    val viewModel = koinViewModel<PracticeViewModel>()
    // Every state change recomposes the pager and the dialog from this snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // This snackbar host belongs to this tab alone, so its messages appear only inside this
    // Scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    // Each pair holds a question and its answer state. A page's position in this list is the index
    // passed back to the view model.
    val pairs = uiState.displayedQuestionPairs
    // The page count is `pairs.size + 1`. For example, three loaded questions give four pages, and
    // page 3 is the loading or end page.
    val pagerState = rememberPagerState { pairs.size + 1 }

    LaunchedEffect(pagerState) {
        // `snapshotFlow` emits the starting page and then only actual changes, so the view model
        // hears about page 0 once and about each move after that.
        snapshotFlow { pagerState.currentPage }.collect { viewModel.onPageChanged(it) }
    }

    // Keyed on the message, so the same text shows again only after it has been cleared to null
    // and then set again.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearErrorMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Practice") },
                actions = { TextButton(onClick = viewModel::openFilterDialog) { Text("Filter") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        HorizontalPager(state = pagerState, modifier = Modifier.padding(padding).fillMaxSize()) { page ->
            val pair = pairs.getOrNull(page)
            // A missing pair means the user is on the trailing extra page.
            if (pair != null) {
                QuestionContent(
                    question = pair.first,
                    state = pair.second,
                    onAnswerSelected = { viewModel.selectAnswer(page, it) },
                    onCheck = { viewModel.checkAnswer(page) },
                )
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Order matters here: the end-of-filter text wins even while a load flag is
                    // still set. Text appears only when nothing is loading and the end has not
                    // been reached.
                    when {
                        uiState.noMoreQuestionsForFilter -> Text("No more questions for this filter")
                        uiState.isLoadingInitial || uiState.isLoadingNext -> CircularProgressIndicator()
                        else -> Text("Could not load a question")
                    }
                }
            }
        }
    }

    // The dialog is shown only while the view model's flag is set. Cancel and outside taps both go
    // to `dismissFilterDialog`, and only Apply calls `applyFilter`.
    if (uiState.showFilterDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissFilterDialog,
            confirmButton = { TextButton(onClick = viewModel::applyFilter) { Text("Apply") } },
            dismissButton = { TextButton(onClick = viewModel::dismissFilterDialog) { Text("Cancel") } },
            title = { Text("Filter questions") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Padding.small)
                ) {
                    // Topics are looked up by subject name, not id. A subject with no entry shows
                    // an empty list.
                    uiState.availableSubjects.forEach { subject ->
                        FilterChipSection(
                            subjectName = subject.name,
                            subjectId = subject.id,
                            topics = uiState.availableTopics[subject.name] ?: emptyList(),
                            tempSelectedTopics = uiState.tempSelectedTopics,
                            onTopicToggle = viewModel::toggleTopicInDialog,
                            onSubjectToggle = viewModel::toggleSubjectInDialog,
                        )
                    }
                    // The collection chips come after every subject section in the same scrolling
                    // column.
                    CollectionFilterChipSection(
                        availableCollections = uiState.availableCollections,
                        tempSelectedCollections = uiState.tempSelectedCollections,
                        onCollectionToggle = viewModel::toggleCollectionInDialog,
                        onAllCollectionsToggle = viewModel::toggleAllCollectionsInDialog,
                    )
                }
            }
        )
    }
}
