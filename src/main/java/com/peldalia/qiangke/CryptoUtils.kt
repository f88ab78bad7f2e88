/*
 * Turns a plaintext string into ciphertext text, either RSA with PKCS#1 padding as lowercase hex
 * or DES and Triple DES as Base64. Each method catches any exception, prints its stack trace and
 * returns an empty string, so callers can only detect failure by an empty result. The symmetric
 * methods build their key from the first 8 UTF-8 bytes of the key string, zero-filled when
 * shorter. The methods keep no state; the only shared member is the hex table used by the RSA
 * path.
 */
package com.peldalia.qiangke

import java.math.BigInteger
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import org.bouncycastle.crypto.encodings.PKCS1Encoding
import org.bouncycastle.crypto.engines.RSAEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.RSAKeyParameters

object CryptoUtils {

    /** RSA加密（公钥: modulus hex, exponent decimal） */
    fun encryptByRSA(plaintext: String, modulusHex: String, exponentDec: String): String {
        // The modulus is parsed as base 16 and the exponent as base 10, and a malformed string
        // throws and yields "". processBlock encrypts a single block, so plaintext longer than the
        // modulus length minus 11 bytes of PKCS#1 overhead fails; a 1024-bit modulus allows 128 -
        // 11 = 117 bytes.
        return try {
            val modulus = BigInteger(modulusHex, 16)
            val exponent = BigInteger(exponentDec, 10)
            val pubKey = RSAKeyParameters(false, modulus, exponent)
            val engine = PKCS1Encoding(RSAEngine())
            engine.init(true, pubKey)
            val plainBytes = plaintext.toByteArray(Charsets.UTF_8)
            val encrypted = engine.processBlock(plainBytes, 0, plainBytes.size)
            bytesToHex(encrypted)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /** 3DES-CBC加密（密钥来自LT token, PKCS7填充） */
    fun encryptByTripleDES(message: String, lt: String): String {
        return try {
            // Key: LT padded/truncated to 8 bytes, repeated 3x = 24 bytes
            val ltBytes = lt.toByteArray(Charsets.UTF_8)
            // This buffer serves as both the IV and the 8-byte key block. A 5-byte LT leaves three
            // trailing zero bytes, and a 20-byte LT keeps only its first 8.
            val ivBytes = ByteArray(8)
            System.arraycopy(ltBytes, 0, ivBytes, 0, minOf(ltBytes.size, 8))
            // Three copies of the same 8 bytes give the 24 bytes that DESedeEngine accepts as a
            // key.
            val keyBytes = ivBytes + ivBytes + ivBytes

            val cbcCipher = CBCBlockCipher(org.bouncycastle.crypto.engines.DESedeEngine())
            val cipher = PaddedBufferedBlockCipher(cbcCipher, org.bouncycastle.crypto.paddings.PKCS7Padding())
            cipher.init(true, ParametersWithIV(KeyParameter(keyBytes), ivBytes))

            val input = message.toByteArray(Charsets.UTF_8)
            // getOutputSize reserves room for padding, and PKCS7 always adds 1 to 8 bytes, so 13
            // input bytes become 16 and 16 become 24. copyOf(len) keeps only the bytes actually
            // written.
            val output = ByteArray(cipher.getOutputSize(input.size))
            var len = cipher.processBytes(input, 0, input.size, output, 0)
            len += cipher.doFinal(output, len)
            Base64.getEncoder().encodeToString(output.copyOf(len))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /** 3DES-ECB加密（密钥来自LT token, PKCS7填充） */
    fun encryptByTripleDESEcb(message: String, lt: String): String {
        return try {
            val ltBytes = lt.toByteArray(Charsets.UTF_8)
            // The key is derived the same way as in the CBC method, but no IV is used because
            // blocks are encrypted independently.
            val keyBytes = ByteArray(8)
            System.arraycopy(ltBytes, 0, keyBytes, 0, minOf(ltBytes.size, 8))
            val key24 = ByteArray(24)
            System.arraycopy(keyBytes, 0, key24, 0, 8)
            System.arraycopy(keyBytes, 0, key24, 8, 8)
            System.arraycopy(keyBytes, 0, key24, 16, 8)

            val cipher = PaddedBufferedBlockCipher(org.bouncycastle.crypto.engines.DESedeEngine(), org.bouncycastle.crypto.paddings.PKCS7Padding())
            cipher.init(true, KeyParameter(key24))

            val input = message.toByteArray(Charsets.UTF_8)
            val output = ByteArray(cipher.getOutputSize(input.size))
            var len = cipher.processBytes(input, 0, input.size, output, 0)
            len += cipher.doFinal(output, len)
            Base64.getEncoder().encodeToString(output.copyOf(len))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /** DES-ECB加密（密钥取前8字节, PKCS5Padding） */
    fun encryptByDES(message: String, secretKey: String): String {
        return try {
            val ltBytes = secretKey.toByteArray(Charsets.UTF_8)
            val keyBytes = ByteArray(8)
            // DESKeySpec needs at least 8 bytes, so a short key string must be zero-filled into
            // this fixed buffer first.
            System.arraycopy(ltBytes, 0, keyBytes, 0, minOf(ltBytes.size, 8))
            val desKeySpec = DESKeySpec(keyBytes)
            val keyFactory = SecretKeyFactory.getInstance("DES")
            val key = keyFactory.generateSecret(desKeySpec)
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            Base64.getEncoder().encodeToString(cipher.doFinal(message.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private val HEX_CHARS = "0123456789abcdef".toCharArray()

    /**
     * Each byte is masked with 0xFF so negative bytes map to 0–255, and the high nibble is written
     * before the low one. For example, -1 becomes 255 and then "ff", so the output is always twice
     * the input length.
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val chars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xFF
            chars[i * 2] = HEX_CHARS[v ushr 4]
            chars[i * 2 + 1] = HEX_CHARS[v and 0x0F]
        }
        return String(chars)
    }
}
