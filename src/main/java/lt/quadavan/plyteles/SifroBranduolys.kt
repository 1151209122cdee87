/*
 * AES-GCM encryption for tile bytes, with additional authenticated data built from the map name,
 * zoom, x, y and a free flag, so a blob only decrypts in the context it was sealed for. The output
 * is one marker byte, a random 12-byte IV, then the ciphertext with its 128-bit tag, and
 * decryption returns null instead of throwing when the format or authentication fails. Alongside
 * sit a hex HMAC-SHA256 signature and a short key identifier.
 */
package lt.quadavan.plyteles

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SifroBranduolys {

    const val ZYMA: Byte = 1
    private const val ZYMES_BITAI = 128
    private const val IV = 12

    private val atsitiktinis = SecureRandom()

    /** Kontekstas, kuris plytelę susieja su konkrečia vieta. Padeda, kad
     * vienos plytelės nebūtų galima perkelti į kitą koordinatę nepastebėjus. */
    fun aad(zemelapis: String, z: Int, x: Int, y: Int, nemokamas: Boolean): ByteArray =
        "$zemelapis/$z/$x/$y/${if (nemokamas) 1 else 0}".toByteArray()

    /** Rezultatas: ZYMA + IV + šifruoti duomenys su GCM žyme. */
    fun uzsifruok(raktas: SecretKey, d: ByteArray, aad: ByteArray): ByteArray {
        // A fresh random IV is needed on every call, because reusing a GCM nonce under the same
        // key breaks both secrecy and the tag.
        val iv = ByteArray(IV).also { atsitiktinis.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, raktas, GCMParameterSpec(ZYMES_BITAI, iv))
        c.updateAAD(aad)
        // Layout example: 100 plaintext bytes give 1 + 12 + 100 + 16 = 129 bytes.
        return byteArrayOf(ZYMA) + iv + c.doFinal(d)
    }

    fun issifruok(raktas: SecretKey, blob: ByteArray, aad: ByteArray): ByteArray? {
        // 29 bytes is the smallest valid blob, the marker plus the IV plus the tag, which holds an
        // empty plaintext.
        if (blob.size < 1 + IV + 16 || blob[0] != ZYMA) return null
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, raktas, GCMParameterSpec(ZYMES_BITAI, blob, 1, IV))
            c.updateAAD(aad)
            // A wrong key, different aad or altered bytes make the tag check throw a
            // GeneralSecurityException, which is turned into null.
            c.doFinal(blob, 1 + IV, blob.size - 1 - IV)
        } catch (e: GeneralSecurityException) {
            null
        }
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** HMAC-SHA256 parašas šešioliktainiu pavidalu. */
    fun parasas(raktas: SecretKey, tekstas: String): String {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(raktas.encoded, "HmacSHA256"))
        return hex(m.doFinal(tekstas.toByteArray()))
    }

    /**
     * The first 8 digest bytes become 16 hex characters.
     */
    fun raktoId(raktas: SecretKey): String =
        hex(MessageDigest.getInstance("SHA-256").digest(raktas.encoded).copyOf(8))
}
