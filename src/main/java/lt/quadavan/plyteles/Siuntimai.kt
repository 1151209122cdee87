/*
 * Coordinates tile downloads and updates for regions, with at most DAUGIAUSIA jobs running at once
 * through a shared queue. Queue keys are the bare region id for a download and "atn:" plus the id
 * for an update. pradek and atnaujink each claim a slot, build a Siuntejas from the tiles still
 * missing, and wire its callbacks to free the slot and report through pranesk. baigesi hands the
 * next waiting key to paleisk. Updates fill a separate .atn file that Sritys.pakeiskFaila swaps in
 * on success. paruosk must run first, and restoring unfinished jobs waits for its background work
 * to release ikelta.
 */
package lt.quadavan.plyteles

import android.content.Context
import android.os.StatFs
import com.getcapacitor.JSObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

object Siuntimai {
    /** Kiek siuntimų gali vykti vienu metu. */
    const val DAUGIAUSIA = 2
    /**
     * Written to the "format" key by atnaujink, isNaujo and uzsifruokSena when they mark a store
     * as encrypted.
     */
    const val FORMATAS = "quadavan-sifruota"

    /**
     * Receives an event name ("eiga", "baigta" or "klaida") and its payload; while null, events
     * are dropped, because each call here goes through ?.invoke.
     */
    var pranesk: ((String, JSObject) -> Unit)? = null

    /**
     * Because update keys carry the "atn:" prefix, one region can hold a download slot and an
     * update slot separately.
     */
    private val eile = Eile(DAUGIAUSIA)
    /**
     * Holds the running update per region; paleiskAtnaujinima removes an entry only if it still
     * maps to the same Siuntejas, so a late callback of an old update cannot drop a newer one.
     */
    private val atnaujinimai = ConcurrentHashMap<String, Siuntejas>()
    /** Atšaukti atnaujinimai, kurie dar nebaigė darbo. */
    private val baigiami = HashMap<String, Siuntejas>()
    /**
     * Lock for the paruosta, fone and atkurta flags, so concurrent paruosk calls agree on which
     * one does each one-time step.
     */
    private val paruosimas = Any()
    @Volatile private var paruosta = false
    @Volatile private var fone = false
    @Volatile private var atkurta = false
    /** Atleidžiamas, kai baigtas pradinis paruošimas fone; atkūrimas jo laukia. */
    private val ikelta = CountDownLatch(1)

    /**
     * Set from the first paruosk; leidziama reads it, so downloads cannot be checked before
     * paruosk has run.
     */
    lateinit var kontekstas: Context

    /** Paleidžia kitą eilės darbą atskiroje gijoje. */
    private fun paleisk(kita: String?) {
        // A null key means nothing is waiting for the freed slot.
        if (kita == null) return
        Thread({
            try {
                // The slot is already owned by this key, hence isEiles = true.
                if (kita.startsWith("atn:")) atnaujink(kita.removePrefix("atn:"), isEiles = true)
                else pradek(kita, isEiles = true)
            } catch (t: Throwable) {
                // If starting throws, the key's slot is released here and the next waiting key is
                // launched; otherwise the slot would stay occupied.
                val s = eile.baigesi(kita)
                if (s != null) paleisk(s)
            }
        }, "plyteles-eile").start()
    }

    /** Atlaisvina vietą eilėje ir paleidžia kitą laukiantį darbą. */
    private fun baigesi(raktas: String) {
        paleisk(eile.baigesi(raktas))
    }

    /**
     * Frees both the download and the update slot, drops any waiting entries for either key, stops
     * and unregisters the running download, then stops the update.
     */
    fun sustabdyk(id: String) {
        baigesi(id)
        baigesi("atn:$id")
        eile.isimk(id)
        eile.isimk("atn:$id")
        Sritys.siuntejas(id)?.sustabdyk()
        Sritys.irasykSiunteja(id, null)
        sustabdykAtnaujinima(id)
    }

    /** Ar srities siuntimas ar atnaujinimas laukia eilėje. */
    fun eileje(id: String): Boolean = eile.laukia(id) || eile.laukia("atn:$id")

    /** Pirma išvalo eilę, tik tada stabdo kiekvieną sritį. */
    fun sustabdykVisus(ids: Collection<String>) {
        // Waiting entries are removed first because each sustabdyk calls baigesi, which would
        // otherwise launch another id from this same set.
        for (id in ids) {
            if (eile.laukia(id)) eile.isimk(id)
            if (eile.laukia("atn:$id")) eile.isimk("atn:$id")
        }
        for (id in ids) sustabdyk(id)
    }

    /**
     * Returns true when eile.prasyk grants the key. A refusal for a key that is already waiting,
     * or when dirba is true, is final; otherwise the key is removed and asked for once more. Both
     * callers pass false for dirba.
     */
    private fun gauk(raktas: String, dirba: Boolean): Boolean {
        if (eile.prasyk(raktas)) return true
        if (eile.laukia(raktas) || dirba) return false
        eile.isimk(raktas)
        return eile.prasyk(raktas)
    }

    private fun paleiskAtnaujinima(id: String, s: Siuntejas) {
        // Both maps change under one monitor so atnUzimtas never sees the id in neither map while
        // it is still finishing.
        synchronized(baigiami) {
            atnaujinimai.remove(id, s)
            baigiami.remove(id, s)
        }
    }

    /**
     * Busy means an update is either running or stopped but not yet finished.
     */
    private fun atnUzimtas(id: String): Boolean = synchronized(baigiami) {
        atnaujinimai.containsKey(id) || baigiami.containsKey(id)
    }

    fun paruosk(ctx: Context, atkurti: Boolean = false) {
        val fonoPries: Boolean
        val atkurtiDabar: Boolean
        synchronized(paruosimas) {
            if (!paruosta) {
                // Only the first context is kept, and as the application context.
                if (!this::kontekstas.isInitialized) kontekstas = ctx.applicationContext
                Sritys.paruosk(ctx)
                Tinklas.stebek(kontekstas) { teskLaukiancius() }
                paruosta = true
            }
            // Only the first call sees fone unset, so the background preparation thread starts
            // once.
            fonoPries = fone
            fone = true
            // Restoring happens at most once, and only on a call that asks for it.
            atkurtiDabar = atkurti && !atkurta
            if (atkurtiDabar) atkurta = true
        }
        if (!fonoPries) Thread({
            // Pirmas paruošimas fone: galiojimas ir senų įrašų užšifravimas.
            try { Galiojimas.ikelk(); Galiojimas.atnaujink(); uzsifruokSenus() } catch (_: Throwable) {}
            // Released before Nemokami.atnaujink, so restoring does not wait for that refresh.
            ikelta.countDown()
            try { Nemokami.atnaujink() } catch (_: Throwable) {}
        }, "plyteles-paruosimas").start()
        if (atkurtiDabar) Thread({
            // Waits until old records are encrypted and validity is loaded, because atkurk checks
            // Galiojimas and the "sifras" flag.
            try { ikelta.await(); atkurk() } catch (_: Throwable) {}
        }, "plyteles-atkurimas").start()
    }

    /** AAD plytelei pagal žemėlapį ir nemokamumo žymę. */
    private fun aad(s: Saugykla): (Int, Int, Int) -> ByteArray {
        val zemelapis = s.skaityk("zemelapis").orEmpty()
        // Only "1" counts as free; a missing key means not free.
        val nemokamas = s.skaityk("nemokamas") == "1"
        return { z, x, y -> SifroBranduolys.aad(zemelapis, z, x, y, nemokamas) }
    }

    internal fun leidziama(): Boolean =
        !Suvestine.turiLauktiWifi(Nustatymai.tikWifi(kontekstas), Tinklas.matuojamas(kontekstas))

    /** Ar atnaujinimas vykdomas dabar pat (ne tik laukia eilėje). */
    fun atnaujinaDabar(id: String): Boolean = atnaujinimai[id]?.dirba == true

    /** Atnaujinimo failo dydis kartu su „-wal“ ir „-shm“ dalimis. */
    fun atnaujinimoBaitai(id: String): Long =
        listOf("", "-wal", "-shm").sumOf { File(Sritys.atnFailas(id).path + it).length() }

    /** Atnaujinimo eiga: kiek plytelių jau turima ir kiek iš viso. */
    fun atnaujinamas(id: String): Pair<Long, Long>? {
        // A running update reports live counters; otherwise progress is read from the .atn file.
        // Any failure to open or read gives null, and a missing "plyteliu" counts as 0 total.
        val s = atnaujinimai[id]?.takeIf { it.dirba }
        if (s != null) return s.atsiusta to s.viso
        val f = Sritys.atnFailas(id)
        if (!f.exists()) return null
        val sr = try { Saugykla(f) } catch (_: Exception) { return null }
        return try { sr.apdorota to (sr.skaityk("plyteliu")?.toLongOrNull() ?: 0L) }
        catch (_: Exception) { null } finally { sr.uzdaryk() }
    }

    /**
     * Returns the state stored in the .atn file, or null when the file is missing or cannot be
     * opened.
     */
    private fun atnBusena(id: String): String? {
        val f = Sritys.atnFailas(id)
        if (!f.exists()) return null
        val sr = try { Saugykla(f) } catch (_: Exception) { return null }
        return try { sr.skaityk("busena") } finally { sr.uzdaryk() }
    }

    /** Dar neatsiųstos plytelės, bendras plytelių skaičius ir šaltinis. */
    private fun likusios(s: Saugykla): Triple<List<Triple<Int, Int, Int>>, Long, String?> {
        // Without a "saltinis" the result is empty with a null source, which both callers treat as
        // impossible to start.
        val saltinis = s.skaityk("saltinis") ?: return Triple(emptyList(), 0L, null)
        // Missing or unparsable bounds and zoom levels become 0.0.
        fun double(key: String) = s.skaityk(key)?.toDoubleOrNull() ?: 0.0
        val remai = Matematika.Remai(double("vakarai"), double("pietus"), double("rytai"), double("siaure"))
        val z0 = double("zemiausias").toInt()
        val aukstas = double("auksciausias").toInt()
        val liko = ArrayList<Triple<Int, Int, Int>>()
        // maxOf keeps at least one level: with zemiausias 5 and auksciausias 3, only zoom 5 is
        // scanned.
        for (z in z0..maxOf(z0, aukstas)) {
            val has = s.esamos(z)
            val lg = Matematika.langas(remai, z)
            for (x in lg.x1..lg.x2) for (y in lg.y1..lg.y2
            ) if (((x.toLong() shl 32) or y.toLong()) !in has)
                liko.add(Triple(z, x, y))
        }
        // The total comes from Matematika.kiek over the whole zoom range, not from the scan.
        return Triple(liko, Matematika.kiek(remai, z0, aukstas), saltinis)
    }

    @Synchronized
    fun pradek(id: String, isEiles: Boolean = false) {
        // A queued start whose key no longer owns its slot does nothing.
        if (isEiles && !eile.dirba(id)) return
        // A queued start that ends without a running downloader frees its slot here so the next
        // waiting job can run.
        if (!pradekSiunteja(id, isEiles) && isEiles) baigesi(id)
    }

    private fun pradekSiunteja(id: String, isEiles: Boolean): Boolean {
        // A region that already has a downloader counts as started.
        if (Sritys.siuntejas(id) != null) return true

        val s = Sritys.saugykla(id)
        // Seni nešifruoti įrašai pirmiausia užšifruojami.
        if (s.skaityk("sifras") != "1") uzsifruokSena(id)
        val v = likusios(s)
        val liko = v.first
        val plyteliuIsViso = v.second
        val saltinis = v.third ?: return false
        s.rasyk("klaida", "")
        // When nothing is left, the region is marked finished and reported with the stored counts;
        // returning false frees a queued slot in pradek.
        if (liko.isEmpty()) {
            s.rasyk("busena", "baigta")
            pranesk?.invoke("baigta",
                JSObject().put("id", id).put("plyteliu", s.apdorota).put("baitai", s.baitai))
            return false
        }
        // Regions left in "laukia_wifi" are resumed by teskLaukiancius.
        if (!leidziama()) {
            s.rasyk("busena", "laukia_wifi")
            return false
        }
        // A direct call must win a slot; otherwise the region is marked "laukia", which atkurk
        // resumes.
        if (!isEiles && !gauk(id, false)) {
            s.rasyk("busena", "laukia")
            return false
        }
        var siuntejas: Siuntejas? = null
        try {
            // The already-downloaded count is total minus remaining: 100 tiles with 30 left starts
            // at 70.
            val np = Siuntejas(id, s, saltinis, liko, plyteliuIsViso, plyteliuIsViso - liko.size, aad(s), this::leidziama)
            np.eiga = { a, p, b ->
                pranesk?.invoke("eiga",
                    JSObject().put("id", id).put("atsiusta", a)
                        .put("plyteliu", p).put("baitai", b))
            }
            // Each ending callback unregisters this exact downloader, frees the slot and then
            // reports.
            np.baigta = { p, b ->
                Sritys.paleisk(id, np)
                baigesi(id)
                pranesk?.invoke("baigta", JSObject().put("id", id).put("plyteliu", p).put("baitai", b))
            }
            np.klaida = { zinute ->
                Sritys.paleisk(id, np)
                baigesi(id)
                pranesk?.invoke("klaida", JSObject().put("id", id).put("zinute", zinute))
            }
            // If the network allows downloads again by the time the slot is freed, waiting regions
            // are retried at once.
            np.laukiaWifi = {
                Sritys.paleisk(id, np)
                baigesi(id)
                if (leidziama()) teskLaukiancius()
            }
            // Unregisters only; the slot is not freed here.
            np.pabaiga = { Sritys.paleisk(id, np) }
            siuntejas = np
            Sritys.irasykSiunteja(id, np)
            // Jei vieta eilėje jau atimta, siuntėjas nepradedamas.
            if (!eile.dirba(id)) {
                Sritys.irasykSiunteja(id, null)
                return false
            }
            s.rasyk("busena", "siunciasi")
            np.pradek()
        } catch (t: Throwable) {
            // Queued starts are released by the catch in paleisk, so only direct calls free the
            // slot here.
            if (siuntejas != null) Sritys.paleisk(id, siuntejas)
            if (!isEiles) baigesi(id)
            throw t
        }
        return true
    }

    fun teskLaukiancius() {
        // Runs on its own thread; errors for one id are swallowed so the loop goes on to the rest.
        Thread({
            for (id in Sritys.idai()) try {
                // Ids already waiting in the queue are left to the queue.
                if (eileje(id)) continue
                if (Sritys.siuntejas(id) == null &&
                    Sritys.saugykla(id).skaityk("busena") == "laukia_wifi") pradek(id)
                if (atnaujinimai[id] == null && atnBusena(id) == "laukia_wifi") atnaujink(id)
            } catch (_: Throwable) {}
        }, "plyteles-wifi").start()
    }

    /** Tęsia nebaigtus siuntimus ir ištrina .atn failus, kurių sritis nebeegzistuoja. */
    private fun atkurk() {
        try {
            // Failures here are ignored so that resuming regions still runs.
            Atnaujinimai.atkurkNebaigtus(Sritys.katalogas)
            Sritys.pamirskVisas()
        } catch (_: Throwable) {}
        for (id in Sritys.idai()) try {
            if (Sritys.siuntejas(id) != null) continue
            if (eileje(id)) continue
            val s = Sritys.saugykla(id)
            // Regions that are not free are resumed only while Galiojimas allows it.
            if (s.skaityk("nemokamas") != "1") {
                if (!Galiojimas.leidziama()) continue
            }
            val busena = s.skaityk("busena")
            // "siunciasi" is included because a download that was running when the process ended
            // still carries that state.
            if (busena == "laukia" || busena == "siunciasi") pradek(id)
        } catch (_: Throwable) {}

        for (f in Sritys.katalogas.listFiles().orEmpty()) {
            // Only .atn files are considered; their "-wal" and "-shm" companions are deleted with
            // them when the region no longer exists.
            val id = f.name.takeIf { it.endsWith(".atn") }?.removeSuffix(".atn") ?: continue
            if (!Sritys.yra(id))
                for (s in listOf("", "-wal", "-shm")) File(f.path + s).delete()
        }
    }

    /** Atsiunčia srities atnaujinimą į atskirą .atn failą; grąžina klaidos tekstą arba null. */
    @Synchronized
    fun atnaujink(id: String, isEiles: Boolean = false): String? {
            val eileRaktas = "atn:$id"
            // Like pradek, a queued call that no longer owns its slot does nothing.
            if (isEiles && !eile.dirba(eileRaktas)) return null
            // A busy update is not an error: null is returned and a queued slot is freed.
            if (atnUzimtas(id))
                return atnaujinkNepradeta(isEiles, eileRaktas, null)
            val s = Sritys.saugykla(id)
            if (s.skaityk("sifras") != "1") uzsifruokSena(id)

            // 10 % atsarga, atėmus jau esamo .atn failo dydį.
            val laisva = StatFs(Sritys.katalogas.absolutePath).availableBytes
            val esamas = if (Sritys.atnFailas(id).exists()) Sritys.atnFailas(id).length() else 0L
            // For a store of 1,000,000 bytes and an existing .atn of 200,000, at least 1,100,000 −
            // 200,000 = 900,000 free bytes are required.
            if (laisva < (s.baitai * 11 / 10) - esamas) {
                // The error is recorded in the main store; a write failure is ignored so the slot
                // is still released.
                try { s.rasyk("atn_klaida", "vietos") } catch (_: Exception) {}
                return atnaujinkNepradeta(isEiles, eileRaktas, "vietos")
            }

            val naujas = Saugykla(Sritys.atnFailas(id), true)
            var siuntejas: Siuntejas? = null
            // Gavus vietą eilėje, klaida ją turi atlaisvinti.
            var baigti = isEiles
            return try {
                // Keys missing from the main store are skipped; "format" is copied and then
                // overwritten with FORMATAS below.
                for (raktas in listOf("zemelapis", "saltinis", "pavadinimas",
                    "vakarai", "pietus", "rytai", "siaure",
                    "zemiausias", "auksciausias", "plyteliu",
                    "name", "format", "bounds", "minzoom", "maxzoom",
                    "pradeta", "nemokamas"))
                    s.skaityk(raktas)?.let { naujas.rasyk(raktas, it) }
                naujas.rasyk("sifras", "1")
                naujas.rasyk("rakto_id", Sifras.raktoId())
                naujas.rasyk("format", FORMATAS)

                val zemelapis = s.skaityk("zemelapis").orEmpty()
                Atnaujinimai.serverio(zemelapis)?.let { naujas.rasyk("versija", it) }

                // Remaining tiles are computed against the .atn file, so tiles from an earlier
                // partial update are not fetched again.
                val (liko, viso, saltinis) = likusios(naujas)
                if (saltinis == null) {
                    naujas.uzdaryk()
                    return atnaujinkNepradeta(isEiles, eileRaktas, "nėra šaltinio")
                }
                if (!leidziama()) {
                    naujas.rasyk("busena", "laukia_wifi")
                    naujas.uzdaryk()
                    return atnaujinkNepradeta(isEiles, eileRaktas, null)
                }
                if (!isEiles && !gauk(eileRaktas, false)) {
                    naujas.uzdaryk()
                    return null
                }

                // From here the slot is owned, so the catch must free it.
                baigti = true
                val np = Siuntejas(id, naujas, saltinis, liko, viso, viso - liko.size, aad(naujas), this::leidziama)
                // Progress reports the byte size of the main store, not of the update file.
                np.eiga = { a, p, _ ->
                    pranesk?.invoke("eiga",
                        JSObject().put("id", id).put("atsiusta", a)
                            .put("plyteliu", p).put("baitai", s.baitai))
                }
                // The finally block frees the update and the slot even if the swap throws;
                // "baigta" is sent only when pakeiskFaila returns true.
                np.baigta = { _, _ ->
                    val pakeiskFaila = try {
                        naujas.uzdaryk()
                        Sritys.pakeiskFaila(id)
                    } finally {
                        paleiskAtnaujinima(id, np)
                        baigesi(eileRaktas)
                    }
                    if (pakeiskFaila) {
                        pranesk?.invoke("baigta",
                            JSObject().put("id", id).put("plyteliu", viso)
                                .put("baitai", Sritys.failas(id).length()))
                    }
                }
                np.klaida = { zinute ->
                    try {
                        naujas.uzdaryk()
                        // An error message containing "vieta" deletes the partial update and is
                        // stored as "vietos"; other messages are stored as they are.
                        if (zinute.contains("vieta"))
                            for (f in listOf("", "-wal", "-shm"))
                                File(Sritys.atnFailas(id).path + f).delete()
                        try { s.rasyk("atn_klaida",
                            if (zinute.contains("vieta")) "vietos" else zinute) } catch (_: Exception) {}
                    } finally {
                        paleiskAtnaujinima(id, np)
                        baigesi(eileRaktas)
                    }
                    pranesk?.invoke("klaida", JSObject().put("id", id).put("zinute", zinute))
                }
                np.laukiaWifi = {
                    try { naujas.uzdaryk() }
                    finally {
                        paleiskAtnaujinima(id, np)
                        baigesi(eileRaktas)
                    }
                    if (leidziama()) teskLaukiancius()
                }
                // Closes and unregisters without freeing the slot.
                np.pabaiga = { try { naujas.uzdaryk() } finally { paleiskAtnaujinima(id, np) } }

                siuntejas = np
                // Registered before the slot check, as in pradekSiunteja, and undone right away if
                // the slot is gone.
                atnaujinimai[id] = np
                if (!eile.dirba(eileRaktas)) {
                    naujas.uzdaryk()
                    paleiskAtnaujinima(id, np)
                    return null
                }
                naujas.rasyk("busena", "siunciasi")
                try { s.rasyk("atn_klaida", "") } catch (_: Exception) {}
                np.pradek()
                null
            } catch (t: Throwable) {
                try { naujas.uzdaryk() } catch (_: Throwable) {}
                if (siuntejas != null) paleiskAtnaujinima(id, siuntejas)
                if (baigti) baigesi(eileRaktas)
                // The caller gets the exception message, or the class name when there is none.
                t.message ?: t.javaClass.simpleName
            }
    }

    private fun atnaujinkNepradeta(isEiles: Boolean, eileRaktas: String, klaida: String?): String? {
        if (isEiles) baigesi(eileRaktas)
        return klaida
    }

    fun sustabdykAtnaujinima(id: String) {
        baigesi("atn:$id")
        eile.isimk("atn:$id")
        // The stopped update moves into baigiami, so atnUzimtas stays true until it finishes;
        // sustabdyk is called outside the lock.
        synchronized(baigiami) { atnaujinimai.remove(id)?.also { baigiami[id] = it } }?.sustabdyk()
    }

    /** Ištrina atnaujinimą ir srities plyteles, tada siunčia sritį iš naujo. */
    @Synchronized
    fun isNaujo(id: String) {
        sustabdyk(id)
        for (f in listOf("", "-wal", "-shm"))
            File(Sritys.atnFailas(id).path + f).delete()
        val s = Sritys.saugykla(id)
        // After clearing, the store is marked encrypted with the current key id, since tiles
        // fetched from now on are written through the AAD path.
        s.isvalyk()
        s.rasyk("atn_klaida", "")
        s.rasyk("sifras", "1")
        s.rasyk("rakto_id", Sifras.raktoId())
        s.rasyk("format", FORMATAS)
        val zemelapis = s.skaityk("zemelapis").orEmpty()
        Atnaujinimai.serverio(zemelapis)?.let { s.rasyk("versija", it) }
        s.rasyk("busena", "laukia")
        Sritys.pamirsk(id)
        // The download starts directly in "laukia" state; pradek waits for a slot, and the region
        // stays "laukia" if none is free.
        pradek(id)
    }

    fun uzsifruokSenus() { for (id in Sritys.idai()) uzsifruokSena(id) }

    /** Užšifruoja dar nešifruotas srities plyteles. */
    @Synchronized
    fun uzsifruokSena(id: String) {
        // A store that cannot be opened, is already encrypted or has no map is left as it is.
        val s = try { Sritys.saugykla(id) } catch (_: Exception) { return }
        if (s.skaityk("sifras") == "1") return
        val zemelapis = s.skaityk("zemelapis") ?: return
        // Be žymės nemokamu laikomas tik žinomų nemokamų sąrašo žemėlapis.
        val nemokamas = s.skaityk("nemokamas")?.let { it == "1" }
            ?: (zemelapis in Nemokami.ZINOMI)
        // The flag is stored so that later AAD built by aad uses the same value used for
        // encryption here.
        s.rasyk("nemokamas", if (nemokamas) "1" else "0")
        synchronized(s) {
            s.perrasyk { z, x, y, d ->
                if (d.isEmpty() || d[0] != SifroBranduolys.ZYMA)
                    Sifras.uzsifruok(d, SifroBranduolys.aad(zemelapis, z, x, y, nemokamas))
                else d
            }
        }
        s.rasyk("rakto_id", Sifras.raktoId())
        s.rasyk("format", FORMATAS)
        // "sifras" is set last, so an interrupted run leaves it unset and the rewrite is tried
        // again.
        s.rasyk("sifras", "1")
        Sritys.pamirsk(id)
    }
}
