/*
 * A suspending shortcut that closes a Material3 drawer through DrawerState.close.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.material3.DrawerState

internal suspend fun DrawerState.closeDrawer() = close()
