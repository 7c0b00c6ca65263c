/*
 * Exposes the home screen as a Voyager tab: Content draws HomeTabContent, and options gives the
 * tab navigator its title, index and icon.
 */
package xyz.velvito.screen.tab

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import velvito.composeapp.generated.resources.Res
import velvito.composeapp.generated.resources.home
import org.jetbrains.compose.resources.painterResource

object HomeTab : Tab {
    @Composable
    override fun Content() {
        HomeTabContent()
    }

    override val options: TabOptions
        @Composable
        get() {
            // painterResource is composable, so it is called here and not inside the remember
            // block.
            val icon = painterResource(Res.drawable.home)
            // With no keys, remember builds TabOptions once, capturing this icon, and returns that
            // instance on each recomposition.
            return remember {
                TabOptions(
                    index = 0u,
                    title = "Home",
                    icon = icon
                )
            }
        }
}
