/*
 * Builds the app's Compose navigation graph and binds each screen's callbacks to moves on the
 * shared NavHostController passed in. Forward actions push a route, most of them built by Screen
 * helpers from an account id or a scanned URI. Back and finish actions pop the stack. The scanner
 * replaces itself when it hands off to add-account, and account settings can unwind straight to
 * home. The graph opens on Home unless the caller passes another start route.
 */
package com.td.authenticator.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.td.authenticator.ui.screens.account_detail.AccountDetailScreen
import com.td.authenticator.ui.screens.account_detail.AccountSettingsScreen
import com.td.authenticator.ui.screens.add_account.AddAccountScreen
import com.td.authenticator.ui.screens.home.HomeScreen
import com.td.authenticator.ui.screens.home.ReorderScreen
import com.td.authenticator.ui.screens.home.SearchScreen
import com.td.authenticator.ui.screens.pin.PinSetupScreen
import com.td.authenticator.ui.screens.scanner.ScannerScreen
import com.td.authenticator.ui.screens.settings.SettingsScreen

@Composable
fun AppNavigation(
    navController: NavHostController,
    startDestination: String = Screen.Home.route
) {
    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // Taps on an account from Home and from Search build the same detail route from the id, so
        // both reach one destination.
        composable(Screen.Home.route) {
            HomeScreen(
                onAddAccount = { navController.navigate(Screen.AddAccount.route) },
                onScan = { navController.navigate(Screen.Scanner.route) },
                onSettings = { navController.navigate(Screen.Settings.route) },
                onSearch = { navController.navigate(Screen.Search.route) },
                onReorder = { navController.navigate(Screen.Reorder.route) },
                onAccountClick = { accountId -> navController.navigate(Screen.AccountDetail.buildRoute(accountId)) }
            )
        }
        // The scanned URI is an optional query argument, so a route without the query part still
        // matches and the screen receives null.
        composable(
            route = "add_account?scannedUri={scannedUri}",
            arguments = listOf(
                navArgument("scannedUri") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) { backStackEntry ->
            val scannedUri = backStackEntry.arguments?.getString("scannedUri")
            // Back and cancel behave the same: each pops one entry and returns to wherever
            // add-account was opened from.
            AddAccountScreen(
                scannedUri = scannedUri,
                onBack = { navController.popBackStack() },
                onCancel = { navController.popBackStack() }
            )
        }
        composable(Screen.Scanner.route) {
            // Leaving the scanner for the add-account screen removes the scanner from the back stack.
            ScannerScreen(
                onNavigateBack = { navController.popBackStack() },
                onManualInput = {
                    navController.navigate(Screen.AddAccount.route) {
                        // For example, Home → Scanner → AddAccount leaves the stack as Home →
                        // AddAccount, so back from add-account returns to Home and not to the
                        // camera.
                        popUpTo(Screen.Scanner.route) { inclusive = true }
                    }
                },
                onQRScanned = { uri ->
                    navController.navigate(Screen.AddAccount.buildRouteWithUri(uri)) {
                        popUpTo(Screen.Scanner.route) { inclusive = true }
                    }
                }
            )
        }
        composable(Screen.Search.route) {
            SearchScreen(
                onBack = { navController.popBackStack() },
                onAccountClick = { accountId -> navController.navigate(Screen.AccountDetail.buildRoute(accountId)) }
            )
        }
        composable(Screen.Reorder.route) {
            ReorderScreen(
                onBack = { navController.popBackStack() }
            )
        }
        composable(Screen.Settings.route) {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onPinSetup = { navController.navigate(Screen.PinSetup.route) }
            )
        }
        // Finishing and backing out both just pop, so the user lands on the screen that opened PIN
        // setup; in this graph, only Settings opens it.
        composable(Screen.PinSetup.route) {
            PinSetupScreen(
                onBack = { navController.popBackStack() },
                onComplete = { navController.popBackStack() }
            )
        }
        // The accountId argument is declared as a string but is not read in this block, and
        // AccountDetailScreen takes no id parameter.
        composable(
            route = Screen.AccountDetail.route,
            arguments = listOf(navArgument("accountId") { type = NavType.StringType })
        ) {
            AccountDetailScreen(
                onBack = { navController.popBackStack() },
                onAccountSettings = { accountId -> navController.navigate(Screen.AccountSettings.buildRoute(accountId)) }
            )
        }
        composable(
            route = Screen.AccountSettings.route,
            arguments = listOf(navArgument("accountId") { type = NavType.StringType })
        ) {
            // onHome pops every entry above Home and keeps Home, so Home → AccountDetail →
            // AccountSettings becomes Home. If Home is not on the stack, the call returns false
            // and nothing is popped.
            AccountSettingsScreen(
                onBack = { navController.popBackStack() },
                onHome = { navController.popBackStack(Screen.Home.route, inclusive = false) }
            )
        }
    }
}
