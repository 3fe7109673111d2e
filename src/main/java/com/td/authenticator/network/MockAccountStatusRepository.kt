/*
 * Answers status queries locally without any network. The issuer list is the built-in default, and
 * a code is judged only by its shape, never checked against the account.
 */
package com.td.authenticator.network

import com.td.authenticator.domain.model.AccountStatusResponse
import javax.inject.Inject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 本地模拟的账号状态数据源（不访问网络）
 * 6–8 位数字验证码视为正常，其余返回验证码错误
 */
class MockAccountStatusRepository @Inject constructor() : AccountStatusDataSource {

    override suspend fun getSupportedIssuers(): Set<String> =
        AccountStatusDataSource.DEFAULT_SUPPORTED_ISSUERS

    override suspend fun fetchAccountStatus(
        issuer: String,
        accountName: String,
        otpCode: String
    ): Result<AccountStatusResponse> {
        // For example, "123456" and "12345678" pass, while "12345" and "12a456" fail. Issuer and
        // account name play no part.
        val valid = otpCode.length in 6..8 && otpCode.all { it.isDigit() }
        return Result.success(
            if (valid) {
                AccountStatusResponse(success = true, message = "账户状态正常")
            } else {
                AccountStatusResponse(
                    success = false,
                    message = "验证码错误",
                    errorCode = JsonPrimitive(401)
                )
            }
        )
    }
}
