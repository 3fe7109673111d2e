/*
 * Converts between raw bytes and the 32-symbol alphabet. Decode feeds each symbol's 5 bits into a
 * 64-bit accumulator and writes out a byte whenever 8 bits are ready. Encode splits the bytes into
 * a list of bits, regroups them in fives, and pads the text to a multiple of eight characters.
 * Only decode uses the lookup table, which is built once from the alphabet.
 */
package com.td.authenticator.domain.totp

/**
 * Base32 编码/解码工具类
 * 符合 RFC 4648 标准
 */
object Base32 {

    private const val BASE32_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    /**
     * The table covers codes 0 to 127, and -1 marks any character outside the alphabet. Lowercase
     * input must therefore be uppercased before lookup.
     */
    private val BASE32_LOOKUP = IntArray(128) { -1 }.also { arr ->
        BASE32_CHARS.forEachIndexed { index, c ->
            arr[c.code] = index
        }
    }

    /**
     * 解码 Base32 字符串
     * @param base32 Base32 编码字符串
     * @return 解码后的字节数组
     */
    fun decode(base32: String): ByteArray {
        val input = base32.uppercase().replace("=", "").replace(" ", "")
        if (input.isEmpty()) return ByteArray(0)

        // Trailing bits are floored away. For example, 16 symbols give 80 bits, which is 10 bytes,
        // while 7 symbols give 35 bits, so 4 bytes are written and the last 3 bits are dropped.
        val output = ByteArray(input.length * 5 / 8)
        var buffer = 0L
        var bitsLeft = 0
        var outputIndex = 0

        for (char in input) {
            require(char.code < BASE32_LOOKUP.size && BASE32_LOOKUP[char.code] >= 0) {
                "无效的 Base32 字符: '$char'，请检查密钥是否正确"
            }

            buffer = (buffer shl 5) or (BASE32_LOOKUP[char.code].toLong() and 0x1F)
            bitsLeft += 5

            if (bitsLeft >= 8) {
                bitsLeft -= 8
                // Takes the 8 bits just above the bitsLeft unread bits. Older bits stay in the
                // buffer but are masked off by 0xFF.
                output[outputIndex++] = ((buffer shr bitsLeft) and 0xFF).toByte()
            }
        }

        return output
    }

    /**
     * 编码字节数组为 Base32 字符串
     * @param data 字节数组
     * @return Base32 编码字符串
     */
    fun encode(data: ByteArray): String {
        if (data.isEmpty()) return ""

        val bits = mutableListOf<Int>()
        for (byte in data) {
            val value = byte.toInt() and 0xFF
            for (j in 7 downTo 0) {
                bits.add((value shr j) and 1)
            }
        }

        val result = StringBuilder()
        var i = 0
        while (i < bits.size) {
            val chunk = bits.subList(i, minOf(i + 5, bits.size))
            var byte = 0
            for (bit in chunk) {
                byte = (byte shl 1) or bit
            }
            // A short last chunk is left-aligned. For one byte, the 8 bits split into chunks of 5
            // and 3, and the 3-bit chunk is shifted by 2, giving two symbols followed by six '='.
            byte = byte shl (5 - chunk.size)
            result.append(BASE32_CHARS[byte])
            i += 5
        }

        // 添加填充
        while (result.length % 8 != 0) {
            result.append('=')
        }

        return result.toString()
    }
}
