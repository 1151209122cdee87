/*
 * Downloads map tiles from a {z}/{x}/{y} URL template using six worker threads that share one
 * index counter over the queue. Each response body is encrypted with its location's aad, and empty
 * tiles are stored with null data. Results go to a buffer under a lock and are written to Saugykla
 * in batches. Workers stop when a shared flag is set: by the user, when sending is not allowed,
 * after 30 failures in a row, on a full disk or on any exception. Once the pool ends, a separate
 * thread writes what is left, reports at most one of the wifi wait, the error or the finished
 * callback, and then calls pabaiga. Set the callbacks before pradek, because they run on worker or
 * finishing threads.
 */
package lt.quadavan.plyteles

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Siunčia plyteles pakete ir kas kartą patikrina tinklą.
 */
class Siuntejas(
    val id: String,
    private val saugykla: Saugykla,
    private val saltinis: String,
    private val eile: List<Triple<Int, Int, Int>>,
    private val visoPlyteliu: Long,
    private val jauBuvo: Long,
    private val aad: (Int, Int, Int) -> ByteArray,
    private val leidziama: () -> Boolean = { true }
) {
    companion object {
        const val PAKETAS = 200
        const val LYGIAGRECIAI = 6
        const val BANDYMAI = 3

        /** Tiek nesėkmių iš eilės - laikom, kad dingo ryšys. */
        const val DINGO_RYSYS = 30
        /** Eiga pranešama ne dažniau nei kartą per sekundę. */
        const val PRANESIMO_TARPAS_MS = 1_000L
        const val NARSYKLE = "QuadavanProgramele/1.0 (Android)"
        const val LAUKIA_WIFI = "laukia_wifi"
    }

    // Arguments are the tiles done including earlier runs, the total, and saugykla.baitai.
    var eiga: ((Long, Long, Long) -> Unit)? = null
    var baigta: ((Long, Long) -> Unit)? = null
    var klaida: ((String) -> Unit)? = null
    var laukiaWifi: (() -> Unit)? = null
    var pabaiga: (() -> Unit)? = null

    @Volatile private var sustabdyta = false
    /** Sustojimo priežastis, jei sustota ne vartotojo valia. */
    @Volatile private var priezastis: String? = null
    // Because of getAndIncrement, each queue index is taken by only one worker.
    private val kitas = AtomicInteger(0)
    private val apdorota = AtomicInteger(0)
    private val nepavyko = AtomicInteger(0)
    // These are failures in a row across all workers, and any success resets the count to zero.
    private val isEiles = AtomicInteger(0)
    private val paketas = ArrayList<Saugykla.Plytele>()
    private val uzraktas = Any()
    private val gijos = Executors.newFixedThreadPool(LYGIAGRECIAI)
    // This value is read and written only under uzraktas.
    private var paskutinisPranesimas = 0L

    fun pradek() {
        // saugiai turns an exception in one worker into a stop for all of them.
        for (i in 0 until LYGIAGRECIAI) gijos.execute { saugiai { dirbk() } }
        gijos.shutdown()
        Thread({
            // After shutdown, termination comes only when every worker loop has returned.
            gijos.awaitTermination(7, TimeUnit.DAYS)
            // Errors in uzbaik are swallowed so pabaiga still runs.
            try { uzbaik() } catch (_: Throwable) {}
            try { pabaiga?.invoke() } catch (_: Throwable) {}
        }, "plyteles-$id").start()
    }

    fun sustabdyk() {
        // This only raises the flag: a request already in flight finishes, and buffered tiles are
        // still written by uzbaik.
        sustabdyta = true
    }

    val dirba get() = !gijos.isTerminated

    /** Jau atsiųsta - anksčiau buvusi + šį kartą dirbta. */
    val atsiusta get() = jauBuvo + apdorota.get()
    val viso get() = visoPlyteliu

    private fun saugiai(f: () -> Unit) {
        try {
            f()
        } catch (t: Throwable) {
            // An earlier cause or a user stop is kept rather than overwritten.
            if (!sustabdyta) priezastis = "Siuntimas nutrūko: ${t.javaClass.simpleName}"
            sustabdyta = true
        }
    }

    // Example: "h/{z}/{x}/{y}.png" with 3, 4, 5 becomes "h/3/4/5.png".
    private fun adresas(z: Int, x: Int, y: Int) =
        saltinis.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")

    private fun gauk(url: String): Atsakas {
        var s = ""
        repeat(BANDYMAI) { bandymas ->
            if (sustabdyta) return Atsakas.Klaida("sustabdyta")
            // There are up to three attempts, waiting 1 s before the second and 3 s before the
            // third.
            if (bandymas > 0) Thread.sleep(if (bandymas == 1) 1_000L else 3_000L)
            val rys = try {
                URL(url).openConnection() as HttpURLConnection
            } catch (e: IOException) {
                s = e.message ?: "ryšys"
                return@repeat
            }
            rys.connectTimeout = 15_000
            rys.readTimeout = 30_000
            rys.useCaches = false
            rys.setRequestProperty("User-Agent", NARSYKLE)
            Pateikejas.sesija(rys, url)
            try {
                val kodas = rys.responseCode
                when {
                    // These outcomes return at once without a retry.
                    kodas == 200 && !Pateikejas.paveikslas(rys) ->
                        return Atsakas.Klaida("ne plytelė")
                    kodas in 300..399 ->
                        return Atsakas.Klaida("reikia prisijungti")
                    kodas == 200 -> {
                        val d = rys.inputStream.use { it.readBytes() }
                        // An empty 200 body counts as an empty tile, the same as 204.
                        return if (d.isEmpty()) Atsakas.Tuscia else Atsakas.Gera(d)
                    }
                    kodas == 204 -> return Atsakas.Tuscia
                    else -> {
                        s = "HTTP $kodas"
                        // A 5xx, a 429 or any other non-4xx code is retried, while other 4xx codes
                        // fail at once. So 404 fails immediately, but 503 gives "HTTP 503" only
                        // after the third attempt.
                        if (kodas !in 400..499 || kodas == 429) return@repeat
                        return Atsakas.Klaida(s)
                    }
                }
            } catch (e: IOException) {
                // The exception is recorded and the loop moves on to the next attempt, while
                // finally disconnects on every path, returns included.
                s = e.javaClass.simpleName
            } finally {
                rys.disconnect()
            }
        }
        // This carries the failure text of the last attempt.
        return Atsakas.Klaida(s)
    }

    private fun dirbk() {
        while (!sustabdyta) {
            // Siųsti dabar neleidžiama (pvz., nėra Wi-Fi) - sustojam ir laukiam.
            if (!leidziama()) {
                if (!sustabdyta) priezastis = LAUKIA_WIFI
                sustabdyta = true
                return
            }
            val i = kitas.getAndIncrement()
            if (i >= eile.size) return
            val (z, x, y) = eile[i]

            when (val a = gauk(adresas(z, x, y))) {
                is Atsakas.Gera -> {
                    isEiles.set(0)
                    val aad = aad(z, x, y)
                    atlikta(Saugykla.Plytele(z, x, y, Sifras.uzsifruok(a.d, aad)))
                }
                is Atsakas.Tuscia -> {
                    isEiles.set(0)
                    atlikta(Saugykla.Plytele(z, x, y, null)) // plytelė žinoma kaip tuščia
                }
                is Atsakas.Klaida -> {
                    // A failure caused by stopping is not counted.
                    if (sustabdyta) return
                    nepavyko.incrementAndGet()
                    // Example: 30 failed tiles in a row, each already tried three times, stop
                    // every worker.
                    if (isEiles.incrementAndGet() >= DINGO_RYSYS) {
                        priezastis = "Dingo ryšys - atsiųsta dalis išsaugota, tęsti galima vėliau."
                        sustabdyta = true
                        return
                    }
                }
            }
        }
    }

    private fun atlikta(p: Saugykla.Plytele) {
        val irasyt: List<Saugykla.Plytele>
        val pranesti: Boolean
        // The lock guards paketas and paskutinisPranesimas. The batch is copied out here so the
        // database write happens outside the lock.
        synchronized(uzraktas) {
            apdorota.incrementAndGet()
            paketas.add(p)
            val dabar = System.currentTimeMillis()
            pranesti = dabar - paskutinisPranesimas >= PRANESIMO_TARPAS_MS
            if (pranesti) paskutinisPranesimas = dabar
            // The buffer is flushed at 200 tiles or whenever a progress report is due, which is at
            // most once per second.
            irasyt = if (paketas.size >= PAKETAS || pranesti) {
                ArrayList(paketas).also { paketas.clear() }
            } else emptyList()
        }
        // Eigą pranešam, jei nebuvo ką rašyti arba įrašyti pavyko.
        if ((irasyt.isEmpty() || irasyk(irasyt)) && pranesti)
            eiga?.invoke(jauBuvo + apdorota.get(), visoPlyteliu, saugykla.baitai)
    }

    // Returns false only when the disk is full, which also stops all workers. Other exceptions
    // propagate to saugiai.
    private fun irasyk(p: List<Saugykla.Plytele>) = try {
        // Gijos rašo vienu metu - rašymą sinchronizuojam per saugyklą.
        synchronized(saugykla) { saugykla.idekPaketa(p) }
        true
    } catch (e: android.database.sqlite.SQLiteFullException) {
        priezastis = "Telefone baigėsi vieta. Atsiųsta dalis išsaugota."
        sustabdyta = true
        false
    }

    private fun uzbaik() {
        val liko: ArrayList<Saugykla.Plytele>
        synchronized(uzraktas) {
            // Tiles still buffered are written after every worker has ended, whatever the reason.
            liko = ArrayList(paketas)
            paketas.clear()
        }
        irasyk(liko)
        // Order matters: the wifi wait comes first, then any recorded cause, then a plain user
        // stop, which writes nothing. Any failed tiles come next, and only a clean run is marked
        // done, with epoch seconds.
        when {
            priezastis == LAUKIA_WIFI -> {
                saugykla.rasyk("busena", LAUKIA_WIFI)
                laukiaWifi?.invoke()
            }
            priezastis != null -> klaida?.invoke(priezastis!!)
            sustabdyta -> { /* vartotojas pats - nieko į saugyklą nerašom */ }
            nepavyko.get() > 0 ->
                klaida?.invoke("Nepavyko atsiųsti ${nepavyko.get()} plytelių. Spauskite „Tęsti“, kai bus ryšys.")
            else -> {
                saugykla.rasyk("baigta", "${System.currentTimeMillis() / 1000}")
                saugykla.rasyk("busena", "baigta")
                // These totals come from storage, not from this run's counters.
                baigta?.invoke(saugykla.apdorota, saugykla.baitai)
            }
        }
    }

    // Gera holds the body, Tuscia is a known empty tile, and Klaida carries the failure text.
    private sealed class Atsakas {
        class Gera(val d: ByteArray) : Atsakas()
        object Tuscia : Atsakas()
        class Klaida(val kas: String) : Atsakas()
    }
}
