/*
 * Builds the app's root screen: a Scaffold that shows the bottom bar only on tab routes, with an
 * update banner stacked above a navigation host. The host maps each route constant to a screen.
 * Home and More receive the shared nav controller itself, while the other screens get callbacks
 * that push or pop it. The start destination is chosen from the pairing token when AppRoot first
 * composes and is not re-read on recomposition.
 */
package care.ily.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import care.ily.app.ui.dependent.DependentRoot
import care.ily.app.ui.guardian.AlertsRoute
import care.ily.app.ui.guardian.GuardianRoot
import care.ily.app.ui.guardian.detail.DeviceDetailScreen
import care.ily.app.ui.home.HomeScreen
import care.ily.app.ui.more.MoreScreen
import care.ily.app.ui.sensors.SensorsScreen
import care.ily.app.update.UpdateBanner
import care.ily.app.util.PendingPairing

@Composable
fun AppRoot() {
    // One controller drives the bottom bar, the NavHost and every navigation callback below, so
    // they all see the same back stack.
    val navController = rememberNavController()
    // A pending pairing token opens the dependent flow first.
    val startDest = remember { if (PendingPairing.token != null) Routes.DEPENDENT else Routes.HOME }

    // Used to decide whether to render the MainBottomBar on the active route.
    val currentBackStack by navController.currentBackStackEntryAsState()
    // This is null until the back stack has an entry, and it changes on each navigation, which
    // recomposes the bottom bar check.
    val currentRoute = currentBackStack?.destination?.route

    // The Scaffold's padding is applied to the Column so that content is not drawn under the
    // bottom bar.
    Scaffold(
        bottomBar = { if (Routes.isTab(currentRoute)) MainBottomBar(navController) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The banner sits above the NavHost in the Column, so it stays visible whichever route
            // is active.
            UpdateBanner()
            NavHost(
                navController = navController,
                startDestination = startDest,
                modifier = Modifier.fillMaxSize(),
            ) {
                composable(Routes.HOME) { HomeScreen(navController) }
                // GuardianRoot navigates only through these two callbacks, and opening a device
                // builds its route with Routes.deviceDetail.
                composable(Routes.GUARDIAN) {
                    GuardianRoot(
                        onOpenAlerts = { navController.navigate(Routes.ALERTS) },
                        onOpenDevice = { navController.navigate(Routes.deviceDetail(it)) },
                    )
                }
                composable(Routes.DEPENDENT) { DependentRoot() }
                composable(Routes.MORE) { MoreScreen(navController) }
                composable(Routes.ALERTS) {
                    // Popping returns to whatever route pushed the alerts screen rather than to a
                    // fixed destination.
                    AlertsRoute(onBack = { navController.popBackStack() })
                }
                composable(Routes.SENSORS) {
                    SensorsScreen(onBack = { navController.popBackStack() })
                }
                composable(
                    route = Routes.DEVICE_DETAIL,
                    arguments = listOf(
                        navArgument("id") { type = NavType.StringType },
                    ),
                ) { entry ->
                    val deviceId = entry.arguments?.getString("id")
                    // When the "id" argument is absent, this destination draws nothing.
                    if (deviceId != null) {
                        DeviceDetailScreen(
                            deviceId = deviceId,
                            onBack = { navController.popBackStack() },
                        )
                    }
                }
            }
        }
    }
}
