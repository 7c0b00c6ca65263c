/*
 * Draws the duel tab as a Scaffold whose Column is inset by the padding the Scaffold reports for
 * its bars, so content placed there stays clear of them.
 */
package xyz.velvito.screen.tab

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.tab.LocalTabNavigator

@Composable
fun DuelTabContent() {
    val navigator = LocalTabNavigator.current

    Scaffold(
        topBar = {
        },
        content = { innerPadding ->
            Column(
                modifier = Modifier
                    .padding(innerPadding)


            ) {


            }
        },
    )
}
