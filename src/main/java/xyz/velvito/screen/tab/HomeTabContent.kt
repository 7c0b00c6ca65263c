/*
 * Shows the lectures tab. It gets a HomeViewModel from Koin, collects its UI state and, whenever
 * the lesson list changes, jumps the shared list state to the first lesson dated now or later. A
 * Scaffold wraps HomeTabBoxContent in a pull-to-refresh box that calls refreshHomeData and reads
 * isRefreshing from the same state. LessonItem draws one lesson as a card that is highlighted when
 * isLectureWithinThreeHours holds. The card shows the title, formatted date, subjects, an optional
 * description and an optional button that opens the lesson link.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.koin.compose.viewmodel.koinViewModel
import xyz.velvito.Padding
import xyz.velvito.formatLectureDateTime
import xyz.velvito.isLectureWithinThreeHours
import xyz.velvito.model.GroupLesson
import xyz.velvito.model.Subject
import xyz.velvito.viewmodel.HomeViewModel

@Composable
fun HomeTabContent() {
    val viewModel = koinViewModel<HomeViewModel>()
    val uiState by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()

    // Scroll to upcoming lesson
    LaunchedEffect(uiState.lessons) {
        // The effect is keyed on the lesson list, so it restarts, cancelling any earlier run,
        // whenever a list unequal to the previous one arrives; an empty list leaves the scroll
        // position alone.
        if (uiState.lessons.isNotEmpty()) {
            val now = Clock.System.now()

            // indexOfFirst picks the first lesson at or after now, which assumes lessons come in
            // ascending date order; with dates yesterday, tomorrow and next week it returns index
            // 1.
            val upcomingIndex =
                uiState.lessons.indexOfFirst { lesson ->
                    try {
                        // Instant.parse expects an ISO-8601 instant string such as one ending in
                        // Z; a date that fails to parse counts as not upcoming instead of aborting
                        // the effect.
                        val dt = Instant.parse(lesson.lesson_date)
                        dt >= now
                    } catch (e: Exception) {
                        false
                    }
                }

            // An index of -1 means every lesson is past or unparseable, so no scroll happens.
            if (upcomingIndex >= 0) {
                // scrollToItem jumps without animation; the index matches the list only if
                // HomeTabBoxContent shows one item per lesson with no header before them.
                listState.scrollToItem(upcomingIndex)
            }
        }
    }

    Scaffold(
        topBar = {
            DefaultMedTopBar(title = { "Lectures" })
        },
    ) { contentPadding ->
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = { viewModel.refreshHomeData() },
            modifier = Modifier.padding(contentPadding)
        ) {
            // HomeTabBoxContent's result is called with the PullToRefreshBox scope, and
            // rememberUpdatedState gives it a State whose value is always the latest collected
            // uiState.
            HomeTabBoxContent(listState = listState, uiState = rememberUpdatedState(uiState))(this)
        }
    }
}

@Composable
fun LazyItemScope.LessonItem(
    modifier: Modifier = Modifier,
    lesson: GroupLesson,
    subjects: List<Subject>,
    onClick: () -> Unit = {},
) {
    // This is evaluated only when the item recomposes, so the highlight does not switch on by
    // itself as time passes.
    val isNextLecture = isLectureWithinThreeHours(lesson.lesson_date)

    // The next lecture gets 20dp elevation and a 3dp primary-coloured border, while other cards
    // are flat and unbordered.
    Card(
        modifier = modifier
            .padding(bottom = Padding.small)
            .fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isNextLecture) 20.dp else 0.dp
        ),
        border = if (isNextLecture) BorderStroke(
            width = 3.dp,
            color = MaterialTheme.colorScheme.primary
        ) else null
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the title all width left after the date text, so long titles
                // wrap instead of pushing the date off the card.
                Text(
                    text = lesson.title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = formatLectureDateTime(lesson.lesson_date),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Subjects
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // LessonSubjects receives the whole subject list along with the lesson.
                LessonSubjects(
                    subjects = subjects,
                    lesson = lesson
                )
            }

            // Description
            if (!lesson.description.isNullOrEmpty()) {
                // Both spacers sit inside the check, so a lesson without a description adds no
                // extra gap.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = lesson.description,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Link button
            if (!lesson.link.isNullOrEmpty()) {
                // LocalUriHandler is read only for lessons with a link, and openUri passes that
                // link to the platform.
                val uriHandler = LocalUriHandler.current
                FilledTonalButton(
                    onClick = { uriHandler.openUri(lesson.link) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    NoIconText("Join Session")
                }
            }
        }
    }
}
