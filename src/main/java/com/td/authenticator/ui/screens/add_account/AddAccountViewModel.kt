/*
 * Holds the add-account form in a single StateFlow of AddAccountUiState, and each setter writes
 * its field with a copy. Every setter except the display-name one then recomputes a preview code
 * from the current secret, period, digits and algorithm. importFromUri fills all fields at once
 * from a parsed URI, or sets an error message. saveAccount checks the secret and the account name
 * synchronously. It then inserts the account through the repository in viewModelScope, moving the
 * state through isSaving to isSaved or setting errorMessage.
 */
package com.td.authenticator.ui.screens.add_account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.td.authenticator.data.repository.AccountRepository
import com.td.authenticator.domain.model.Account
import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.domain.model.OtpType
import com.td.authenticator.domain.totp.Base32
import com.td.authenticator.domain.totp.OTPUriParser
import com.td.authenticator.domain.totp.TOTPGenerator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AddAccountViewModel @Inject constructor(
    private val repository: AccountRepository
) : ViewModel() {

    /**
     * Only this class writes the state. The UI reads it through the read-only uiState below.
     */
    private val _uiState = MutableStateFlow(AddAccountUiState())
    val uiState: StateFlow<AddAccountUiState> = _uiState.asStateFlow()

    fun updateIssuer(issuer: String) {
        _uiState.update { it.copy(issuer = issuer) }
        updatePreview()
    }

    fun updateAccountName(name: String) {
        _uiState.update { it.copy(accountName = name) }
        updatePreview()
    }

    fun updateDisplayName(name: String) {
        // The display name plays no part in code generation, so the preview is not refreshed here.
        _uiState.update { it.copy(displayName = name) }
    }

    fun updateSecret(secret: String) {
        // Stores the secret uppercased as typed, which matches the uppercase form saveAccount
        // persists.
        _uiState.update { it.copy(secret = secret.uppercase()) }
        updatePreview()
    }

    fun updateAlgorithm(algorithm: Algorithm) {
        _uiState.update { it.copy(algorithm = algorithm) }
        updatePreview()
    }

    fun updateDigits(digits: Int) {
        _uiState.update { it.copy(digits = digits) }
        updatePreview()
    }

    fun updatePeriod(period: Int) {
        _uiState.update { it.copy(period = period) }
        updatePreview()
    }

    fun updateType(type: OtpType) {
        _uiState.update { it.copy(type = type) }
        updatePreview()
    }

    fun importFromUri(uri: String) {
        val account = OTPUriParser.parse(uri)
        if (account != null) {
            _uiState.update {
                it.copy(
                    issuer = account.issuer,
                    accountName = account.accountName,
                    displayName = account.displayName,
                    secret = account.secret,
                    algorithm = account.algorithm,
                    digits = account.digits,
                    period = account.period,
                    type = account.type
                )
            }
            updatePreview()
        } else {
            // If validate returns null, a generic message is used. The form fields stay as they
            // were.
            _uiState.update { it.copy(errorMessage = OTPUriParser.validate(uri) ?: "无效的二维码") }
        }
    }

    /**
     * This runs after each setter's update, so it reads the new value. A blank secret leaves any
     * earlier previewCode in place.
     */
    private fun updatePreview() {
        val state = _uiState.value
        if (state.secret.isNotBlank()) {
            // Any exception from generation becomes an empty preview, so an invalid secret clears
            // the code and nothing is thrown to the caller.
            val code = try {
                TOTPGenerator.generateTOTP(
                    state.secret,
                    state.period,
                    state.digits,
                    state.algorithm
                )
            } catch (_: Exception) {
                // 密钥无效时不显示预览
                ""
            }
            _uiState.update { it.copy(previewCode = code) }
        }
    }

    fun saveAccount() {
        val state = _uiState.value

        // 验证1：密钥不能为空
        val secret = state.secret.trim().replace(" ", "").uppercase()
        if (secret.isBlank()) {
            _uiState.update { it.copy(errorMessage = "密钥不能为空") }
            return
        }

        // 验证2：密钥是合法Base32
        val secretValid = runCatching { Base32.decode(secret).isNotEmpty() }.getOrElse { false }
        if (!secretValid) {
            _uiState.update { it.copy(errorMessage = "密钥不是合法的 Base32 字符串，请检查是否有多余字符") }
            return
        }

        // 验证3：账户名称不能为空
        val accountName = state.accountName.trim()
        if (accountName.isBlank()) {
            _uiState.update { it.copy(errorMessage = "账户名不能为空") }
            return
        }

        // The issuer may be blank. It is only used as-is and as the display-name fallback.
        val issuer = state.issuer.trim()

        viewModelScope.launch {
            try {
                // Clears any error left from an earlier failed attempt before the insert starts.
                _uiState.update { it.copy(isSaving = true, errorMessage = null) }

                val account = Account(
                    issuer = issuer,
                    accountName = accountName,
                    displayName = state.displayName.ifBlank { issuer }.trim(),
                    secret = secret,
                    algorithm = state.algorithm,
                    digits = state.digits,
                    period = state.period,
                    type = state.type
                )

                repository.insertAccount(account)
                _uiState.update { it.copy(isSaving = false, isSaved = true) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = e.message ?: "保存失败"
                    )
                }
            }
        }
    }
}
