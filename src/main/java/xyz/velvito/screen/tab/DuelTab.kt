/*
 * Declares the duel screen as a Voyager tab. Its content is DuelTabContent, and its options give
 * it the title Duel, a filled swords icon and index 1.
 */
package xyz.velvito.screen.tab

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.tab.Tab
import cafe.adriel.voyager.navigator.tab.TabOptions
import velvito.composeapp.generated.resources.Res
import velvito.composeapp.generated.resources.swords_filled
import org.jetbrains.compose.resources.painterResource

object DuelTab : Tab {
    @Composable
    override fun Content() {
        DuelTabContent()
    }

    override val options: TabOptions
        @Composable
        get() {
            val title = "Duel"
            val icon = painterResource(Res.drawable.swords_filled)

            // With no keys, remember builds the TabOptions on first composition and reuses that
            // same object on every recomposition.
            return remember {
                TabOptions(
                    index = 1u,
                    title = title,
                    icon = icon
                )
            }
        }
}
