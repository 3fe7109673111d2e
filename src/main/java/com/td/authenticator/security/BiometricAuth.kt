/*
 * Shows the platform biometric prompt and routes its outcome to one of three callbacks: success,
 * fallback to the PIN, or a hard failure. Availability is checked separately through
 * BiometricManager. Each authenticate call builds a new prompt and callback.
 */
package com.td.authenticator.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Wraps androidx.biometric's BiometricPrompt.
 */
class BiometricAuth @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * True when strong or weak biometrics are enrolled and usable. Any other result, such as no
     * hardware or nothing enrolled, gives false.
     */
    fun isBiometricAvailable(): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG or BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * The user's cancel or the negative button calls onPinFallback; any other error calls
     * onHardFailure. A rejected finger or face leaves the prompt open.
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onPinFallback: () -> Unit,
        onHardFailure: () -> Unit
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Cancellation by the user, by the PIN button or of the operation itself goes to
                // the PIN path. Lockout, hardware and all other errors go to onHardFailure.
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_CANCELED -> onPinFallback()
                    else -> onHardFailure()
                }
            }

            override fun onAuthenticationFailed() {
                // 识别失败时提示框保持打开，用户可以再试
            }
        }
        // A negative button is required when device credentials are not allowed. Here it leads to
        // onPinFallback through ERROR_NEGATIVE_BUTTON.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("使用 PIN 码")
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(promptInfo)
    }
}
