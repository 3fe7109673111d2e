package com.td.authenticator.ui.screens.scanner

import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

// Restores the status bar appearance that was active before the scanner was shown.
class WindowAppearanceRestorer(
    private val window: Window?,
    private val view: View,
    private val originalLightStatusBars: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Without a window there is no status bar to restore, so this does nothing.
        if (window != null) {
            // Writes the saved flag back rather than toggling it.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = originalLightStatusBars
        }
    }
}
