/*
 * A suspending shortcut that opens a Material3 drawer through DrawerState.open.
 */
package com.td.authenticator.ui.screens.home

import androidx.compose.material3.DrawerState

internal suspend fun DrawerState.openDrawer() = open()
