package com.td.authenticator.domain.totp

import com.td.authenticator.domain.model.Algorithm
import com.td.authenticator.util.Constants
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TOTP 算法核心实现
 */
object TOTPGenerator {

    /**
     * 根据当前时间步长生成 TOTP 验证码
     * @param secret Base32 编码的密钥
     * @param period TOTP 刷新周期（秒）
     * @param digits 验证码位数
     * @param algorithm 哈希算法
     * @return 验证码字符串（长度等于 digits）
     */
    fun generateTOTP(
        secret: String,
        period: Int = Constants.DEFAULT_PERIOD,
        digits: Int = Constants.DEFAULT_DIGITS,
        algorithm: Algorithm = Algorithm.SHA1
    ): String {
        // RFC 6238: T = (Current Unix Time - T0) / TS
        // T0 = 0, TS = period
        val timestamp = System.currentTimeMillis() / 1000
        // period must be positive, since 0 throws ArithmeticException. At 59 s with period 30, the
        // step is 1.
        val timeStep = timestamp / period
        return generateHOTP(secret, timeStep, digits, algorithm)
    }

    /**
     * 生成 HOTP 验证码
     * @param secret Base32 编码的密钥
     * @param counter 计数器值
     * @param digits 验证码位数
     * @param algorithm 哈希算法
     * @return 验证码字符串
     */
    fun generateHOTP(
        secret: String,
        counter: Long,
        digits: Int = Constants.DEFAULT_DIGITS,
        algorithm: Algorithm = Algorithm.SHA1
    ): String {
        // Throws IllegalArgumentException for non-Base32 characters.
        val key = Base32.decode(secret)
        val counterBytes = longToBytes(counter)
        val hmac = hmacSha(key, counterBytes, algorithm)

        // Dynamic Truncation
        val truncated = truncate(hmac, digits)

        // 补零到指定位数
        return truncated.toString().padStart(digits, '0')
    }

    /**
     * 获取当前时间距离下一次验证码刷新的剩余秒数
     * @param period 刷新周期（秒）
     * @return 剩余秒数
     */
    fun getRemainingSeconds(period: Int = Constants.DEFAULT_PERIOD): Int {
        val timestamp = System.currentTimeMillis() / 1000
        // The result is in 1..period and is never 0. At 59 s with period 30 it is 1; at 60 s it is
        // 30.
        return (period - (timestamp % period)).toInt()
    }

    /**
     * 获取当前的时间步长
     * @param period 刷新周期（秒）
     * @return 时间步长
     */
    fun getTimeStep(period: Int = Constants.DEFAULT_PERIOD): Long {
        val timestamp = System.currentTimeMillis() / 1000
        // Uses the same formula as generateTOTP, so a change in this value marks a new code.
        return timestamp / period
    }

    /**
     * HMAC-SHA 计算
     */
    private fun hmacSha(key: ByteArray, data: ByteArray, algorithm: Algorithm): ByteArray {
        val macAlgorithm = when (algorithm) {
            Algorithm.SHA1 -> "HmacSHA1"
            Algorithm.SHA256 -> "HmacSHA256"
            Algorithm.SHA512 -> "HmacSHA512"
        }
        // Creates a new Mac per call, so concurrent calls share no state.
        val mac = Mac.getInstance(macAlgorithm)
        val secretKey = SecretKeySpec(key, macAlgorithm)
        mac.init(secretKey)
        return mac.doFinal(data)
    }

    /**
     * Dynamic Truncation
     * 从 HMAC 结果中提取指定位数的数字
     */
    private fun truncate(hmac: ByteArray, digits: Int): Long {
        // 取最后一字节的低 4 位作为偏移量
        val offset = hmac.last().toInt() and 0x0F

        // 从 offset 开始取 4 字节，清除最高位
        val binary = (hmac[offset].toInt() and 0x7F).shl(24) or
                ((hmac[offset + 1].toInt() and 0xFF).shl(16)) or
                ((hmac[offset + 2].toInt() and 0xFF).shl(8)) or
                (hmac[offset + 3].toInt() and 0xFF)

        // 计算模数
        var mod = 1L
        // For example, digits 6 gives mod 1000000.
        for (i in 0 until digits) {
            mod *= 10
        }

        // offset is 0..15, so bytes up to index 18 are read, which fits the 20-byte SHA-1 output.
        // Masking the top bit keeps binary at most 2147483647, so digits 10 returns it whole.
        return binary % mod
    }

    /**
     * 将 Long 转换为 8 字节大端序字节数组
     */
    private fun longToBytes(value: Long): ByteArray {
        val bytes = ByteArray(8)
        for (i in 0 until 8) {
            // Big-endian: counter 1 becomes seven zero bytes followed by 0x01.
            bytes[i] = ((value shr (56 - i * 8)) and 0xFF).toByte()
        }
        return bytes
    }
}
