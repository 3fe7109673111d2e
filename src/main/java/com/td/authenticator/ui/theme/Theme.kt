/*
 * Picks the light or dark colour scheme from the theme mode stored in UserPreferences and wraps
 * the app's content in MaterialTheme. Because the composable takes no parameters, it reaches the
 * singleton UserPreferences through a Hilt entry point on the application context. It then
 * collects its themeMode flow.
 */
package com.td.authenticator.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.td.authenticator.data.preferences.UserPreferences
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D47A1)
)

/**
 * Gives the theme the app's one UserPreferences without a parameter.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ThemeEntryPoint {
    fun userPreferences(): UserPreferences
}

/**
 * Follows the stored theme mode: "light", "dark", or the system setting for "system".
 */
@Composable
fun TdAuthenticatorTheme(content: @Composable () -> Unit) {
    val appContext = LocalContext.current.applicationContext
    // The Hilt lookup runs once per application context instead of on every recomposition.
    val userPreferences = remember(appContext) {
        EntryPointAccessors.fromApplication(appContext, ThemeEntryPoint::class.java).userPreferences()
    }
    // Until the flow first emits, the value is "system", so the first frames follow the device
    // setting.
    val themeMode by userPreferences.themeMode.collectAsState(initial = "system")
    // Unknown strings fall to the else branch just as "system" does.
    val dark = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content
    )
}
