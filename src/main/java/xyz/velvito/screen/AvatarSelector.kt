/*
 * Shows a dialog with a three-column grid of avatar images, one for each entry in avatarList, and
 * lets the user pick one. Tapping an image passes that entry's string to onAvatarSelected and then
 * calls onDismissRequest. The caller records the choice and hides the dialog in those callbacks.
 * The Cancel button and outside dismissal only call onDismissRequest, so nothing is selected.
 */
package xyz.velvito.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import xyz.velvito.avatarList

@Composable
fun AvatarSelector(
    onDismissRequest: () -> Unit,
    onAvatarSelected: (String) -> Unit
) {
    AlertDialog(
        onDismissRequest = { onDismissRequest() },
        confirmButton = {
            TextButton(
                onClick = onDismissRequest
            ) {
                // The confirm slot holds the only button, and it just closes the dialog.
                Text("Cancel")
            }
        },
        title = { Text("Select Avatar") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                LazyVerticalGrid(
                    columns = GridCells.Fixed(3)
                ) {
                    // One grid cell per avatarList entry, in list order; an empty list shows an
                    // empty grid.
                    avatarList.forEach { url ->
                        item {
                            // Padding comes after clickable in the chain, so the whole 100.dp
                            // cell, including its 8.dp margin, responds to taps.
                            AsyncImage(
                                modifier = Modifier
                                    .size(100.dp)
                                    .clickable {
                                        // Reporting the choice before dismissing lets one tap both
                                        // store the avatar and close the dialog.
                                        onAvatarSelected(url)
                                        onDismissRequest()
                                    }
                                    .padding(8.dp),
                                model = url,
                                contentDescription = "Profile picture"
                            )
                        }
                    }
                }
            }
        }
    )
}
