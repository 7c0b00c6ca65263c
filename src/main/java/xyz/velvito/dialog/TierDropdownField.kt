/*
 * Builds a tier picker inside an exposed dropdown menu box: a read-only outlined text field shows
 * the current tier, and a menu under it lists the choices. Both parts share the two MutableState
 * holders passed in, so whoever owns them controls the selection and whether the menu is open.
 */
package xyz.velvito.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import xyz.velvito.model.CourseTier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.TierDropdownField(
    selectedTier: MutableState<CourseTier>,
    tierDropdownExpanded: MutableState<Boolean>,
) {
    // The PrimaryNotEditable menu anchor ties the menu's position to this field and treats it as a
    // trigger, not a text input.
    OutlinedTextField(
        value = selectedTier.value.toString(),
        // Read-only field; the tier is changed through the menu below.
        onValueChange = { },
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
            .fillMaxWidth(),
        readOnly = true,
        label = { Text("Tier") },
        trailingIcon = { TierDropdownTrailingIcon(tierDropdownExpanded) },
    )
    // Dismissing by tapping outside or pressing back clears the shared expanded flag.
    ExposedDropdownMenu(
        expanded = tierDropdownExpanded.value,
        onDismissRequest = { tierDropdownExpanded.value = false },
    ) {
        TierDropdownMenuContent(
            selectedTier = selectedTier,
            tierDropdownExpanded = tierDropdownExpanded,
        )
    }
}
