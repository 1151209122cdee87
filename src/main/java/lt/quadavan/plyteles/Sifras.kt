package lt.quadavan.plyteles

import android.content.Context
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Įrenginio AES raktas plytelėms ir galiojimo parašui. Sukuriamas vieną kartą ir laikomas
 * programos privačiame kataloge; šifruoja [SifroBranduolys].
 */
object Sifras {

    private const val FAILAS = "plyteliu_raktas"

    @Volatile private var turimas: SecretKey? = null

    /** Įrenginio raktas: perskaitomas iš failo, o jo nesant — sukuriamas ir įrašomas. */
    @Synchronized
    fun raktas(ctx: Context): SecretKey = turimas ?: run {
        val f = File(ctx.noBackupFilesDir, FAILAS)
        val b = if (f.exists()) f.readBytes() else {
            val naujas = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // Written to a side file first, so a cut-off write never leaves half a key.
            val laikinas = File(f.path + ".tmp")
            laikinas.writeBytes(naujas)
            laikinas.renameTo(f)
            naujas
        }
        SecretKeySpec(b, "AES").also { turimas = it }
    }

    private fun raktas(): SecretKey = turimas ?: raktas(Siuntimai.kontekstas)

    fun raktoId(): String = SifroBranduolys.raktoId(raktas())

    fun uzsifruok(d: ByteArray, aad: ByteArray): ByteArray =
        SifroBranduolys.uzsifruok(raktas(), d, aad)

    fun issifruok(blob: ByteArray, aad: ByteArray): ByteArray? =
        SifroBranduolys.issifruok(raktas(), blob, aad)
}
