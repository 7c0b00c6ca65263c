/*
 * Fills a button's row with either a small progress spinner or the "Complete Profile" label,
 * chosen by the view model's loading flag.
 */
package xyz.velvito.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.velvito.viewmodel.CompleteProfileViewModel

internal class ProfileButtonContent(val viewModel: CompleteProfileViewModel) {
    @Composable
    fun Content(scope: RowScope) {
        return if (viewModel.isLoading.value)
            // A fixed 16 dp spinner replaces the label while loading.
            CircularProgressIndicator(Modifier.size(16.dp))
        else
            Text("Complete Profile")
    }
}
