/*
 * These are plain JUnit checks, run without an Android runtime, that pin the exact outputs of five
 * helper objects. They cover time-limit checks and the JSON they read, the merging of partial list
 * answers, a two-slot wait queue, the parts and text of a storage summary, and tile-window
 * arithmetic. The inputs and expected results are literals, so changing a threshold, a format or a
 * rounding rule fails the matching assertion.
 */
package lt.quadavan.plyteles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Taisyklės, kuriomis remiasi siuntimas, galiojimas ir saugyklos ekranas (be Android). */
class PlyteliuTaisyklesTest {

    @Test
    fun galiojimasLeidziaTikSuParasuIrMaloneIrAtmetaAtsuktaLaikrodi() {
        // The current time is in milliseconds, while expiry values are in seconds, hence the dabar
        // / 1000 terms, which give 1_800_000_000 here.
        val dabar = 1_800_000_000_000L
        // This wrapper defaults the last-seen time to now and the flag to true, so each case below
        // changes a single input.
        fun leidziama(iki: Long, matyta: Long = dabar, geras: Boolean = true) =
            GaliojimoTaisykle.leidziama(iki, matyta, dabar, geras)
        // -1 is the value isMe gives for unlimited access, and it passes only when the last flag
        // is true.
        assertFalse(leidziama(-1, geras = false))
        assertTrue(leidziama(-1))
        assertFalse(leidziama(0))
        // Galiojimas baigėsi prieš 3 paras: dar leidžiama, sekunde vėliau -- nebe.
        assertTrue(leidziama(dabar / 1000 - GaliojimoTaisykle.MALONE_S))
        assertFalse(leidziama(dabar / 1000 - GaliojimoTaisykle.MALONE_S - 1))
        // Laikrodis atsuktas daugiau nei valanda nuo paskutinio matyto laiko.
        assertFalse(leidziama(dabar / 1000 + 86_400, matyta = dabar + 61 * 60_000))
        assertTrue(leidziama(dabar / 1000 + 86_400, matyta = dabar + 59 * 60_000))

        // The JSON maps as follows: unlimited or an explicit null expiry gives -1, and a positive
        // expiry is returned unchanged. An expiry of 0, a missing key or text that is not JSON
        // gives null.
        assertEquals(-1L, GaliojimoTaisykle.isMe("""{"unlimited":true}"""))
        assertEquals(-1L, GaliojimoTaisykle.isMe("""{"expires_at":null}"""))
        assertEquals(1_900_000_000L, GaliojimoTaisykle.isMe("""{"expires_at":1900000000}"""))
        assertNull(GaliojimoTaisykle.isMe("""{"expires_at":0}"""))
        assertNull(GaliojimoTaisykle.isMe("{}"))
        assertNull(GaliojimoTaisykle.isMe("ne json"))
        // The server time is taken when it is nonzero (5); otherwise the device time (9) is used.
        // The stored value 7 is chosen in neither case.
        assertEquals(5L, GaliojimoTaisykle.matyta(serverioMs = 5, dabarMs = 9, matytaMs = 7))
        assertEquals(9L, GaliojimoTaisykle.matyta(serverioMs = 0, dabarMs = 9, matytaMs = 7))
    }

    @Test
    fun nemokamuSarasasIsDaliniuAtsakymuIslaikoSena() {
        // Only "a" survives, because "b" is not free and the third entry has an empty id.
        val lt = """{"maps":[{"id":"a","free":true},{"id":"b","free":false},{"id":"","free":true}]}"""
        // When every answer parses, the old set is dropped; a null answer makes the fresh ids
        // merge with it.
        assertEquals(setOf("a"), Nemokami.sujunk(listOf(lt, lt), setOf("senas")))
        assertEquals(setOf("a", "senas"), Nemokami.sujunk(listOf(lt, null), setOf("senas")))
        // With no usable answer, the result is null rather than the old set.
        assertNull(Nemokami.sujunk(listOf(null, "klaida"), setOf("senas")))
    }

    @Test
    fun eileDuodaVietaPirmamLaukianciam() {
        val e = Eile(2)
        assertTrue(e.prasyk("a"))
        assertTrue(e.prasyk("b"))
        assertFalse(e.prasyk("c"))
        assertFalse(e.prasyk("d"))
        assertFalse(e.prasyk("c"))
        // Finishing a hands its slot to c, the first waiter, even though c asked twice.
        assertEquals("c", e.baigesi("a"))
        assertTrue(e.dirba("c"))
        // Nothing is handed over here although d still waits, because a no longer holds a slot.
        assertNull(e.baigesi("a"))
        // Removing d leaves nobody to take b's slot below.
        e.isimk("d")
        assertNull(e.baigesi("b"))
    }

    @Test
    fun suvestinesDalysDydziaiIrVersijos() {
        val grupes = (1..7).map { Suvestine.Grupe("z$it", "Z$it", 100L - it, emptyList()) } +
            Suvestine.Grupe("tuscias", "T", 0, emptyList())
        val dalys = Suvestine.dalys(grupes, 50, "Kiti", "Peržiūrėtos")
        // Groups hold 99 down to 93 bytes. The four largest keep their names, and the empty group
        // does not appear at all.
        assertEquals(listOf("Z1", "Z2", "Z3", "Z4", "Kiti", "Peržiūrėtos"), dalys.map { it.vardas })
        // Kiti sums Z5, Z6 and Z7: 95 + 94 + 93 = 282.
        assertEquals(95L + 94 + 93, dalys[4].baitai)
        assertEquals(Suvestine.PERZIURETU_SPALVA, dalys[5].spalva)

        // 999_999 bytes shows as 999 KB, not 1 MB. Values from 1 MB to under 100 MB get one
        // decimal with the language's separator, and the default separator is a comma.
        assertEquals("999 KB", Suvestine.dydis(999_999))
        assertEquals("2,5 MB", Suvestine.dydis(2_500_000, "lt"))
        assertEquals("2.5 MB", Suvestine.dydis(2_500_000, "en"))
        assertEquals("123 MB", Suvestine.dydis(123_456_789))
        assertEquals("1,5 GB", Suvestine.dydis(1_500_000_000))

        // The /{z}/{x}/{y}.png tail becomes .json, and an http template gives null.
        assertEquals("https://p.example/a/tiles.json", Suvestine.tilesJson("https://p.example/a/tiles/{z}/{x}/{y}.png"))
        assertNull(Suvestine.tilesJson("http://p.example/a/tiles/{z}/{x}/{y}.png"))
        assertEquals("7", Suvestine.versijaIs("""{"name":"x", "tile_version" : "7"}"""))
        assertTrue(Suvestine.pasenusi("1", "2"))
        assertTrue(Suvestine.pasenusi(null, "2"))
        assertFalse(Suvestine.pasenusi("2", null))
    }

    @Test
    fun langasSuspaudziamasIrRytuKrastasNeimaKitosPlyteles() {
        // At zoom 1 the east edge 0 lies on a column border, so the window stays within one
        // column.
        val r = Matematika.Remai(-180.0, -89.0, 0.0, 89.0)
        assertEquals(Matematika.Langas(0, 0, 0, 1), Matematika.langas(r, 1))
        // Zoom 1 has 1 × 2 = 2 tiles, and zoom 2 has 2 × 4 = 8 (x 0..1, y 0..3), summed.
        assertEquals(2L + 8, Matematika.kiek(r, 1, 2))
        // With the zooms given as 2 then 1, only the zoom-2 count of 8 results.
        assertEquals(8L, Matematika.kiek(r, 2, 1))
    }
}
