/*
 * Checks the OTP engine against fixed vectors: HOTP and TOTP codes from TOTPGenerator, Base32
 * encoding and decoding, and parsing, serialising and validating otpauth links with OTPUriParser.
 * seed turns an ASCII key into the Base32 text the generator takes, so every vector starts from a
 * readable byte string. The tests are independent and share no state.
 */
package com.td.authenticator.domain

import com.td.authenticator.domain.model.Account
import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.domain.model.OtpType
import com.td.authenticator.domain.totp.Base32
import com.td.authenticator.domain.totp.OTPUriParser
import com.td.authenticator.domain.totp.TOTPGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** android.net.Uri (OTPUriParser) needs Robolectric; the rest is plain JVM. */
@RunWith(RobolectricTestRunner::class)
class OtpEngineTest {
    private fun seed(ascii: String) = Base32.encode(ascii.toByteArray())

    @Test
    fun hotpMatchesRfc4226() {
        val expected = listOf("755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489")
        val secret = seed("12345678901234567890")
        // Counters 0 to 9 are matched by index to the ten expected codes; generateHOTP runs with
        // its default digits and algorithm, which must give six-digit codes.
        assertEquals(expected, expected.indices.map { TOTPGenerator.generateHOTP(secret, it.toLong()) })
    }

    @Test
    fun totpMatchesRfc6238() {
        // Each algorithm gets a key of its own length: 20, 32 and 64 bytes.
        val seeds = mapOf(
            Algorithm.SHA1 to seed("12345678901234567890"),
            Algorithm.SHA256 to seed("1234567890".repeat(3) + "12"),
            Algorithm.SHA512 to seed("1234567890".repeat(6) + "1234"),
        )
        // Time (s) to the SHA1, SHA256 and SHA512 codes (RFC 6238 appendix B).
        val table = listOf(
            59L to listOf("94287082", "46119246", "90693936"),
            1111111109L to listOf("07081804", "68084774", "25091201"),
            1111111111L to listOf("14050471", "67062674", "99943326"),
            1234567890L to listOf("89005924", "91819424", "93441116"),
            2000000000L to listOf("69279037", "90698825", "38618901"),
            20000000000L to listOf("65353130", "77737706", "47863826"),
        )
        // The step is time / 30, so 59 s falls in step 1; 20000000000 only fits because the times
        // are Long.
        for ((time, codes) in table) {
            // The codes in each row follow the order of Algorithm.entries, which is what lets
            // index i pick the matching code.
            Algorithm.entries.forEachIndexed { i, alg ->
                assertEquals("$alg at $time", codes[i],
                    TOTPGenerator.generateHOTP(seeds.getValue(alg), time / 30, 8, alg))
            }
        }
        // generateTOTP takes the step from the wall clock in seconds.
        val secret = seeds.getValue(Algorithm.SHA256)
        // The step for a 60 s period from milliseconds: ms / 1000 / 60, so 125000 ms gives step 2.
        fun at(ms: Long) = TOTPGenerator.generateHOTP(secret, ms / 1000 / 60, 8, Algorithm.SHA256)
        val before = System.currentTimeMillis()
        val code = TOTPGenerator.generateTOTP(secret, 60, 8, Algorithm.SHA256)
        // Accepting the code for either the time before the call or the time after it lets the
        // test pass when a step boundary falls during generateTOTP.
        assertTrue(code == at(before) || code == at(System.currentTimeMillis()))
    }

    @Test
    fun base32DecodesRfc4648AndRefusesBadCharacters() {
        // Pairs of plain text and padded Base32; each pair is checked in both directions.
        val vectors = listOf("" to "", "f" to "MY======", "fo" to "MZXQ====", "foo" to "MZXW6===",
            "foob" to "MZXW6YQ=", "fooba" to "MZXW6YTB", "foobar" to "MZXW6YTBOI======")
        for ((plain, encoded) in vectors) {
            assertEquals(encoded, Base32.encode(plain.toByteArray()))
            assertArrayEquals(encoded, plain.toByteArray(), Base32.decode(encoded))
        }
        // Lower case and spaces are accepted on decode.
        assertArrayEquals("foobar".toByteArray(), Base32.decode("mzxw 6ytb oi"))
        // 1, 8, - and é are all outside the Base32 alphabet, so decoding each string must throw
        // IllegalArgumentException.
        for (bad in listOf("MZXW1", "MZXW6YT8", "MZ-W6", "MZXWé")) {
            assertThrows(bad, IllegalArgumentException::class.java) { Base32.decode(bad) }
        }
    }

    @Test
    fun parseReadsLinksAndToUriRoundTrips() {
        // The label is percent-encoded and the secret and algorithm are lower case: parse must
        // decode the label, upper-case the secret and map sha256 to SHA256.
        val totp = OTPUriParser.parse("otpauth://totp/ACME%20Co:john@example.com?secret=jbakq3syrdoz7pza" +
            "&issuer=ACME%20Co&algorithm=sha256&digits=8&period=60")!!
        // id and createdAt are copied from the result because parse generates them itself.
        assertEquals(Account(id = totp.id, createdAt = totp.createdAt, issuer = "ACME Co",
            accountName = "john@example.com", secret = "JBFHX9CSUMMI2IFV", algorithm = Algorithm.SHA256,
            digits = 8, period = 60), totp)
        // The label splits at the first colon only, giving issuer Corp and account name me:x, with
        // no issuer parameter needed.
        val hotp = OTPUriParser.parse("otpauth://hotp/Corp:me:x?secret=MZXW6YTB&counter=42")!!
        assertEquals(Account(id = hotp.id, createdAt = hotp.createdAt, issuer = "Corp", accountName = "me:x",
            secret = "MZXW6YTB", type = OtpType.HOTP, counter = 42), hotp)
        // A link that is not otpauth gives null rather than throwing.
        assertNull(OTPUriParser.parse("https://example.com/?secret=MZXW6YTB"))
        // An empty issuer is included so that toUri and parse must also agree on that case.
        for (a in listOf(totp, hotp, hotp.copy(issuer = ""))) {
            val back = OTPUriParser.parse(OTPUriParser.toUri(a))!!
            // Generated fields are reset before comparing, so only what the link carries must
            // survive the round trip.
            assertEquals(a, back.copy(id = a.id, createdAt = a.createdAt))
        }
    }

    @Test
    fun validateGivesTheReasonForEachBadLink() {
        val s = "secret=JBFHX9CSUMMI2IFV"
        // Each link maps to the message validate must return, and null means the link is valid;
        // the last case shows that digits and period are accepted on an hotp link.
        val cases = mapOf(
            "" to "二维码内容为空",
            "otpauth-migration://offline?data=CjEK" to
                "暂不支持 Google Authenticator 批量导出码（otpauth-migration://），请扫描单个账户的二维码",
            "https://example.com/?$s" to "不是验证器二维码，请扫描 otpauth:// 格式的二维码（当前为 https://）",
            "otpauth:///X?$s" to "二维码缺少验证码类型，应为 otpauth://totp 或 otpauth://hotp",
            "otpauth://motp/X?$s" to "不支持的验证码类型 \"motp\"，仅支持 totp / hotp",
            "otpauth://totp/X?issuer=X" to "二维码缺少密钥（secret）参数",
            "otpauth://totp/X?secret=1" to "密钥不是合法的 Base32 字符串",
            "otpauth://totp/X?$s&digits=11" to "验证码位数无效（digits=11），应为 4~10 位",
            "otpauth://totp/X?$s&period=0" to "刷新周期无效（period=0），应大于 0 秒",
            "otpauth://hotp/X?$s&digits=8&period=60" to null,
        )
        // The link is used as the assertion message, so a failure names its case.
        for ((link, reason) in cases) assertEquals(link, reason, OTPUriParser.validate(link))
    }
}
