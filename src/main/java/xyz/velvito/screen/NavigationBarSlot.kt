/*
 * Builds the bottom navigation bar. Home, Practice and Profile always appear, followed by extra
 * tabs chosen by the profile's role.
 */
package xyz.velvito.screen

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import unnamed.Profile
import xyz.velvito.model.Role
import xyz.velvito.screen.tab.AdminTab
import xyz.velvito.screen.tab.HomeTab
import xyz.velvito.screen.tab.PracticeTab
import xyz.velvito.screen.tab.ProfileTab
import xyz.velvito.screen.tab.TeacherTab
import xyz.velvito.ui.TabItem

@Composable
internal fun NavigationBarSlot(profile: Profile?) {
    NavigationBar(
        containerColor = Color.Transparent,
    ) {
        TabItem(tab = HomeTab)
        TabItem(tab = PracticeTab)
        TabItem(tab = ProfileTab)

        // A null profile, or any role other than TEACHER or ADMIN, adds no tab. For example, ADMIN
        // shows five tabs: Home, Practice, Profile, Teacher and Admin.
        when (profile?.role) {
            Role.TEACHER -> TabItem(tab = TeacherTab)

            Role.ADMIN -> {
                TabItem(tab = TeacherTab)
                TabItem(tab = AdminTab)
            }

            else -> {} // no role-specific tab
        }
    }
}
