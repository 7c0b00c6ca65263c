/*
 * Renders the profile tab: a tappable circular avatar, the user's name, the email, a seven-day
 * activity graph, and Delete and Logout buttons. Data and actions come from a ProfileViewModel
 * obtained through Koin, while the heading prefers the name in LocalUserProfile. Tapping the
 * avatar sets a local flag that shows AvatarSelector, whose selection is passed to
 * viewModel.updateAvatar.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import coil3.compose.AsyncImage
import org.koin.compose.viewmodel.koinViewModel
import unnamed.SevenDayActivityGraphPreview
import xyz.velvito.Padding
import xyz.velvito.screen.AvatarSelector
import xyz.velvito.ui.LocalUserProfile
import xyz.velvito.viewmodel.ProfileViewModel

@Composable
fun ProfileTabContent() {
    val viewModel = koinViewModel<ProfileViewModel>()
    val navigator = LocalNavigator.current
    val scope = rememberCoroutineScope()

    val email = viewModel.userEmail.value
    val isLoggedIn = viewModel.isLoggedIn.value
    // remember keeps the flag across recompositions, and mutableStateOf makes a write recompose
    // this function, so the click handler's assignment is what brings up the dialog.
    val showAvatarDialog = remember { mutableStateOf(false) }
    val currentUser = LocalUserProfile.current

    // The selector is emitted only while the flag is true, and in this code only onDismissRequest
    // sets it back to false; choosing an avatar does not clear it here.
    if(showAvatarDialog.value)
        AvatarSelector(
            onDismissRequest = { showAvatarDialog.value = false },
            onAvatarSelected = { viewModel.updateAvatar(it)}
        )

    Column(
        modifier = Modifier.padding(Padding.medium).fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(Padding.extraLarge))

        // clip comes before background, so the gray fill and the child image are both cut to an 80
        // dp circle.
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(Color.Gray)
                .clickable {
                    showAvatarDialog.value = true
                },
            contentAlignment = Alignment.Center
        ) {
            // The image fills the circle; wherever nothing is drawn, the gray background shows
            // through.
            AsyncImage(
                model = viewModel.userAvatar.value,
                contentDescription = "User Avatar",
                modifier = Modifier.fillMaxSize()
            )
        }

        Spacer(Modifier.height(Padding.medium))

        // The name is used when a profile with a non-null name is present; otherwise the email is
        // shown, e.g. a null currentUser yields the email as the heading.
        Text(
            text = currentUser?.name ?: email,
            fontSize = 26.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(Padding.medium))

        // User email
        OutlinedTextField(
            value = email,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") }
        )

        Spacer(Modifier.height(Padding.extraLarge))

        // Seven-day activity graph
        SevenDayActivityGraphPreview()

        Spacer(Modifier.height(Padding.extraLarge))

        // Both buttons use weight(1f), so they split the width left after the spacer equally.
        Row(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(
                onClick = viewModel::deleteAccount,
                modifier = Modifier.weight(1f)
            ) {
                Text("Delete")
            }
            Spacer(Modifier.width(Padding.medium))
            Button(
                onClick = viewModel::signOut,
                modifier = Modifier.weight(1f)
            ) {
                Text("Logout")
            }
        }
    }
}
