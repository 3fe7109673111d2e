/*
 * Drives the detail screen for one stored account, picked by the "accountId" navigation argument.
 * Three coroutines write into a single AccountDetailUiState flow. A repository collector finds the
 * account and computes its code, a one-second ticker refreshes the code and countdown, and an init
 * job loads the issuer whitelist. When the account is emitted or the whitelist arrives,
 * fetchStatusIfNeeded sends the current code to the status source, at most once per TOTP step and
 * only for whitelisted issuers. Rename and delete write through the repository and report back
 * through callbacks.
 */
package com.td.authenticator.ui.screens.account_detail

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.td.authenticator.data.repository.AccountRepository
import com.td.authenticator.domain.model.Account
import com.td.authenticator.domain.model.OtpType
import com.td.authenticator.domain.totp.TOTPGenerator
import com.td.authenticator.network.AccountStatusDataSource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@HiltViewModel
class AccountDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val accountRepository: AccountRepository,
    private val statusRepository: AccountStatusDataSource
) : ViewModel() {

    /**
     * checkNotNull throws during construction if the argument is missing, so an instance always
     * has an id.
     */
    private val accountId: String = checkNotNull(savedStateHandle["accountId"])

    private val _uiState = MutableStateFlow(AccountDetailUiState())
    val uiState: StateFlow<AccountDetailUiState> = _uiState.asStateFlow()

    companion object {
        private const val TAG = "AccountDetailVM"
    }

    /**
     * Issuer whitelist; starts with a built-in fallback and is replaced by
     * [AccountStatusDataSource.getSupportedIssuers] at init.
     */
    @Volatile
    private var supportedIssuers: Set<String> = setOf(
        "推店", "长乐", "一号店",
        "tuidian", "changle", "newchangle", "yihaodian"
    )

    /**
     * Step dedup: only re-fetch when the TOTP time step changes, so the same
     * code is not sent to the backend more than once per period.
     */
    private var lastFetchedStep = -1L

    init {
        // Load the dynamic issuer whitelist
        viewModelScope.launch {
            // If the repository emitted first, the account is already in state, so the check
            // reruns against the loaded list. If not, the account is still null here and the
            // collector's own call covers it.
            supportedIssuers = statusRepository.getSupportedIssuers()
            // Re-evaluate status now that whitelist is loaded
            _uiState.value.account?.let { acc ->
                fetchStatusIfNeeded(acc)
            }
        }
        // The ticker reads the account from state, so it does nothing until this collector has
        // stored a match.
        observeAccount()
        startTicker()
    }

    private fun observeAccount() {
        viewModelScope.launch {
            accountRepository.getAllAccounts().collect { accounts ->
                val found = accounts.find { it.id == accountId }
                _uiState.update { s ->
                    if (found == null) {
                        // A missing or deleted account still marks the state loaded, so the screen
                        // can show not-found instead of waiting; the ticker then stops refreshing.
                        s.copy(account = null, isLoaded = true)
                    } else {
                        val (code, remaining, progress) = computeOtp(found)
                        s.copy(
                            account = found,
                            code = code,
                            remainingSeconds = remaining,
                            progressFraction = progress,
                            isLoaded = true
                        )
                    }
                }
                // Re-trigger status only when the time step has rolled
                found?.let { fetchStatusIfNeeded(it) }
            }
        }
    }

    private fun startTicker() {
        viewModelScope.launch {
            while (isActive) {
                // Only the code fields change here, leaving the account and status as the
                // collector and status fetch set them.
                _uiState.value.account?.let { acc ->
                    val (code, remaining, progress) = computeOtp(acc)
                    _uiState.update {
                        it.copy(
                            code = code,
                            remainingSeconds = remaining,
                            progressFraction = progress
                        )
                    }
                }
                delay(1000)
            }
        }
    }

    private fun computeOtp(account: Account): Triple<String, Int, Float> {
        return try {
            if (account.type == OtpType.TOTP) {
                val code = TOTPGenerator.generateTOTP(
                    account.secret, account.period, account.digits, account.algorithm
                )
                val remaining = TOTPGenerator.getRemainingSeconds(account.period)
                // Example: period 30 with 12 seconds left gives progress 0.4; coerceAtLeast keeps
                // a zero period from dividing by zero in this line.
                val progress = remaining.toFloat() / account.period.coerceAtLeast(1)
                Triple(code, remaining, progress)
            } else {
                val code = TOTPGenerator.generateHOTP(
                    account.secret, account.counter, account.digits, account.algorithm
                )
                // HOTP has no time window, so remaining is reported as the full period with a full
                // bar.
                Triple(code, account.period, 1f)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to compute OTP for $accountId", e)
            // Any generator exception shows dashes with an empty bar instead of ending the ticker
            // loop.
            Triple("------", account.period, 0f)
        }
    }

    private fun fetchStatusIfNeeded(account: Account) {
        // The issuer is lowercased before lookup, so ASCII entries match regardless of case.
        if (account.issuer.lowercase() !in supportedIssuers) return

        // Compute current time step; skip if already fetched for this step
        val currentStep = (System.currentTimeMillis() / 1000) / account.period
        if (lastFetchedStep == currentStep) return
        lastFetchedStep = currentStep

        // The code already on screen is preferred; it is recomputed only when the state code is
        // blank.
        val otpCode = _uiState.value.code.takeIf { it.isNotBlank() }
            ?: computeOtp(account).first

        viewModelScope.launch {
            _uiState.update { it.copy(isFetchingStatus = true) }
            statusRepository.fetchAccountStatus(
                issuer = account.issuer,
                accountName = account.accountName,
                otpCode = otpCode
            ).onSuccess { status ->
                _uiState.update { it.copy(isFetchingStatus = false, accountStatus = status) }
            }.onFailure { e ->
                Log.e(TAG, "Status fetch failed for $accountId", e)
                // Reset dedup so the next fetch attempt is not skipped
                lastFetchedStep = -1L
                _uiState.update { it.copy(isFetchingStatus = false) }
            }
        }
    }

    fun renameAccount(rawName: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val trimmed = rawName.trim()
        if (trimmed.isBlank()) {
            // A name that is blank after trimming is rejected before any repository read.
            onError("账户名不能为空")
            return
        }

        // Returns without calling either callback if the account has not loaded yet.
        val account = _uiState.value.account ?: return
        viewModelScope.launch {
            val allAccounts = accountRepository.getAllAccounts().first()
            // A clash is another account with the same accountName whose shown label (displayName,
            // else issuer, else accountName) equals the new name ignoring case.
            val duplicate = allAccounts.any { other ->
                if (other.id == account.id) false
                else {
                    other.accountName == account.accountName &&
                        (other.displayName.ifBlank { other.issuer.ifBlank { other.accountName } })
                            .equals(trimmed, ignoreCase = true)
                }
            }
            if (duplicate) {
                onError("同账户和绑定号只能存在一个")
                return@launch
            }
            // copy changes only displayName, keeping the id so the update targets the same record.
            accountRepository.updateAccount(account.copy(displayName = trimmed))
            onSuccess()
        }
    }

    fun deleteAccount(onDeleted: () -> Unit) {
        viewModelScope.launch {
            // The collector then emits a list without this id, which sets the state's account to
            // null.
            accountRepository.deleteAccountById(accountId)
            onDeleted()
        }
    }
}
