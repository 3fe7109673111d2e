package com.td.authenticator.ui.navigation

import android.net.Uri

/**
 * Navigation routes. Routes with arguments are built with the helpers, never by hand.
 */
sealed class Screen(val route: String) {
    object Home : Screen("home")

    /**
     * The bare route matches the registered "add_account?scannedUri={scannedUri}" pattern with a
     * null argument.
     */
    object AddAccount : Screen("add_account") {
        // The whole link is encoded, so its own '?', '&' and '=' stay inside the one argument.
        fun buildRouteWithUri(uri: String): String = "add_account?scannedUri=" + Uri.encode(uri)
    }

    object Scanner : Screen("scanner")
    object Search : Screen("search")
    object Reorder : Screen("reorder")
    object Settings : Screen("settings")
    object PinSetup : Screen("pin_setup")

    object AccountDetail : Screen("account_detail/{accountId}") {
        fun buildRoute(accountId: String): String = "account_detail/$accountId"
    }

    object AccountSettings : Screen("account_settings/{accountId}") {
        fun buildRoute(accountId: String): String = "account_settings/$accountId"
    }
}
