/*
 * Fills the open menu with one item per entry of tiers, in that list's order. Clicking an item
 * writes it into the shared selected state and closes the menu in the same step.
 */
package xyz.velvito.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import xyz.velvito.model.CourseTier
import xyz.velvito.model.tiers

@Composable
fun ColumnScope.TierDropdownMenuContent(
    selectedTier: MutableState<CourseTier>,
    tierDropdownExpanded: MutableState<Boolean>,
) {
    tiers.forEach { tier ->
        DropdownMenuItem(
            text = { TierItemText(tier) },
            onClick = {
                selectedTier.value = tier
                tierDropdownExpanded.value = false
            },
        )
    }
}
