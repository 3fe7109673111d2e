// Stand-in for the maker's account-status server: a small local HTTP server that the start
// command and the tests run on this machine. It is not the real service.
package com.td.authenticator.statusserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.domain.totp.TOTPGenerator
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val DEFAULT_PORT = 18080
const val DEFAULT_KEY = "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY="
const val DEFAULT_DATA_FILE = "stubs/status-server/accounts.json"

/**
 * Account-status server stand-in.
 *
 * Data file: `{"accounts": [{"issuer", "accountName", "secret", "message", optional "digits"
 * (6), "period" (30), "algorithm" ("SHA1"), "linkUrl", "linkText", "url", "urlVisible",
 * "promoText", "adImageUrl"}]}`. It is read again on every request.
 *
 * - `GET /issuers` → JSON array of the distinct issuers in the data file.
 * - `POST /status` with `{"encryptedIdentity", "otpCode"}`: the identity is
 *   Base64(iv):Base64(AES-GCM ciphertext) of the UTF-8 JSON `{"issuer","accountName"}` under
 *   [key]. Unknown account → 404, wrong code → 401, otherwise 200 with the account's data.
 */
class StatusServer(private val dataFile: File, key: String) {

    private val secretKey = SecretKeySpec(Base64.getDecoder().decode(key), "AES")
    private var server: HttpServer? = null

    /** How many status requests (POST /status, answered or refused) have arrived. */
    val statusRequests = AtomicInteger()

    /** Binds to 127.0.0.1 on [port] (0 = any free port) and returns the bound port. */
    fun start(port: Int): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/issuers") { exchange -> handle(exchange, "GET") { issuers() } }
        http.createContext("/status") { exchange ->
            statusRequests.incrementAndGet()
            handle(exchange, "POST") {
                status(exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) })
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(
        exchange: HttpExchange,
        method: String,
        answer: () -> Pair<Int, JsonElement>,
    ) {
        exchange.use {
            val (code, body) = if (exchange.requestMethod != method) {
                405 to refusal("方法不支持", 405)
            } else {
                try {
                    answer()
                } catch (e: Exception) {
                    400 to refusal("请求无效", 400)
                }
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun accounts(): List<JsonObject> =
        Json.parseToJsonElement(dataFile.readText(Charsets.UTF_8))
            .jsonObject.getValue("accounts").jsonArray.map { it.jsonObject }

    private fun issuers(): Pair<Int, JsonElement> =
        200 to JsonArray(
            accounts().map { it.string("issuer") }.distinct().map { JsonPrimitive(it) }
        )

    private fun status(requestBody: String): Pair<Int, JsonElement> {
        val request = Json.parseToJsonElement(requestBody).jsonObject
        val identity = Json.parseToJsonElement(decrypt(request.string("encryptedIdentity")))
            .jsonObject
        val issuer = identity.string("issuer")
        val accountName = identity.string("accountName")
        val otpCode = request.string("otpCode")

        // Issuers match ignoring case, as the app compares them lowercased
        val account = accounts().find {
            it.string("issuer").equals(issuer, ignoreCase = true) &&
                it.string("accountName") == accountName
        } ?: return 404 to refusal("账户不存在", 404)

        if (!codeMatches(account, otpCode)) return 401 to refusal("验证码错误", 401)

        return 200 to buildJsonObject {
            put("success", true)
            for (field in listOf(
                "message", "linkUrl", "linkText", "url", "urlVisible", "promoText", "adImageUrl"
            )) {
                account[field]?.let { put(field, it) }
            }
        }
    }

    /** Accepts the code of the current TOTP step and of the steps either side of it. */
    private fun codeMatches(account: JsonObject, otpCode: String): Boolean {
        val digits = account["digits"]?.jsonPrimitive?.intOrNull ?: 6
        val period = account["period"]?.jsonPrimitive?.intOrNull ?: 30
        val algorithm = Algorithm.fromString(account["algorithm"]?.jsonPrimitive?.content ?: "SHA1")
        val step = System.currentTimeMillis() / 1000 / period
        return (step - 1..step + 1).any {
            TOTPGenerator.generateHOTP(account.string("secret"), it, digits, algorithm) == otpCode
        }
    }

    private fun decrypt(encoded: String): String {
        val parts = encoded.split(":")
        require(parts.size == 2) { "Invalid encrypted identity format" }
        val decoder = Base64.getDecoder()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, decoder.decode(parts[0])))
        return String(cipher.doFinal(decoder.decode(parts[1])), Charsets.UTF_8)
    }

    private fun refusal(message: String, errorCode: Int): JsonElement = buildJsonObject {
        put("success", false)
        put("message", message)
        put("errorCode", errorCode)
    }

    private fun JsonObject.string(name: String): String = getValue(name).jsonPrimitive.content
}

/**
 * Runs the stand-in until the process is stopped.
 * Arguments (or system properties): port (`statusServer.port`), data file
 * (`statusServer.data`), Base64 key (`statusServer.key`).
 */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getProperty("statusServer.port"))?.toInt()
        ?: DEFAULT_PORT
    val dataFile = File(
        args.getOrNull(1) ?: System.getProperty("statusServer.data") ?: DEFAULT_DATA_FILE
    )
    val key = args.getOrNull(2) ?: System.getProperty("statusServer.key") ?: DEFAULT_KEY
    val bound = StatusServer(dataFile, key).start(port)
    println("Status server stand-in listening on http://127.0.0.1:$bound (data: ${dataFile.path})")
}
