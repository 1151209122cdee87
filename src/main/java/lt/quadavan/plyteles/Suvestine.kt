package lt.quadavan.plyteles

import java.util.Locale

/**
 * Saugyklos suvestinės skaičiavimai — **grynos funkcijos, be jokio Android**.
 */
object Suvestine {

    /** Viena žemėlapio sritis su jos diagnoze. */
    data class Sritis(
        val id: String,
        val zemelapis: String,      // žemėlapio id (grupavimui)
        val pavadinimas: String,
        val busena: String,
        val plyteliu: Long,         // bendrasis plytelių skaičius
        val atsiusta: Long,         // turi vietoje
        val baitai: Long,           // vietoje užimta vieta
        val pasenusi: Boolean,
    ) { val procentai get() = if (plyteliu > 0) (100 * atsiusta / plyteliu).toInt().coerceIn(0, 100) else 0 }

    /** Žemėlapio grupė diagramoje ir legendoje. */
    data class Grupe(val zemelapis: String, val vardas: String, val baitai: Long, val sritys: List<Sritis>)

    /** Vienas diagramos/legendos pjūvis. [spalva] — ARGB `Int`. */
    data class Dalis(val vardas: String, val baitai: Long, val spalva: Int)

    /** Daugiausia [DAUGIAUSIA_DALIU] duomenų pjūvių; daugiau grupių sutraukiama į „Kiti". */
    const val DAUGIAUSIA_DALIU = 5

    /** Spalva „peržiūrėta" pjūviui — ne duomenų sektorius, todėl ne iš paletės. */
    const val PERZIURETU_SPALVA = 0xFF8FA3A8.toInt()

    /** Paletės spalvos stambiausiems žemėlapiams (ARGB). */
    val SPALVOS = intArrayOf(
        0xFF3B2F1E.toInt(),
        0xFF7A5C24.toInt(),
        0xFFA8853F.toInt(),
        0xFFC9AD6E.toInt(),
        0xFFE0CFA3.toInt(),
    )

    /**
     * Sutvarko srovę: kiekvieno žemėlapio srityse rikiuoja dydžio mažėjimo tvarka,
     * o pačius žemėlapius — pagal bendrą dydį mažėjimo tvarka (didžiausias pirmas).
     * [vardai] — žemėlapio id → pavadinimas (stokojantiems grįžta prie id).
     */
    fun grupuok(sritys: List<Sritis>, vardai: Map<String, String>): List<Grupe> =
        sritys.groupBy { it.zemelapis }
            .map { (id, l) ->
                Grupe(id, vardai[id]?.takeIf { it.isNotBlank() } ?: id,
                    l.sumOf { it.baitai }, l.sortedByDescending { it.baitai })
            }
            .sortedByDescending { it.baitai }

    /**
     * Diagramos pjūviai iš netuščių grupių. Daugiau nei [DAUGIAUSIA_DALIU] → keturi
     * stambiausi žemėlapiai + „Kiti"; [perziuretos] > 0 → atskiras pjūvis.
     * [kiti] — „Kiti" segmento pavadinimas lokalizacijai.
     */
    fun dalys(grupes: List<Grupe>, perziuretos: Long, kiti: String, perziuretuVardas: String): List<Dalis> {
        // Groups with zero bytes get no slice, so they never take a palette colour or count toward
        // the limit.
        val netuscios = grupes.filter { it.baitai > 0 }
        val dalys = mutableListOf<Dalis>()
        // With 6 or more groups, the first four keep their own colours and the rest are summed
        // into one "Kiti" slice, giving at most five data slices. For example, 7 groups become 4
        // slices plus "Kiti" holding 3.
        if (netuscios.size > DAUGIAUSIA_DALIU) {
            netuscios.take(DAUGIAUSIA_DALIU - 1).forEachIndexed { i, g ->
                dalys += Dalis(g.vardas, g.baitai, SPALVOS[i])
            }
            dalys += Dalis(kiti, netuscios.drop(DAUGIAUSIA_DALIU - 1).sumOf { it.baitai }, SPALVOS.last())
        } else {
            // There are at most five groups here, so SPALVOS[i] stays within its five entries. The
            // order, and so the colours, come from the input list as given.
            netuscios.forEachIndexed { i, g -> dalys += Dalis(g.vardas, g.baitai, SPALVOS[i]) }
        }
        // The viewed slice is appended last, outside the five-slice limit, with its own colour.
        if (perziuretos > 0) dalys += Dalis(perziuretuVardas, perziuretos, PERZIURETU_SPALVA)
        return dalys
    }

    /** Baitų dydis žmogiškai (dešimtainiai vienetai) — [kalba]
     *  laikosi programos pasirinktos kalbos, o ne prietaiso lokalės. */
    fun dydis(b: Long, kalba: String = "lt"): String {
        val lok = Locale.forLanguageTag(kalba)
        val d = b.toDouble()
        return when {
            // Integer truncation with no locale, so 999_999 becomes "999 KB".
            d < 1_000_000.0 -> "${(d / 1000).toLong()} KB"
            // Uses the app language's decimal separator, so 2_500_000 with "lt" becomes "2,5 MB".
            d < 10_000_000.0 -> String.format(lok, "%.1f MB", d / 1_000_000)
            // Rounded to whole megabytes, so 123_456_789 becomes "123 MB".
            d < 1_000_000_000.0 -> String.format(lok, "%.0f MB", d / 1_000_000)
            else -> String.format(lok, "%.1f GB", d / 1_000_000_000)
        }
    }

    /** Reikia laukti WiFi, kai leista siųsti tik per WiFi, o ryšys matuojamas. */
    fun turiLauktiWifi(tikWifi: Boolean, matuojamas: Boolean): Boolean = tikWifi && matuojamas

    /**
     * Sritis pasenusi, kai serverio versija žinoma ir skiriasi nuo srities versijos.
     */
    fun pasenusi(srities: String?, serverio: String?): Boolean =
        !serverio.isNullOrBlank() && srities != serverio

    /**
     * Captures the first quoted value after "tile_version" and stops at the next double quote.
     */
    private val VERSIJA = Regex("\"tile_version\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * Iš šaltinio URL išveda brolišką `tiles.json` naujausios versijos tikrinimui:
     * `https://plyteles.example/tiles/<rel>/tiles/{z}/{x}/{y}.png` → `https://plyteles.example/tiles/<rel>/tiles.json`.
     * Šablonas nesutampa → null.
     */
    fun tilesJson(saltinis: String): String? {
        // Only https sources get a version check.
        if (!saltinis.startsWith("https://")) return null
        val k = saltinis.indexOf("/tiles/{z}")
        // A negative index means the template was not found.
        if (k <= 0) return null
        return saltinis.substring(0, k) + "/tiles.json"
    }

    /** Ištraukia `"tile_version": "…"` reikšmę iš `tiles.json` turinio (ar null). */
    fun versijaIs(tekstas: String): String? = VERSIJA.find(tekstas)?.groupValues?.get(1)
}
