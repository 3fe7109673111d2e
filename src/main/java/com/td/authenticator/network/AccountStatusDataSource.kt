package com.td.authenticator.network

import com.td.authenticator.domain.model.AccountStatusResponse

/**
 * 账号状态数据源
 * 向服务端查询账号状态，以及状态查询支持的 Issuer 列表
 */
interface AccountStatusDataSource {

    /**
     * 获取状态查询支持的 Issuer 列表（Latin 名称为小写）
     * 调用方不捕获异常：失败时返回内置列表 [DEFAULT_SUPPORTED_ISSUERS]，不抛出
     */
    suspend fun getSupportedIssuers(): Set<String>

    /**
     * 查询单个账号的状态
     * @param issuer 发行方
     * @param accountName 账户名
     * @param otpCode 当前验证码
     * @return 服务端的回复（业务失败时 success=false）；网络异常时为 failure
     */
    suspend fun fetchAccountStatus(
        issuer: String,
        accountName: String,
        otpCode: String
    ): Result<AccountStatusResponse>

    companion object {
        /**
         * 内置的 Issuer 列表，与 ViewModel 的初始列表一致
         */
        val DEFAULT_SUPPORTED_ISSUERS: Set<String> = setOf(
            "推店", "长乐", "一号店", "tuidian", "changle", "newchangle", "yihaodian"
        )
    }
}
