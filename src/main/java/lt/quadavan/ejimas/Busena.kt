package lt.quadavan.ejimas

import org.json.JSONObject

/**
 * Procesu globalus įvykių tiltas paslauga -> plugin.
 */
object Busena {
    @Volatile var klausytojas: ((vardas: String, duomenys: JSONObject) -> Unit)? = null

    /** (laikas ms, aprašas) paskutinio baigto ėjimo. */
    @Volatile var paskBaigta: Pair<Long, JSONObject>? = null

    /** Ar ciklas vyksta. */
    @Volatile var vyksta: Boolean = false

    fun pranesk(vardas: String, d: JSONObject) {
        // A failing listener must not reach the sender, so its exception is dropped and that event
        // is lost.
        try { klausytojas?.invoke(vardas, d) } catch (_: Exception) {}
    }
}
