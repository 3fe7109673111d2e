package com.td.authenticator

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * The application: Hilt's singleton component lives here. Hilt's Gradle plugin is not used, so the
 * generated base class is named.
 */
@HiltAndroidApp(Application::class)
class TdAuthenticatorApp : Hilt_TdAuthenticatorApp()
