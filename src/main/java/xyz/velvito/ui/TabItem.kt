/*
 * Draws one Voyager tab as a navigation bar entry, marked selected while it is the navigator's
 * current tab; tapping it makes it current.
 */
package xyz.velvito.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.tab.LocalTabNavigator
import cafe.adriel.voyager.navigator.tab.Tab

@Composable
fun RowScope.TabItem(tab: Tab) {
    val tabNavigator = LocalTabNavigator.current
    val isCurrent = tabNavigator.current == tab

    NavigationBarItem(
        selected = isCurrent,
        onClick = { tabNavigator.current = tab },
        icon = {
            tab.options.icon?.let { icon ->
                Icon(icon, contentDescription = tab.options.title)
            }
        },
        label = { Text(tab.options.title) },
        )
}
