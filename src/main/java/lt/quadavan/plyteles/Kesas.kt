/*
 * Keeps one computed Long tagged with a generation number. pasikeite bumps the generation, so the
 * next imk call recomputes the value.
 */
package lt.quadavan.plyteles

import java.util.concurrent.atomic.AtomicLong

class Kesas {
    @Volatile
    private var irasas: Irasas? = null
    private val karta = AtomicLong()

    private class Irasas(
        val karta: Long,
        val reiksme: Long,
    )

    fun pasikeite() {
        karta.incrementAndGet()
    }

    fun imk(skaiciuok: () -> Long): Long {
        val dabartinė = karta.get()
        irasas?.takeIf { it.karta == dabartinė }?.let { return it.reiksme }
        val reiksme = skaiciuok()
        // The result is cached only if no pasikeite call ran during the computation. A result
        // built from stale input is still returned, but it is not kept.
        if (karta.get() == dabartinė) irasas = Irasas(dabartinė, reiksme)
        return reiksme
    }
}
