/*
 * Defines the admin tab for a Voyager tab navigator. It renders AdminTabContent and supplies its
 * index, title and icon.
 */
package xyz.velvito.screen.tab

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import velvito.composeapp.generated.resources.Res
import velvito.composeapp.generated.resources.admin
import org.jetbrains.compose.resources.painterResource

object AdminTab : Tab {
    @Composable
    override fun Content() {
        AdminTabContent()
    }

    override val options: TabOptions
        @Composable
        get() {
            val icon = painterResource(Res.drawable.admin)
            // Because remember has no keys, the options are built once and later icon values are
            // not picked up.
            return remember {
                TabOptions(
                    0u,
                    "Admin",
                    icon,
                )
            }
        }
}
