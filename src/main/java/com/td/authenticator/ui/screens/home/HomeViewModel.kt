/*
 * Backs the home screen by pairing each stored account with its current TOTP code and countdown,
 * and by running per-account server status lookups. Accounts arrive through a collected repository
 * flow and become AccountWithCode items. A one-second timer loop then rewrites those items from
 * the latest uiState, and regenerates codes only when the time step changes. Preference flows feed
 * display flags into the same uiState. Status lookups are gated by issuer, by one request per
 * account per OTP time step, and by at most ten requests in any sliding minute; results and
 * in-flight ids are published as separate flows.
 */
package com.td.authenticator.ui.screens.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.td.authenticator.data.preferences.UserPreferences
import com.td.authenticator.data.repository.AccountRepository
import com.td.authenticator.domain.model.Account
import com.td.authenticator.domain.model.AccountStatusResponse
import com.td.authenticator.domain.totp.TOTPGenerator
import com.td.authenticator.network.AccountStatusDataSource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 首页 ViewModel
 * 管理 TOTP 验证码的生成和自动刷新
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val repository: AccountRepository,
    private val statusRepository: AccountStatusDataSource,
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Single state object written by several coroutines; every write goes through update so each
     * change applies to the latest value.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * 账号状态数据（key=accountId）
     */
    private val _accountStatuses = MutableStateFlow<Map<String, AccountStatusResponse>>(emptyMap())
    /**
     * Replaced with a new map on each successful lookup; a failed lookup leaves the previous entry
     * for that account in place.
     */
    val accountStatuses: StateFlow<Map<String, AccountStatusResponse>> = _accountStatuses

    /**
     * 状态请求加载中（key=accountId）
     */
    private val _loadingAccounts = MutableStateFlow<Set<String>>(emptySet())
    /**
     * An id is added just before a lookup is sent and removed once its Result is handled, whether
     * it succeeded or failed.
     */
    val loadingAccounts: StateFlow<Set<String>> = _loadingAccounts

    /**
     * 状态查询支持的 Issuer 列表（从服务端动态获取）
     */
    @Volatile
    private var supportedIssuers: Set<String> = setOf(
        "推店", "长乐", "一号店", "tuidian", "changle", "newchangle", "yihaodian"
    )

    /**
     * 已提交状态查询的 OTP 时间步（accountId -> 时间步索引）
     * 同一时间步的 OTP 只允许提交一次查询，防止相同 OTP 重复提交
     */
    private val submittedOtpSteps = mutableMapOf<String, Long>()

    /**
     * 最近一分钟内的请求时间戳（客户端限流）
     */
    private val recentRequestTimestamps = ArrayDeque<Long>()

    /**
     * Cancelled before a new loop starts and again in onCleared.
     */
    private var timerJob: Job? = null
    /** The account flow's collector; refresh() replaces it. */
    private var loadJob: Job? = null
    /**
     * Time step seen on the previous tick; the first tick compares against -1.
     */
    private var lastTimeStep = -1L

    /**
     * The timer only transforms accounts already held in uiState, so until the first flow emission
     * its ticks map an empty list.
     */
    init {
        loadAccounts()
        startTimer()
        observeCopySettings()

        // 从服务端获取支持的 Issuer 列表
        viewModelScope.launch {
            // Replaces the built-in defaults once the server answers; until then the defaults gate
            // lookups. Entries are matched against a lowercased issuer, so any entry with
            // uppercase letters can never match.
            supportedIssuers = statusRepository.getSupportedIssuers()
        }
    }

    /**
     * 监听复制相关设置
     */
    private fun observeCopySettings() {
        // Each preference flow gets its own coroutine because collect suspends for as long as the
        // flow stays open.
        viewModelScope.launch {
            userPreferences.copyNotificationEnabled.collect { enabled ->
                _uiState.update { it.copy(copyNotificationEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            userPreferences.minimizeAfterCopy.collect { enabled ->
                _uiState.update { it.copy(minimizeAfterCopy = enabled) }
            }
        }
        viewModelScope.launch {
            userPreferences.showCodesOnHome.collect { show ->
                _uiState.update { it.copy(showCodesOnHome = show) }
            }
        }
    }

    /**
     * 切换首页显示验证码开关
     */
    fun toggleShowCodesOnHome() {
        viewModelScope.launch {
            // The negated value is only persisted here; uiState picks it up when the
            // showCodesOnHome collector above sees the new value.
            userPreferences.setShowCodesOnHome(!_uiState.value.showCodesOnHome)
        }
    }

    /**
     * 更新账号排序（拖拽后保存）
     * @param orderedIds 按新顺序排列的账号 ID 列表
     */
    fun updateAccountOrders(orderedIds: List<String>) {
        viewModelScope.launch {
            // Only persists the order; uiState changes only if the account flow emits again.
            repository.updateAccountOrders(orderedIds)
        }
    }

    /**
     * 加载所有账号
     */
    private fun loadAccounts() {
        // Cancelling the old collector keeps a refresh from leaving two collectors overwriting the
        // account list.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // An error in the flow ends collection after catch, leaving the last list in place
            // with isLoading off and the message shown.
            repository.getAllAccounts()
                .catch { e ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
                }
                .collect { accounts ->
                    val accountsWithCodes = accounts.map { account ->
                        val code = TOTPGenerator.generateTOTP(
                            secret = account.secret,
                            period = account.period,
                            digits = account.digits,
                            algorithm = account.algorithm
                        )
                        val remainingSeconds = TOTPGenerator.getRemainingSeconds(account.period)
                        AccountWithCode(
                            account = account,
                            code = code,
                            remainingSeconds = remainingSeconds
                        )
                    }
                    // A successful emission clears any earlier error message.
                    _uiState.update {
                        it.copy(accounts = accountsWithCodes, isLoading = false, errorMessage = null)
                    }
                }
        }
    }

    /**
     * 启动定时刷新任务（每秒更新一次）
     */
    private fun startTimer() {
        // Cancelling first ensures that only one loop ticks at a time.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // Runs until the job or viewModelScope is cancelled; delay is the point where
            // cancellation takes effect.
            while (true) {
                // 每秒更新一次
                delay(1000)

                val currentTimeStep = TOTPGenerator.getTimeStep()
                val currentState = _uiState.value

                // 检查时间步是否变化
                if (currentTimeStep != lastTimeStep) {
                    // With a 30-second period, a tick landing in a new step produces fresh codes
                    // and a full countdown; otherwise only remainingSeconds counts down.
                    lastTimeStep = currentTimeStep
                    // 时间步变化，重新生成所有验证码
                    val updatedAccounts = currentState.accounts.map { item ->
                        val newCode = TOTPGenerator.generateTOTP(
                            secret = item.account.secret,
                            period = item.account.period,
                            digits = item.account.digits,
                            algorithm = item.account.algorithm
                        )
                        item.copy(
                            code = newCode,
                            remainingSeconds = TOTPGenerator.getRemainingSeconds(item.account.period)
                        )
                    }
                    _uiState.update { it.copy(accounts = updatedAccounts) }
                } else {
                    // 只更新剩余时间
                    val updatedAccounts = currentState.accounts.map { item ->
                        item.copy(
                            remainingSeconds = TOTPGenerator.getRemainingSeconds(item.account.period)
                        )
                    }
                    _uiState.update { it.copy(accounts = updatedAccounts) }
                }
            }
        }
    }

    /**
     * 删除账号
     */
    fun deleteAccount(account: Account) {
        viewModelScope.launch {
            // Recorded before the delete so restoreAccount can reinsert it; only the most recent
            // deletion is kept.
            _uiState.update { it.copy(lastDeletedAccount = account) }
            repository.deleteAccount(account)
        }
    }

    /**
     * 根据 ID 删除账号
     */
    fun deleteAccountById(accountId: String) {
        viewModelScope.launch {
            // Looked up first so the undo record holds the full account; an unknown id does
            // nothing.
            val account = repository.getAccountById(accountId)
            if (account != null) {
                _uiState.update { it.copy(lastDeletedAccount = account) }
                repository.deleteAccountById(accountId)
            }
        }
    }

    /**
     * 刷新数据（重新加载账号）
     */
    fun refresh() {
        loadAccounts()
    }

    /**
     * 恢复最后删除的账号（撤销删除）
     */
    fun restoreAccount() {
        viewModelScope.launch {
            // With no recorded deletion there is nothing to restore.
            val accountToRestore = _uiState.value.lastDeletedAccount ?: return@launch
            repository.insertAccount(accountToRestore)
            // Cleared after the insert so a second call cannot insert the same account again.
            _uiState.update { it.copy(lastDeletedAccount = null) }
        }
    }

    /**
     * 清除最后删除的账号记录
     */
    fun clearLastDeletedAccount() {
        _uiState.update { it.copy(lastDeletedAccount = null) }
    }

    /**
     * 获取单个账号的服务端状态
     *
     * @param accountId 账号 ID
     */
    fun fetchAccountStatus(accountId: String) {
        // Works only for accounts already in uiState, and the code sent is the one currently
        // displayed.
        val accountWithCode = _uiState.value.accounts.find { it.account.id == accountId } ?: return
        val account = accountWithCode.account

        // 仅对支持状态查询的账号发起请求
        val issuerLower = account.issuer.lowercase()
        val isSupported = issuerLower in supportedIssuers

        // Unsupported issuers return before any dedupe or throttle bookkeeping.
        if (!isSupported) return

        viewModelScope.launch {
            // 按时间步去重：同一 OTP 只允许提交一次查询
            val timeStep = System.currentTimeMillis() / 1000 / account.period
            val lastSubmittedStep = submittedOtpSteps[accountId]

            // A second tap within the same OTP step is dropped without a request.
            if (lastSubmittedStep != null && lastSubmittedStep == timeStep) {
                Log.d(
                    TAG,
                    "Skip duplicate status fetch for $accountId within time step $timeStep"
                )
                return@launch
            }

            // 客户端限流：最近一分钟内最多 10 次请求
            if (!allowRequestNow()) {
                Log.w(
                    TAG,
                    "Client throttle: skip status fetch for $accountId (>=10 requests in last minute)"
                )
                // 限流跳过：不登记时间步
                submittedOtpSteps.remove(accountId)
                return@launch
            }

            // 记录请求时间戳（仅对真正发起的请求计数）
            recentRequestTimestamps.addLast(System.currentTimeMillis())

            // 登记该 OTP 已提交查询
            submittedOtpSteps[accountId] = timeStep

            _loadingAccounts.update { it + accountId }

            val result = statusRepository.fetchAccountStatus(
                issuer = account.issuer,
                accountName = account.accountName,
                otpCode = accountWithCode.code
            )

            result.onSuccess { response ->
                // 业务层失败只记录日志，不中断正常流程
                if (!response.success) {
                    Log.w(
                        TAG,
                        "Business failure for $accountId: errorCode=${response.errorCode?.content}, message=${response.message}"
                    )
                }

                // 更新该账号的状态
                val statuses = _accountStatuses.value.toMutableMap()
                statuses[accountId] = response
                _accountStatuses.value = statuses
            }.onFailure { e ->
                Log.e(TAG, "Status fetch failed for $accountId", e)
                // 网络/服务端异常：允许同一 OTP 重试（移除时间步记录）
                submittedOtpSteps.remove(accountId)
            }

            _loadingAccounts.update { it - accountId }
        }
    }

    /**
     * 判断当前是否允许发起请求（最近一分钟内不超过 10 次）
     */
    private fun allowRequestNow(): Boolean {
        // The deque is appended in call order, so stale entries sit at the front and pruning can
        // stop at the first fresh one.
        val now = System.currentTimeMillis()
        // 清理超过 1 分钟的时间戳
        while (recentRequestTimestamps.isNotEmpty() &&
            now - recentRequestTimestamps.first() > 60_000
        ) {
            recentRequestTimestamps.removeFirst()
        }
        // For example, ten requests sent within the last 60 000 ms make this false until the
        // oldest one ages out.
        return recentRequestTimestamps.size < 10
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the once-a-second refresh loop when the ViewModel is cleared.
        timerJob?.cancel()
    }

    private companion object {
        private const val TAG = "HomeViewModel"
    }
}
