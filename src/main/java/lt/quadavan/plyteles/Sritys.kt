/*
 * Keeps a registry of downloaded tile areas, each stored as an .mbtiles file in a no-backup
 * directory, and serves tiles and list entries from them. paruosk must run before any other call,
 * because every path is built from katalogas. Open stores, active senders, per-area metadata and
 * the sorted id listing are cached in maps under the object's lock. Deleting or replacing an area
 * clears those caches for that id. plytele returns the first matching tile across areas, while
 * aprasas and visi build the status objects shown in the list.
 */
package lt.quadavan.plyteles

import android.content.Context
import com.getcapacitor.JSObject
import java.io.File

/** Atsisiųstų sričių (.mbtiles failų) registras. */
object Sritys {
    /**
     * Any access before paruosk throws UninitializedPropertyAccessException.
     */
    lateinit var katalogas: File

    @Synchronized
    fun paruosk(ctx: Context) {
        // Only the first call sets the directory; later calls keep it even with another context.
        if (!::katalogas.isInitialized) {
            katalogas = File(ctx.noBackupFilesDir, "plyteles").apply { mkdirs() }
        }
    }

    /**
     * The id is used unchanged as the file name stem, so an id must be a valid file name.
     */
    fun failas(id: String): File = File(katalogas, "$id.mbtiles")

    /** Atnaujinimo laikinas failas. */
    fun atnFailas(id: String): File = File(katalogas, "$id.atn")

    fun yra(id: String): Boolean = failas(id).exists()

    /** Atsisiųstų sričių identifikatoriai iš katalogo failų vardų. */
    fun idaiIs(vardai: Array<String>): List<String> = vardai
        .filter { it.endsWith(".mbtiles") }
        .map { it.removeSuffix(".mbtiles") }
        .sorted()

    /**
     * Volatile, so the lock-free read in idai sees a reset made under the lock.
     */
    @Volatile private var idaiKesas: List<String>? = null

    fun idai(): List<String> {
        // The cache is read without the lock. It is reset to null by pamirsk, pamirskVisas,
        // istrink and pakeiskFaila, and rebuilt under the lock on the next call, so a stale
        // listing is never written back over a reset.
        return idaiKesas ?: synchronized(this) {
            // A null result from list(), such as an unreadable directory, is cached as an empty
            // listing until the next reset.
            idaiKesas ?: idaiIs(katalogas.list() ?: emptyArray()).also { idaiKesas = it }
        }
    }

    /**
     * One open store per id, kept until istrink or pakeiskFaila removes and closes it.
     */
    private val atviros = HashMap<String, Saugykla>()

    /**
     * kurti only matters when the store is first created; a cached store is returned whatever
     * kurti is.
     */
    @Synchronized
    fun saugykla(id: String, kurti: Boolean = false): Saugykla =
        atviros.getOrPut(id) { Saugykla(failas(id), kurti) }

    private val siuntejai = HashMap<String, Siuntejas>()

    @Synchronized
    fun siuntejas(id: String): Siuntejas? = siuntejai[id]?.takeIf { it.dirba }

    @Synchronized
    fun irasykSiunteja(id: String, s: Siuntejas?) {
        if (s == null) siuntejai.remove(id) else siuntejai[id] = s
    }

    @Synchronized
    fun paleisk(id: String, s: Siuntejas) {
        // Identity check: a sender finishing late cannot remove a newer sender registered for the
        // same id.
        if (siuntejai[id] === s) siuntejai.remove(id)
    }

    private val rodykles = HashMap<String, Rodykle>()

    /**
     * Per-area metadata cached so plytele can filter areas without reading the store for each
     * tile.
     */
    class Rodykle(
        val zemelapis: String, val remai: Matematika.Remai,
        val nuo: Int, val iki: Int, val nemokamas: Boolean, val sifruota: Boolean,
    )

    @Synchronized
    fun pamirskVisas() { rodykles.clear(); idaiKesas = null }

    @Synchronized
    fun pamirsk(id: String) { rodykles.remove(id); idaiKesas = null }

    @Synchronized
    private fun rodykle(id: String): Rodykle? = rodykles[id] ?: run {
        // A null result is not cached, so a missing file or a missing zemelapis key is checked
        // again on every call.
        if (!yra(id)) return@run null
        val s = saugykla(id, kurti = false)
        // Missing or non-numeric keys become 0.0, so bounds default to 0 and the zoom range to
        // 0..0.
        fun skaicius(k: String) = s.skaityk(k)?.toDoubleOrNull() ?: 0.0
        val zemelapis = s.skaityk("zemelapis") ?: return@run null
        val remai = Matematika.Remai(skaicius("vakarai"), skaicius("pietus"), skaicius("rytai"), skaicius("siaure"))
        val nuo = skaicius("zemiausias").toInt()
        val iki = skaicius("auksciausias").toInt()
        // Flags are true only for the exact value "1".
        val nemokamas = s.skaityk("nemokamas") == "1"
        val sifruota = s.skaityk("sifras") == "1"
        Rodykle(zemelapis, remai, nuo, iki, nemokamas, sifruota).also { rodykles[id] = it }
    }

    /** Vienos srities aprašas, tokia forma kokią reikia sąrašui. */
    fun aprasas(id: String): JSObject? {
        if (!yra(id)) return null
        val s = saugykla(id, kurti = false)
        fun skaicius(k: String) = s.skaityk(k)?.toDoubleOrNull() ?: 0.0
        val plyteliu = skaicius("plyteliu").toLong()
        // Vykstant siuntimui eiga imama iš siuntėjo, kitaip — iš saugyklos.
        val siuntejas = siuntejas(id)
        val siunciasi = siuntejas != null
        val atsiusta = siuntejas?.atsiusta ?: s.apdorota
        val atn = Siuntimai.atnaujinamas(id)
        val atnKlaida = s.skaityk("atn_klaida")?.takeIf { it.isNotEmpty() }
        // An update counts as running when one exists and either no error is recorded, or it is
        // running now or queued; a failed update that is not retried falls through to the other
        // states.
        val atnaujinama = atn != null && (atnKlaida == null || Siuntimai.atnaujinaDabar(id) || Siuntimai.eileje(id))
        var busena = s.skaityk("busena") ?: "sustabdyta"
        // A stored "klaida" is kept; otherwise the state is recomputed in priority order. Example:
        // plyteliu 500 and atsiusta 500 with no update gives "baigta" even if "laukia" is stored,
        // while plyteliu 0 never gives "baigta".
        if (busena != "klaida") busena = when {
            atnaujinama -> "atnaujinama"
            plyteliu > 0 && atsiusta >= plyteliu -> "baigta"
            siunciasi -> "siunciasi"
            busena == "laukia" && Siuntimai.eileje(id) -> "laukia"
            busena == "laukia_wifi" -> "laukia_wifi"
            else -> "sustabdyta"
        }
        // Kitu raktu šifruota sritis laikoma sugadinta.
        val raktoId = try { Sifras.raktoId() } catch (_: Exception) { null }
        // If the key id cannot be read the check is skipped, and an area with no stored rakto_id
        // is never marked damaged.
        if (raktoId != null && s.skaityk("sifras") == "1") {
            val irasytas = s.skaityk("rakto_id")
            if (irasytas != null && irasytas != raktoId) busena = "sugadinta"
        }
        val o = JSObject().put("id", id)
            .put("zemelapis", s.skaityk("zemelapis") ?: "")
            .put("pavadinimas", s.skaityk("pavadinimas") ?: id)
            .put("remai", JSObject()
                .put("vakarai", skaicius("vakarai")).put("pietus", skaicius("pietus"))
                .put("rytai", skaicius("rytai")).put("siaure", skaicius("siaure")))
            .put("zemiausias", skaicius("zemiausias").toInt())
            .put("auksciausias", skaicius("auksciausias").toInt())
            .put("busena", busena)
            .put("plyteliu", plyteliu).put("atsiusta", atsiusta)
            .put("baitai", s.baitai).put("pradeta", skaicius("pradeta"))
        s.skaityk("baigta")?.toDoubleOrNull()?.let { o.put("baigta", it) }
        s.skaityk("klaida")?.takeIf { it.isNotEmpty() }?.let { o.put("klaida", it) }
        val nemokamas = s.skaityk("nemokamas") == "1"
        o.put("nemokamas", nemokamas)
            .put("uzrakinta", !nemokamas && !Galiojimas.leidziama())
        val versija = s.skaityk("versija")
        versija?.let { o.put("versija", it) }
        // A missing zemelapis is passed on as an empty map name.
        o.put("pasenusi", Suvestine.pasenusi(versija, Atnaujinimai.serverio(s.skaityk("zemelapis") ?: "")))
        atn?.let {
            o.put("atnaujinimoAtsiusta", it.first).put("atnaujinimoPlyteliu", it.second)
                .put("atnaujinimoBaitai", Siuntimai.atnaujinimoBaitai(id))
        }
        atnKlaida?.let { o.put("atnaujinimoKlaida", it) }
        return o
    }

    /**
     * Entries follow the sorted order of idai.
     */
    fun visi(): List<JSObject> = idai().mapNotNull { id ->
        try { aprasas(id) } catch (_: Exception) {
            // Sugadintas failas negadina viso sąrašo.
            if (!yra(id)) null
            else JSObject().put("id", id).put("zemelapis", "").put("pavadinimas", id)
                .put("remai", JSObject().put("vakarai", 0).put("pietus", 0).put("rytai", 0).put("siaure", 0))
                .put("zemiausias", 0).put("auksciausias", 0).put("busena", "sugadinta")
                .put("plyteliu", 0).put("atsiusta", 0).put("baitai", failas(id).length())
                .put("nemokamas", false).put("uzrakinta", false)
                .put("pasenusi", false)
        }
    }

    @Synchronized
    fun istrink(id: String) {
        // The sender and any scheduled download are stopped before the open store is closed and
        // its files are deleted.
        siuntejai.remove(id)?.sustabdyk()
        Siuntimai.sustabdyk(id)
        atviros.remove(id)?.uzdaryk()
        rodykles.remove(id)
        idaiKesas = null
        // Trinami ir SQLite palydoviniai failai.
        for (f in listOf(failas(id), atnFailas(id))) {
            // Covers both the .mbtiles and the .atn file with their -wal, -shm and -journal
            // companions; missing files are simply not deleted.
            for (s in listOf("", "-wal", "-shm", "-journal")) File(f.path + s).delete()
        }
    }

    /** Pakeičia srities failą atnaujinimo failu. */
    @Synchronized
    fun pakeiskFaila(id: String): Boolean {
        // The old store is closed and its cached metadata and listing dropped, so the next access
        // reopens the swapped-in file and reads its metadata again.
        atviros.remove(id)?.uzdaryk()
        rodykles.remove(id)
        idaiKesas = null
        try {
            // The update file is opened, finalised with suvesk and closed before the swap, even
            // if suvesk fails. Failures are ignored so the replacement is still attempted;
            // pakeisk refuses a file whose -wal still holds changes.
            Saugykla(atnFailas(id)).apply { try { suvesk() } finally { uzdaryk() } }
        } catch (_: Exception) {}
        return Atnaujinimai.pakeisk(failas(id), atnFailas(id))
    }

    /** Visų katalogo failų užimta vieta baitais. */
    fun uzimta(): Long = (katalogas.listFiles() ?: emptyArray())
        .filter { it.isFile }.sumOf { it.length() }

    /** Plytelė iš pirmos tinkamos srities arba null. */
    fun plytele(zemelapis: String, z: Int, x: Int, y: Int): ByteArray? {
        // The first area in sorted id order that passes every check wins, which settles
        // overlapping areas.
        for (id in idai()) {
            val ro = rodykle(id) ?: continue
            // The zoom range is inclusive at both ends.
            if (zemelapis != ro.zemelapis || z !in ro.nuo..ro.iki) continue
            if (!Matematika.langas(ro.remai, z).turi(x, y)) continue
            if (!ro.nemokamas && !Galiojimas.leidziama()) continue
            // A tile missing from this area moves the search on to the next area.
            val turinys = saugykla(id).imk(z, x, y) ?: continue
            // If decryption returns null the next area is tried. A plain tile in an area marked
            // encrypted is skipped. The aad ties each tile to its map, coordinates and free flag.
            return when (turinys.firstOrNull()) {
                // Pirmas baitas 1 žymi šifruotą plytelę.
                SifroBranduolys.ZYMA -> Sifras.issifruok(
                    turinys,
                    SifroBranduolys.aad(zemelapis, z, x, y, ro.nemokamas),
                ) ?: continue
                else -> if (ro.sifruota) continue else turinys
            }
        }
        // No area holds the requested tile.
        return null
    }
}
