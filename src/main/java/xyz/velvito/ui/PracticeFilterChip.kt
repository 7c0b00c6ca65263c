/*
 * Draws two horizontally scrolling rows of Material 3 filter chips, one for a subject's topics and
 * one for collections, each under a title and followed by a divider. No selection state is kept
 * here: callers pass the current selected set and receive toggle callbacks, so each chip's checked
 * look is worked out again from that set on every recomposition. Each row can start with an "All"
 * chip whose state comes from the set, then shows one chip per item in sorted order.
 */
package xyz.velvito.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.velvito.Padding

/**
 * The caller owns tempSelectedTopics and must update it from onTopicToggle and onSubjectToggle, or
 * the chips will not change; this function only reads the set.
 */
@Composable
fun FilterChipSection(
    subjectName: String,
    subjectId: String,
    topics: List<String>,
    tempSelectedTopics: Set<String>,
    onTopicToggle: (String) -> Unit,
    onSubjectToggle: (subjectId: String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(text = subjectName, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(Padding.small))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Together with the spacer at the end of the row, this keeps the first and last chips
            // inset from the edges inside the scrolling area.
            Spacer(modifier = Modifier.width(Padding.small))
            // all() is true for an empty list, so without this guard a subject with no topics
            // would show an "All" chip that is already selected.
            if (topics.isNotEmpty()) {
                // The subject counts as selected only when every topic is in the set, e.g. topics
                // [A, B] with {A} gives false, and with {A, B, C} gives true.
                val isSubjectSelected = topics.all { tempSelectedTopics.contains(it) }
                FilterChip(
                    selected = isSubjectSelected,
                    onClick = { onSubjectToggle(subjectName) },
                    label = { Text("All $subjectName") },
                    leadingIcon = {
                        AnimatedVisibility(visible = isSubjectSelected) {
                            Icon(Icons.Default.Check, contentDescription = null)
                        }
                    }
                )
            }

            // The chips are sorted for display only, and each click passes its own topic string,
            // so the order of the caller's list does not matter.
            topics.sorted().forEach { topic ->
                val isTopicSelected = tempSelectedTopics.contains(topic)
                FilterChip(
                    selected = isTopicSelected,
                    onClick = { onTopicToggle(topic) },
                    label = { Text(topic) },
                    leadingIcon = {
                        AnimatedVisibility(visible = tempSelectedTopics.contains(topic)) {
                            Icon(Icons.Default.Check, contentDescription = null)
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.width(Padding.small))
        }
        Spacer(modifier = Modifier.height(Padding.small))
        HorizontalDivider()
    }
}

@Composable
fun CollectionFilterChipSection(
    availableCollections: List<String>,
    tempSelectedCollections: Set<String>,
    onCollectionToggle: (String) -> Unit,
    onAllCollectionsToggle: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(text = "Collections", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(Padding.small))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Spacer(modifier = Modifier.width(Padding.small))
            // This compares only sizes, e.g. 3 available and 3 selected marks "All collections".
            // The isNotEmpty check keeps an empty list with an empty set (0 == 0) from showing as
            // selected.
            val allCollectionsSelected = availableCollections.isNotEmpty() && tempSelectedCollections.size == availableCollections.size
            // Unlike the topic row, this "All" chip is drawn even when there are no collections,
            // and its click takes no argument.
            FilterChip(
                selected = allCollectionsSelected,
                onClick = onAllCollectionsToggle,
                label = { Text("All collections") },
                leadingIcon = {
                    AnimatedVisibility(visible = allCollectionsSelected) {
                        Icon(Icons.Default.Check, contentDescription = null)
                    }
                }
            )

            // As with topics, collections are shown sorted, and each chip's selected state comes
            // only from whether the set contains its name.
            availableCollections.sorted().forEach { collection ->
                val isCollectionSelected = tempSelectedCollections.contains(collection)
                FilterChip(
                    selected = isCollectionSelected,
                    onClick = { onCollectionToggle(collection) },
                    label = { Text(collection) },
                    leadingIcon = {
                        AnimatedVisibility(visible = isCollectionSelected) {
                            Icon(Icons.Default.Check, contentDescription = null)
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.width(Padding.small))
        }
        Spacer(modifier = Modifier.height(Padding.small))
        HorizontalDivider()
    }
}
