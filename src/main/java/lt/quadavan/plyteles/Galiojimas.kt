/*
 * Keeps the access-validity state (expiry `iki`, last seen time `matyta` and whether the stored
 * signature matched) in memory, loads it from preferences and checks it with a signature over the
 * text "iki|matyta". `atnaujink` asks the server and, on a definite answer, stores the result
 * through `irasyk`, which rewrites both the values and the signature together. `leidziama` passes
 * the in-memory state to `GaliojimoTaisykle` and now and then saves the seen time. Until `ikelk`
 * has run, `geras` stays false, so `leidziama` returns false.
 */
package lt.quadavan.plyteles

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.SecretKey

/**
 * Prieigos galiojimas fone: saugomas pasirašytas nustatymuose ir tikrinamas pagal
 * [GaliojimoTaisykle].
 */
internal object Galiojimas {

    private const val ME = "https://paslauga.example/api/me"

    /**
     * These fields are volatile because `galiojaIki` and `leidziama` read them without taking the
     * object's lock.
     */
    @Volatile
    private var geras = false
    @Volatile
    private var iki = 0L
    @Volatile
    private var matyta = 0L

    /** Paskutinė į nustatymus įrašyta [matyta] vertė. */
    @Volatile
    private var irasytaMatyta = 0L

    private fun preferences(): SharedPreferences =
        Siuntimai.kontekstas.getSharedPreferences("plyteles", Context.MODE_PRIVATE)

    private fun raktas(): SecretKey = Sifras.raktas(Siuntimai.kontekstas)

    /**
     * Įkelia galiojimą iš nustatymų ir patikrina jo parašą.
     */
    @Synchronized
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun ikelk() {
        iki = preferences().getLong("galiojaIki", 0L)
        matyta = preferences().getLong("matyta", 0L)
        irasytaMatyta = matyta
        // If either stored number is changed without a matching signature, `geras` becomes false
        // and `leidziama` refuses access whatever the expiry is.
        geras = preferences().getString("galiojimoParasas", "") ==
            SifroBranduolys.parasas(raktas(), "$iki|$matyta")
    }

    @Synchronized
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun irasyk(naujasIki: Long, naujaMatyta: Long) {
        // Memory is updated at once, but `apply()` writes to disk asynchronously.
        iki = naujasIki; matyta = naujaMatyta; geras = true; irasytaMatyta = naujaMatyta
        preferences().edit()
            .putLong("galiojaIki", iki).putLong("matyta", matyta)
            .putString(
                "galiojimoParasas",
                SifroBranduolys.parasas(raktas(), "$iki|$matyta"),
            )
            .apply()
    }

    /**
     * Atnaujina galiojimą iš `GET /api/me`: 401 ar 3xx atima prieigą, 200 įrašo naują
     * galiojimo pabaigą. Be ryšio ar kitu atveju nieko nekeičia.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun atnaujink() {
        val jungtis = try {
            URL(ME).openConnection() as HttpURLConnection
        } catch (x: IOException) {
            return
        }
        try {
            jungtis.connectTimeout = 15_000
            jungtis.readTimeout = 20_000
            jungtis.useCaches = false
            jungtis.setRequestProperty("User-Agent", "PlyteliuProgramele/1.0 (Android)")
            Pateikejas.sesija(jungtis, ME)
            val kodas = jungtis.responseCode
            // The new seen time is computed before the response code is checked, so both the 200
            // path and the revoke path store it. `getDate()` returns 0 when there is no Date
            // header, so it falls back to the larger of the device clock and the old value.
            val naujaMatyta = GaliojimoTaisykle.matyta(
                serverioMs = jungtis.getDate(),
                dabarMs = System.currentTimeMillis(),
                matytaMs = matyta,
            )
            when {
                kodas == 200 -> {
                    val tekstas = jungtis.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
                    // A body that cannot be parsed leaves the state unchanged.
                    val parsuotas = GaliojimoTaisykle.isMe(tekstas) ?: return
                    irasyk(parsuotas, naujaMatyta)
                }
                // Stores expiry 0, which `GaliojimoTaisykle` treats as no access.
                kodas == 401 || kodas in 300..399 -> irasyk(0L, naujaMatyta)
                else -> return
            }
        } catch (x: IOException) {
        } finally {
            jungtis.disconnect()
        }
    }

    /** Galiojimo pabaigos laikas (sekundėmis). */
    fun galiojaIki(): Long = iki

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun leidziama(): Boolean {
        val dabarMs = System.currentTimeMillis()
        val leidziama = GaliojimoTaisykle.leidziama(
            galiojaIki = iki,
            matytaMs = matyta,
            dabarMs = dabarMs,
            parasasGeras = geras,
        )
        // Matytą laiką įrašo ne dažniau kaip kas 10 minučių.
        if (leidziama && dabarMs - irasytaMatyta > 10 * 60_000L) {
            // For example, with `irasytaMatyta` at 0 and the clock at 700000 ms, the gap is over
            // 600000, so the values are written again. `maxOf` keeps a server time that is ahead
            // of the device clock from being pulled back.
            irasyk(iki, maxOf(matyta, dabarMs))
        }
        return leidziama
    }
}
