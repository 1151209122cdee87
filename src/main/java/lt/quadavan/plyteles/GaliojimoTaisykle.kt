package lt.quadavan.plyteles

import org.json.JSONException
import org.json.JSONObject

/**
 * Grynas prieigos galiojimo sprendimas.
 */
internal object GaliojimoTaisykle {

    /** Kiek sekundžių po galiojimo pabaigos prieiga dar leidžiama. */
    const val MALONE_S = 3 * 24 * 3600L

    /** Kiek laikrodis gali atsilikti nuo paskutinio matyto laiko, kol prieiga atmetama. */
    private const val LAIKRODZIO_PAKLAIDA_MS = 60 * 60 * 1000L

    /**
     * Ar prieiga leidžiama dabar. Reikia galiojančio parašo; -1 reiškia neribotą prieigą,
     * 0 ar mažiau — jokios. Laikrodžiui atsukus atgal daugiau nei paklaida, prieiga atmetama.
     */
    fun leidziama(
        galiojaIki: Long,
        matytaMs: Long,
        dabarMs: Long,
        parasasGeras: Boolean,
    ): Boolean {
        if (!parasasGeras) return false
        // This check must come before the `<= 0` check, because -1 also satisfies it.
        if (galiojaIki == -1L) return true
        if (galiojaIki <= 0L) return false
        // Example: with matyta at 10:00, a device clock at 8:30 is rejected and one at 9:30 is
        // accepted.
        if (dabarMs < matytaMs - LAIKRODZIO_PAKLAIDA_MS) return false
        // dabarMs is in milliseconds and galiojaIki in seconds. Access lasts 259200 s (3 days)
        // past galiojaIki.
        return dabarMs / 1000 <= galiojaIki + MALONE_S
    }

    /**
     * Nauja matyta vertė: serverio laikas, jei jis žinomas, kitaip didesnis iš
     * įrenginio laiko ir ankstesnės vertės.
     */
    fun matyta(serverioMs: Long, dabarMs: Long, matytaMs: Long): Long =
        if (serverioMs > 0L) serverioMs else maxOf(dabarMs, matytaMs)

    /**
     * Išskaito `/api/me` atsakymą.
     *
     * @return -1, kai prieiga neribota; `expires_at` reikšmę, kai ji teigiama; kitaip null.
     */
    fun isMe(tekstas: String): Long? {
        val isaup = try {
            JSONObject(tekstas)
        } catch (x: JSONException) {
            return null
        }
        if (isaup.optBoolean("unlimited", false)) return -1L
        if (!isaup.has("expires_at")) return null
        // An explicit null means unlimited access; a missing key means the response cannot be
        // used.
        if (isaup.isNull("expires_at")) return -1L
        // A value that is not numeric or not positive gives null.
        return isaup.optLong("expires_at", 0L).takeIf { it > 0L }
    }
}
