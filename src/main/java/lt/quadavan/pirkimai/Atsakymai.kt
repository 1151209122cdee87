package lt.quadavan.pirkimai

import com.android.billingclient.api.Purchase

/**
 * Google Play atsakymų kodų vertimas į JS pusei grąžinamas eilutes:
 * būsenas, klaidų kodus ir žinutes lietuviškai.
 */
object Atsakymai {

    /**
     * Codes are BillingResponseCode values: 0 OK, 1 user cancelled, 7 already owned; every other
     * code reports an error.
     */
    fun busena(kodas: Int): String = when (kodas) {
        0 -> "pavyko"
        1 -> "atsaukta"
        7 -> "jau_turi"
        else -> "klaida"
    }

    fun kodas(kodas: Int): String = when (kodas) {
        -1, 2, 3, 12 -> "PLAY_NEPASIEKIAMAS"
        4 -> "NERA_PRODUKTO"
        else -> "KLAIDA_$kodas"
    }

    fun zinute(kodas: Int): String = when (kodas) {
        -1, 2, 3, 12 -> "Google Play nepasiekiamas."
        4 -> "Google Play šio plano nerodo."
        else -> "Google Play klaida $kodas."
    }

    /**
     * Any state but PURCHASED, including pending, reads as waiting.
     */
    fun pirkimo(busena: Int): String = when (busena) {
        Purchase.PurchaseState.PURCHASED -> "pavyko"
        else -> "laukia"
    }
}
