/*
 * Builds the home tab's body as a lambda to run inside a Box, reading the home UI state each time
 * it recomposes. When there are lessons, it shows them in a scrolling list that uses the caller's
 * list state. When there are no lessons and no refresh is running, it centers an empty-state icon
 * and label. During a refresh with no lessons, the column stays blank.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.velvito.Padding
import xyz.velvito.model.HomeUiState

/**
 * Returns a composable lambda instead of drawing directly, so a caller can pass it as Box content;
 * the list state comes from the caller, who owns the scroll position.
 */
internal fun HomeTabBoxContent(
    listState: LazyListState,
    uiState: State<HomeUiState>,
): @Composable (BoxScope.() -> Unit) =
    {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = Padding.medium),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (uiState.value.lessons.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // The index is ignored; every row gets the full subjects list, and animateItem
                    // animates rows as they are added, removed or moved.
                    itemsIndexed(uiState.value.lessons) { _, lesson ->
                        LessonItem(
                            lesson = lesson,
                            subjects = uiState.value.subjects,
                            modifier = Modifier.animateItem(),
                        )
                    }
                }
            } else if (!uiState.value.isRefreshing) {
                // Equal-weight spacers above and below share the leftover height, so the icon and
                // text sit centered vertically even though the column uses Arrangement.Top.
                Spacer(modifier = Modifier.weight(1F))
                Icon(
                    Icons.AutoMirrored.Filled.List,
                    contentDescription = "Nothing to show",
                    modifier = Modifier.size(48.dp),
                )
                Text("Nothing to show")
                Spacer(modifier = Modifier.weight(1F))
            }
        }
    }
