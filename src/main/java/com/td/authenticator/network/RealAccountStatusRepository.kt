/*
 * Talks to the status server through HttpURLConnection on the IO dispatcher. getSupportedIssuers
 * turns any failure into the built-in list, while fetchAccountStatus returns failures as a failed
 * Result. A status query first encrypts the issuer and account name with AES-GCM under the key
 * from the build config. It then puts the result and the code into a JSON request and posts it
 * through request, which returns the status code and body for both success and error replies.
 */
package com.td.authenticator.network

import com.td.authenticator.BuildConfig
import com.td.authenticator.domain.model.AccountStatusRequest
import com.td.authenticator.domain.model.AccountStatusResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 账号状态数据源的网络实现
 * 服务端地址和身份加密密钥来自构建配置（BuildConfig）
 */
class RealAccountStatusRepository @Inject constructor() : AccountStatusDataSource {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Trailing slashes are removed, so appending "/issuers" or "/status" never produces a double
     * slash.
     */
    private val baseUrl: String = BuildConfig.STATUS_SERVER_URL.trimEnd('/')

    /**
     * HttpURLConnection blocks, so the whole call runs on the IO dispatcher.
     */
    override suspend fun getSupportedIssuers(): Set<String> = withContext(Dispatchers.IO) {
        // 任何异常都回退到内置列表，调用方不捕获异常
        runCatching {
            val (code, body) = request("GET", "$baseUrl/issuers", null)
            if (code !in 200..299) throw IOException("HTTP $code")
            // Names are lowercased to match the lower-case rule for Latin names. Characters
            // without case, such as CJK names, pass through unchanged.
            json.parseToJsonElement(body).jsonArray
                .map { it.jsonPrimitive.content.lowercase() }
                .toSet()
        }.getOrElse { AccountStatusDataSource.DEFAULT_SUPPORTED_ISSUERS }
    }

    override suspend fun fetchAccountStatus(
        issuer: String,
        accountName: String,
        otpCode: String
    ): Result<AccountStatusResponse> = withContext(Dispatchers.IO) {
        runCatching {
            val statusRequest = AccountStatusRequest(
                encryptedIdentity = encryptIdentity(issuer, accountName),
                otpCode = otpCode
            )
            val requestBody = json.encodeToString(AccountStatusRequest.serializer(), statusRequest)
            // The status code is not checked here. Whether the reply counts depends only on
            // whether its body parses.
            val (code, body) = request("POST", "$baseUrl/status", requestBody)
            // 非 2xx 的回复若是状态响应体，仍作为成功返回（success=false），以便界面显示拒绝原因
            try {
                json.decodeFromString(AccountStatusResponse.serializer(), body)
            } catch (e: Exception) {
                // A body that does not parse, such as an empty error reply, becomes a failed
                // Result that carries the HTTP code.
                throw IOException("HTTP $code: unexpected response", e)
            }
        }
    }

    /**
     * 发送 HTTP 请求，返回状态码和响应体（错误响应读取 errorStream）
     */
    private fun request(method: String, url: String, body: String?): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null, e.g. for an error reply without a body, and orEmpty then
            // turns the text into an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return code to text
        } finally {
            // Runs after the body is read or after any exception, so the connection is released on
            // every path.
            connection.disconnect()
        }
    }

    /**
     * 用共享密钥加密身份（AES-GCM）
     * 明文为 UTF-8 JSON {"issuer":…,"accountName":…}
     * 格式：Base64(iv) + ":" + Base64(ciphertext)
     */
    private fun encryptIdentity(issuer: String, accountName: String): String {
        val plaintext = buildJsonObject {
            put("issuer", issuer)
            put("accountName", accountName)
        }.toString()
        // The length of the decoded key selects AES-128, AES-192 or AES-256.
        val key = SecretKeySpec(Base64.getDecoder().decode(BuildConfig.STATUS_IDENTITY_KEY), "AES")
        // A fresh 12-byte IV is drawn per call, so no IV is reused with this key. The IV is sent
        // in front of the ciphertext.
        val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        // With GCM and NoPadding, doFinal returns the ciphertext followed by the 128-bit tag, so
        // the output is 16 bytes longer than the plaintext.
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val encoder = Base64.getEncoder()
        return "${encoder.encodeToString(iv)}:${encoder.encodeToString(ciphertext)}"
    }

    private companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val GCM_IV_BYTES = 12
        /**
         * Applied to connecting and to reading separately, so one request can take up to about ten
         * seconds.
         */
        private const val TIMEOUT_MS = 5_000
    }
}
