/*
 * Draws the four-tab bottom navigation bar and moves between tabs. MainBottomBar observes the
 * NavController back stack as state, so it recomposes after every navigation and passes the
 * current route to each TabItem. Each TabItem marks itself selected only when that route exactly
 * matches its own. A tap navigates to the tab's route after popping back to the graph's start
 * destination, which saves the popped tabs' state and restores the target tab's state.
 */
package care.ily.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Elderly
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState

/**
 * Нижняя панель табов основного экрана.
 */
@Composable
fun MainBottomBar(nav: NavController) {
    val backStackEntry by nav.currentBackStackEntryAsState()
    // Null until the back stack has an entry, and then no tab is selected.
    val currentRoute = backStackEntry?.destination?.route

    NavigationBar {
        TabItem(currentRoute, Routes.HOME, "Главная", Icons.Outlined.Home, nav)
        TabItem(currentRoute, Routes.GUARDIAN, "Я опекун", Icons.Outlined.FamilyRestroom, nav)
        TabItem(currentRoute, Routes.DEPENDENT, "За мной", Icons.Outlined.Elderly, nav)
        TabItem(currentRoute, Routes.MORE, "Ещё", Icons.Outlined.Menu, nav)
    }
}

// onClick захвачен стабильно - не плодит лямбду на каждый через recomposition.
@Composable
private fun RowScope.TabItem(
    currentRoute: String?,
    route: String,
    label: String,
    icon: ImageVector,
    nav: NavController,
) {
    val selected = currentRoute == route
    // Keyed on nav and route, so the same lambda instance survives recomposition until either of
    // them changes.
    val onClick = remember(nav, route) {
        { nav.navigate(route) {
            // Верни на стартовый экран графа, не складывай один таб на другой.
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            // Re-tapping the current tab does not push a second copy of it.
            launchSingleTop = true
            restoreState = true
        } }
    }
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = label) },
        label = { Text(label) },
    )
}
