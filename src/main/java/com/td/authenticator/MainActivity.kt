package com.td.authenticator

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.td.authenticator.data.preferences.UserPreferences
import com.td.authenticator.security.BiometricAuth
import com.td.authenticator.security.UnlockStateHolder
import com.td.authenticator.ui.navigation.AppNavigation
import com.td.authenticator.ui.navigation.Screen
import com.td.authenticator.ui.screens.pin.PinUnlockScreen
import com.td.authenticator.ui.theme.TdAuthenticatorTheme
import com.td.authenticator.util.ClipboardGuard
import com.td.authenticator.util.Constants
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@AndroidEntryPoint(FragmentActivity::class)
class MainActivity : Hilt_MainActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val AUTO_LOCK_GRACE_PERIOD_MS = Constants.AUTO_LOCK_GRACE_MS
    }

    @Inject lateinit var biometricAuth: BiometricAuth
    @Inject lateinit var userPreferences: UserPreferences
    @Inject lateinit var unlockStateHolder: UnlockStateHolder

    /**
     * True from requestUnlock() until one of the show or unlock methods runs.
     */
    private var isRequestingUnlock = false
    /**
     * Elapsed-realtime stamp of the last onStop, or 0 if there is none since the last onStart.
     */
    private var backgroundedAtElapsed: Long = 0L

    // The lock state is kept in the injected UnlockStateHolder rather than in this Activity.
    private fun isUnlocked(): Boolean = unlockStateHolder.isUnlocked()
    private fun setUnlocked(value: Boolean) {
        unlockStateHolder.setUnlocked(value)
    }

    // Set when an unlock request should be made on the next onResume.
    private var pendingUnlockRequest = false

    // otpauth:// link waiting to be opened by the main UI: set at unlock and, while unlocked, by
    // onNewIntent.
    private var pendingDeepLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // ClipboardGuard.onAppForeground is called on create, on each resume and whenever the
        // window gains focus.
        ClipboardGuard.onAppForeground(this)

        // Auto-lock when the app returns to the foreground after an unlocked
        // session has been backgrounded for at least AUTO_LOCK_GRACE_PERIOD_MS.
        registerAutoLockObserver()

        if (isUnlocked()) {
            // Already unlocked (activity recreation during an existing session,
            // e.g. rotation) — render the main UI directly, no re-prompt.
            unlockApp()
        } else {
            // Show a minimal locked placeholder until auth succeeds.
            showLockedScreen()
            // The request is left to onResume rather than made here in onCreate.
            pendingUnlockRequest = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Make the pending unlock request, if there is one.
        ClipboardGuard.onAppForeground(this)
        if (pendingUnlockRequest) {
            pendingUnlockRequest = false
            requestUnlock()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ClipboardGuard.onAppForeground(this)
        }
    }

    private fun registerAutoLockObserver() {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                backgroundedAtElapsed = SystemClock.elapsedRealtime()
            }

            override fun onStart(owner: LifecycleOwner) {
                if (isUnlocked() && shouldLockOnForeground()) {
                    Log.i(TAG, "Auto-locking: backgrounded longer than ${AUTO_LOCK_GRACE_PERIOD_MS}ms")
                    lockApp()
                }
                // Cleared after every check so a later onStart without a new onStop cannot reuse
                // an old timestamp.
                backgroundedAtElapsed = 0L
            }
        })
    }

    private fun shouldLockOnForeground(): Boolean {
        val elapsed = backgroundedAtElapsed
        // Zero means no onStop was recorded since the last onStart, so a first start never locks.
        if (elapsed <= 0L) return false
        // Uses elapsedRealtime because it keeps counting through deep sleep and ignores wall-clock
        // changes. Example: stopped at 100_000, started at 135_000, so 35_000 >= 30_000 and the
        // app locks; started at 120_000 gives 20_000 and it stays unlocked.
        return SystemClock.elapsedRealtime() - elapsed >= AUTO_LOCK_GRACE_PERIOD_MS
    }

    private fun lockApp() {
        Log.i(TAG, "lockApp(): clearing unlock state -> LOCKED")
        setUnlocked(false)
        isRequestingUnlock = false
        // The observer's onStart runs before onResume, so onResume picks this flag up and makes
        // the unlock request for this same foreground.
        pendingUnlockRequest = true
        showLockedScreen()
    }

    // The logic:
    // - If the user enabled biometricEnabled AND the hardware truly supports it, we try biometric first.
    //   On failure/cancel/no-hardware, we fall back to PIN — but only if a PIN has actually been set.
    // - If a lock is enabled but neither usable biometric nor a PIN is available, the app stays
    //   LOCKED with a message. We do NOT silently bypass the gate with no auth method configured.
    // - If neither biometric nor app lock is enabled, there is nothing to authenticate against —
    //   we unlock immediately.
    private fun requestUnlock() {
        // Keeps a second prompt from starting while one is in progress. Every screen change resets
        // the flag, which lets the retry buttons call back in.
        if (isUnlocked() || isRequestingUnlock) {
            return
        }
        isRequestingUnlock = true
        lifecycleScope.launch {
            // first() reads each preference once. A change made while the prompt is showing does
            // not affect this attempt.
            val biometricOn = userPreferences.biometricEnabled.first()
            val appLockOn = userPreferences.appLockEnabled.first()
            val pinHash = userPreferences.pinHash.first()
            // A null or empty hash both count as no PIN. hasPin is captured here, so the callbacks
            // below use this value, not a fresh read.
            val hasPin = !pinHash.isNullOrEmpty()

            // A stored PIN is ignored while app lock is off and biometric is off.
            if (!biometricOn && !appLockOn) {
                // No lock method chosen by the user at all — allow unlock.
                Log.i(TAG, "requestUnlock(): no lock enabled (biometric=$biometricOn appLock=$appLockOn) -> UNLOCKED")
                unlockApp()
                return@launch
            }

            // With biometric switched on but unavailable, the flow goes to the PIN/locked branch
            // below instead of prompting.
            val biometricReady = biometricOn && biometricAuth.isBiometricAvailable()

            if (biometricReady) {
                Log.i(TAG, "requestUnlock(): starting BIOMETRIC flow (hasPin=$hasPin)")
                biometricAuth.authenticate(
                    activity = this@MainActivity,
                    title = "解锁 TD身份验证器",
                    subtitle = "使用指纹或面部识别解锁",
                    onSuccess = { unlockApp() },
                    onPinFallback = {
                        if (hasPin) {
                            // User explicitly canceled biometric — offer PIN.
                            showPinUnlockScreen()
                        } else {
                            // No PIN configured and biometric canceled -> stay locked.
                            showLockedScreen(
                                message = "验证已取消，应用保持锁定",
                                retry = { requestUnlock() }
                            )
                        }
                    },
                    onHardFailure = {
                        // Unrecoverable biometric error — fall back to PIN if one exists,
                        // otherwise stay locked with a retry affordance.
                        if (hasPin) {
                            showPinUnlockScreen()
                        } else {
                            showLockedScreen(
                                message = "生物识别不可用，请在系统设置中录入后重试",
                                retry = { requestUnlock() }
                            )
                        }
                    }
                )
            } else {
                // Hardware unavailable (or turned off at the OS level since configuring).
                // Fall back to PIN if one was actually set; otherwise we do have a lock
                // method chosen, but nothing to authenticate with right now — stay locked.
                if (hasPin) {
                    Log.i(TAG, "requestUnlock(): biometric unavailable, falling back to PIN")
                    showPinUnlockScreen()
                } else {
                    Log.w(TAG, "requestUnlock(): lock enabled but NO usable auth method -> stays LOCKED")
                    showLockedScreen(
                        message = "暂无可用验证方式，请先在系统中录入生物识别",
                        retry = { requestUnlock() }
                    )
                }
            }
        }
    }

    private fun showLockedScreen(message: String? = null, retry: (() -> Unit)? = null) {
        // Reset so the retry button's requestUnlock() is not rejected by the in-progress guard.
        isRequestingUnlock = false
        // setContent replaces the whole UI tree, so the previous screen is dropped.
        setContent {
            TdAuthenticatorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                        Text(
                            "应用已锁定",
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(top = 16.dp)
                        )
                        if (message != null) {
                            Text(
                                message,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(start = 32.dp, top = 8.dp, end = 32.dp)
                            )
                        }
                        if (retry != null) {
                            Button(
                                onClick = { retry() },
                                modifier = Modifier.padding(top = 24.dp)
                            ) {
                                Text("重试")
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showPinUnlockScreen() {
        // Reset because control now belongs to the PIN screen. A later requestUnlock() must not be
        // blocked.
        isRequestingUnlock = false
        setContent {
            TdAuthenticatorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    PinUnlockScreen(
                        onPinVerified = {
                            unlockApp()
                        }
                    )
                }
            }
        }
    }

    private fun unlockApp() {
        Log.i(TAG, "unlockApp(): -> UNLOCKED, rendering main UI")
        isRequestingUnlock = false
        // Cleared so an onResume after unlocking does not prompt again.
        pendingUnlockRequest = false
        // Set before the main UI is composed so a recreation during the session takes the
        // already-unlocked path in onCreate.
        setUnlocked(true)
        // Extract any otpauth:// link from the Intent URI; it is navigated to once the NavHost
        // has been composed.
        extractDeepLink(intent)?.let { pendingDeepLink = it }
        setContent {
            TdAuthenticatorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val navController = rememberNavController()
                    // Setting the value to null re-runs the effect with a null key, and let skips
                    // it, so each link is navigated to once.
                    LaunchedEffect(pendingDeepLink) {
                        pendingDeepLink?.let { uri ->
                            navController.navigate(
                                Screen.AddAccount.buildRouteWithUri(uri)
                            ) {
                                // Don't stack a duplicate AddAccount screen on top.
                                launchSingleTop = true
                            }
                            // Consumed after navigating so the same link is not opened again.
                            pendingDeepLink = null
                        }
                    }
                    AppNavigation(navController = navController)
                }
            }
        }
    }

    // Replaces the stored intent (read by extractDeepLink) when a new one is delivered.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent() would still return the launch intent.
        setIntent(intent)
        // While unlocked the main UI is already composed, so its link is handed on now; while
        // locked, unlockApp() reads it from the intent.
        if (isUnlocked()) extractDeepLink(intent)?.let { pendingDeepLink = it }
    }

    // Pulls an otpauth:// URI out of this Activity's Intent data if one is present.
    // Clears the data URI after extraction so it isn't handled again later.
    private fun extractDeepLink(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        if (uri.scheme != "otpauth") return null
        // Data is cleared only for otpauth URIs, and other data URIs are left on the intent.
        // Clearing means a later unlockApp(), after an auto-lock, does not open the same link
        // again.
        intent.data = null
        return uri.toString()
    }
}
