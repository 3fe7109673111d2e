package com.td.authenticator.domain.totp

import android.net.Uri
import com.td.authenticator.domain.model.Account
import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.domain.model.OtpType
import java.util.UUID

/**
 * otpauth:// URI 解析和生成工具
 */
object OTPUriParser {

    private const val SCHEME = "otpauth"
    private const val SCHEME_MIGRATION = "otpauth-migration"
    private const val TYPE_TOTP = "totp"
    private const val TYPE_HOTP = "hotp"

    /** otpauth URI 查询参数名 */
    private const val PARAM_SECRET = "secret"
    private const val PARAM_ISSUER = "issuer"
    private const val PARAM_ALGORITHM = "algorithm"
    private const val PARAM_DIGITS = "digits"
    private const val PARAM_PERIOD = "period"
    private const val PARAM_COUNTER = "counter"

    /** 未指定时的默认参数 */
    private const val DEFAULT_DIGITS = 6
    private const val DEFAULT_PERIOD = 30

    /** 合法的 digits 范围 */
    private val DIGITS_RANGE = 4..10

    // ---- 校验错误信息文案 ----
    private const val ERROR_EMPTY = "二维码内容为空"
    private const val ERROR_UNPARSEABLE = "二维码内容无法解析"
    private const val ERROR_MIGRATION = "暂不支持 Google Authenticator 批量导出码（otpauth-migration://），请扫描单个账户的二维码"
    private const val ERROR_NOT_OTP_AUTH = "不是验证器二维码，请扫描 otpauth:// 格式的二维码"
    private const val ERROR_MISSING_TYPE = "二维码缺少验证码类型，应为 otpauth://totp 或 otpauth://hotp"
    private const val ERROR_MISSING_SECRET = "二维码缺少密钥（secret）参数"
    private const val ERROR_INVALID_SECRET = "密钥不是合法的 Base32 字符串"

    /**
     * 解析 otpauth URI
     * @param uriString otpauth:// 格式的 URI
     * @return 解析后的 Account 对象，如果解析失败则返回 null
     */
    fun parse(uriString: String): Account? {
        return try {
            val uri = Uri.parse(uriString.trim())

            // Comparing a null scheme with equals gives false, so text without any scheme returns
            // null.
            if (!uri.scheme.equals(SCHEME, ignoreCase = true)) {
                return null
            }

            val type = when (uri.host?.lowercase()) {
                TYPE_TOTP -> OtpType.TOTP
                TYPE_HOTP -> OtpType.HOTP
                else -> return null
            }

            // 解析 path 获取 issuer 和 accountName
            val path = uri.path?.trimStart('/') ?: return null
            val (issuerFromLabel, accountName) = parseLabel(path)

            // 解析查询参数
            val secret = uri.getQueryParameter(PARAM_SECRET)?.uppercase() ?: return null
            val algorithm = uri.getQueryParameter(PARAM_ALGORITHM)?.let {
                Algorithm.fromString(it)
            } ?: Algorithm.SHA1
            // A non-numeric value such as digits=abc falls back to the default instead of failing,
            // and no range check is made here.
            val digits = uri.getQueryParameter(PARAM_DIGITS)?.toIntOrNull() ?: DEFAULT_DIGITS
            val period = uri.getQueryParameter(PARAM_PERIOD)?.toIntOrNull() ?: DEFAULT_PERIOD
            // The counter is read and defaulted to 0 for totp URIs as well.
            val counter = uri.getQueryParameter(PARAM_COUNTER)?.toLongOrNull() ?: 0L

            // 优先使用查询参数中的 issuer，否则从 label 中提取
            val issuer = uri.getQueryParameter(PARAM_ISSUER) ?: issuerFromLabel

            // A fresh random id is made on each call, so parsing the same URI twice yields two
            // distinct accounts.
            Account(
                id = UUID.randomUUID().toString(),
                issuer = issuer,
                accountName = accountName,
                secret = secret,
                algorithm = algorithm,
                digits = digits,
                period = period,
                type = type,
                counter = counter
            )
        } catch (e: Exception) {
            // Any exception from URI parsing or Account construction becomes null.
            null
        }
    }

    /**
     * 解析 label 参数
     * Label 格式: issuer:accountName 或 accountName
     */
    private fun parseLabel(label: String): Pair<String, String> {
        // Splits on every colon and rejoins everything after the first. "A:b:c" gives issuer "A"
        // and account "b:c", while "bob" gives issuer "" and account "bob".
        val parts = label.split(":")
        return if (parts.size >= 2) {
            val issuer = parts[0]
            val accountName = parts.drop(1).joinToString(":")
            issuer to accountName
        } else {
            "" to label
        }
    }

    /**
     * 将 Account 对象转换为 otpauth URI
     * @param account 账户对象
     * @return otpauth:// 格式的 URI
     */
    fun toUri(account: Account): String {
        // The authority is the lowercased enum name, so TOTP becomes "totp". appendPath
        // percent-encodes the label, and parse reads it back through the decoded path.
        val builder = Uri.Builder()
            .scheme(SCHEME)
            .authority(account.type.name.lowercase())
            .appendPath("${account.issuer}:${account.accountName}")
            .appendQueryParameter(PARAM_SECRET, account.secret)
            .appendQueryParameter(PARAM_ISSUER, account.issuer)
            .appendQueryParameter(PARAM_ALGORITHM, account.algorithm.value)
            .appendQueryParameter(PARAM_DIGITS, account.digits.toString())
            .appendQueryParameter(PARAM_PERIOD, account.period.toString())

        // The counter is written only for HOTP, and parse reads it as 0 when it is absent.
        if (account.type == OtpType.HOTP) {
            builder.appendQueryParameter(PARAM_COUNTER, account.counter.toString())
        }

        return builder.build().toString()
    }

    /**
     * 校验 otpauth URI 的合法性（就地校验，不依赖任何网络）。
     * @param uriString 待校验的二维码文本
     * @return null 表示合法；非空字符串为给用户看的具体错误信息
     */
    fun validate(uriString: String): String? {
        // Checking for blank text before parsing means whitespace-only input gets the empty
        // message.
        if (uriString.isBlank()) return ERROR_EMPTY
        return try {
            val uri = Uri.parse(uriString.trim())
            val scheme = uri.scheme?.lowercase()

            // 1) otpauth-migration 是 Google Authenticator 的批量导出码，本应用不支持，给出明确提示
            if (scheme == SCHEME_MIGRATION) return ERROR_MIGRATION

            // 2) scheme 必须是 otpauth
            if (scheme != SCHEME) {
                val tip = if (scheme.isNullOrEmpty() || !scheme.first().isLetter()) "" else "（当前为 $scheme://）"
                return "$ERROR_NOT_OTP_AUTH$tip"
            }

            // 3) 验证码类型：必须是 totp 或 hotp（host）
            val typeStr = uri.host?.lowercase()
            if (typeStr != TYPE_TOTP && typeStr != TYPE_HOTP) {
                return if (typeStr.isNullOrBlank()) ERROR_MISSING_TYPE
                else "不支持的验证码类型 \"$typeStr\"，仅支持 totp / hotp"
            }

            // 4) 必须有 secret 参数
            val secretRaw = uri.getQueryParameter(PARAM_SECRET)?.trim().orEmpty()
            // After trimming, both "secret=" and a secret made only of spaces count as missing.
            if (secretRaw.isEmpty()) return ERROR_MISSING_SECRET

            // 5) secret 必须是合法的 Base32，否则后续算 OTP 时 Base32.decode 会抛异常
            val decoded = try {
                Base32.decode(secretRaw)
            } catch (_: IllegalArgumentException) {
                byteArrayOf()
            }
            if (decoded.isEmpty()) return ERROR_INVALID_SECRET

            // 6) 可选参数越界校验
            val digits = uri.getQueryParameter(PARAM_DIGITS)?.toIntOrNull() ?: DEFAULT_DIGITS
            if (digits !in DIGITS_RANGE) {
                return "验证码位数无效（digits=$digits），应为 ${DIGITS_RANGE.first}~${DIGITS_RANGE.last} 位"
            }
            val period = uri.getQueryParameter(PARAM_PERIOD)?.toIntOrNull() ?: DEFAULT_PERIOD
            // A zero or negative period is rejected because generateTOTP and getRemainingSeconds
            // divide by it.
            if (period <= 0) {
                return "刷新周期无效（period=$period），应大于 0 秒"
            }

            // Null means every check passed; the algorithm and counter are not examined.
            null
        } catch (_: Exception) {
            // Any exception while parsing or reading the query maps to the generic unparseable
            // message.
            ERROR_UNPARSEABLE
        }
    }

    /**
     * 验证 URI 是否为合法的 otpauth URI
     * @param uriString otpauth URI
     * @return true 合法；false 非法（不区分原因，需要原因请用 [validate]）
     */
    fun isValid(uriString: String): Boolean = validate(uriString) == null
}
