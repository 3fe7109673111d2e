package com.td.authenticator

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.td.authenticator.testing.keystore.AndroidKeyStoreStandIn

/**
 * Starts the app as the system does: from the launcher, or with [link] as a VIEW intent's data.
 * The Robolectric side's AndroidKeyStore stand-in is installed first.
 */
fun launchApp(link: String? = null): ActivityScenario<MainActivity> {
    AndroidKeyStoreStandIn.install()
    val intent = if (link == null) {
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(link))
    }.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    return ActivityScenario.launch(intent)
}
