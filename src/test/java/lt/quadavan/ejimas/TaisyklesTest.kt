/*
 * Robolectric tests of the rules the walking code relies on, mostly calling the classes directly
 * without the bridge. They cover Saugykla's 12 h cutoff and short-walk discard, Sargas boundary
 * alarms built by EjimoPaslauga.riba, Linijos drift warnings, Filtras length counting and Kryptis
 * bearing helpers. Saugykla comes from EjimoPaslauga.saugykla with the test application.
 */
package lt.quadavan.ejimas

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Taisyklės, kuriomis remiasi ėjimo darbai: 12 val., per trumpas ėjimas, riba, linijos. */
@RunWith(RobolectricTestRunner::class)
class TaisyklesTest {

    /**
     * Twelve hours in seconds; walk start times here are epoch seconds.
     */
    private val val12 = 12 * 3600L

    @Test
    fun dvylikaValanduBaigiaEjima() {
        // Exactly 12 h is not over the limit; one second more is.
        assertFalse(Saugykla.virsLaiko(1000, 1000 + val12))
        assertTrue(Saugykla.virsLaiko(1000, 1000 + val12 + 1))
        // pabaigaGyvai keeps an end within 12 h and otherwise caps it at start + 12 h: 1000 +
        // 86400 becomes 44200.
        assertEquals(1000 + 3600, Saugykla.pabaigaGyvai(1000, 1000 + 3600))
        assertEquals(1000 + val12, Saugykla.pabaigaGyvai(1000, 1000 + 2 * val12))
        // nebaigtas senas ėjimas baigiamas 12 val. po pradžios
        val s = EjimoPaslauga.saugykla(RuntimeEnvironment.getApplication())
        val pradzia = System.currentTimeMillis() / 1000 - 2 * val12
        s.pradek("senas", pradzia, 2.0, null)
        s.idek("senas", 54.7, 25.3, 5f, 0)
        s.idek("senas", 54.7001, 25.3, 5f, 1000)
        // With no end given, a walk started 24 h ago gets pabaiga = start + 12 h; its two fixes
        // keep it from being too short.
        val r = s.baik("senas", null, null)
        assertEquals(pradzia + val12, r.getLong("pabaiga"))
        assertFalse(r.getBoolean("per_trumpas"))
    }

    @Test
    fun perTrumpasEjimasIsmetamas() {
        val s = EjimoPaslauga.saugykla(RuntimeEnvironment.getApplication())
        s.pradek("trumpas", 100, 2.0, null)
        s.idek("trumpas", 54.7, 25.3, 5f, 0)
        // One fix and a length of 0.0 make the walk too short. Its description, points and active
        // status are all gone afterwards.
        val r = s.baik("trumpas", 200, 0.0)
        assertTrue(r.getBoolean("per_trumpas"))
        assertNull(s.aprasas("trumpas"))
        assertEquals(0, s.taskai("trumpas", 0).size)
        assertNull(s.aktyvi())
        // Įrašo nebėra, bet baik vis tiek atsako „per trumpas“.
        assertTrue(s.baik("trumpas", null, null).getBoolean("per_trumpas"))
    }

    @Test
    fun ribaIsklydoIrGrizo() {
        val plotas = EjimoPaslauga.riba(JSONObject(
            """{"tipas":"plotas","coords":[[54.700,25.300],[54.700,25.302],[54.701,25.302],[54.701,25.300]]}"""
        ))
        val s = Sargas(plotas)
        // The area spans 54.700–54.701 by 25.300–25.302, and this point is inside it.
        assertNull(s.taskas(54.7005, 25.301, 0))
        // ~33 m už ribos: vienas taškas dar nieko, antras — „isklydo“
        assertNull(s.taskas(54.7013, 25.301, 1_000))
        assertEquals("isklydo", s.taskas(54.7013, 25.301, 2_000)?.tipas)
        // No repeat on the next fix, but a fix 30 s after the alarm raises it again.
        assertNull(s.taskas(54.7013, 25.301, 3_000))
        assertEquals("isklydo", s.taskas(54.7013, 25.301, 32_000)?.tipas)
        // Coming back also needs two fixes: the first gives nothing, the second grizo.
        assertNull(s.taskas(54.7005, 25.301, 33_000))
        assertEquals("grizo", s.taskas(54.7005, 25.301, 34_000)?.tipas)
        // be riba_m leistina 20 m: 15 m už ribos dar viduje
        assertNull(s.taskas(54.70114, 25.301, 35_000))
        assertNull(s.taskas(54.70114, 25.301, 36_000))

        // linija: išeina toliau nei riba_m, grįžta tik arčiau nei 0,7 riba_m
        val l = Sargas(EjimoPaslauga.riba(JSONObject(
            """{"tipas":"linija","coords":[[54.700,25.300],[54.701,25.300]],"riba_m":10}"""
        )))
        // At this latitude 0.00001° of longitude is about 0.64 m. So 25.30024 is about 15.4 m off
        // the line, beyond riba_m 10, and the second fix raises isklydo.
        l.taskas(54.7005, 25.30024, 0)
        assertEquals("isklydo", l.taskas(54.7005, 25.30024, 1_000)?.tipas)
        // About 8.4 m is within 10 m but above 0.7 × 10 = 7 m, so no grizo.
        assertNull(l.taskas(54.7005, 25.30013, 2_000))
        assertNull(l.taskas(54.7005, 25.30013, 3_000))
        l.taskas(54.7005, 25.30008, 4_000)
        // About 5.1 m is under 7 m, so the second fix there gives grizo.
        assertEquals("grizo", l.taskas(54.7005, 25.30008, 5_000)?.tipas)

        // Each must throw IllegalArgumentException: plotas without coords, plotas with two points,
        // a point with one coordinate, a negative riba_m.
        for (bloga in listOf(
            """{"tipas":"plotas"}""",
            """{"tipas":"plotas","coords":[[54.7,25.3],[54.8,25.3]]}""",
            """{"coords":[[54.7],[54.8,25.3]]}""",
            """{"coords":[[54.7,25.3],[54.8,25.3]],"riba_m":-5}""",
        )) assertThrows(IllegalArgumentException::class.java) { EjimoPaslauga.riba(JSONObject(bloga)) }
    }

    @Test
    fun linijosNuokrypisIspejaTikZonoje() {
        val ribos = JSONObject(
            """{"tipas":"plotas","coords":[[54.700,25.299],[54.700,25.301],[54.701,25.301],[54.701,25.299]],
               "linijos":[[[54.700,25.300],[54.701,25.300]]]}"""
        )
        // Einama į šiaurę linija po 2 m kas 2 s, nuo 5-o taško — 3,5 m į rytus (dešinėje).
        fun eik(uzZonos: Boolean): List<LinijosIvykis> {
            // A new Linijos for each run, so state from the first run cannot affect the second.
            val l = Linijos.pagal(ribos, 4.0)!!
            return (0 until 9).mapNotNull { i ->
                val rytai = if (i >= 4) 3.5 else 0.0
                // Latitude starts at 54.7001 and steps 2 m north, time 2 s, accuracy 5.0; uzZonos
                // is the outside-boundary flag.
                l.taskas(54.7001 + i * 2 / 110540.0, 25.300 + rytai / (111320.0 * Math.cos(Math.toRadians(54.7005))),
                    i * 2_000L, 5.0, uzZonos)
            }
        }
        val ivykiai = eik(false)
        // The first event has nr 0, and exactly one event asks to vibrate, reporting kaire and
        // about 3.5 m.
        assertEquals(0, ivykiai.first().nr)
        val ispejimas = ivykiai.single { it.vibruoti }
        assertEquals("kaire", ispejimas.kryptis)
        assertEquals(3.5, ispejimas.nuokrypisM, 0.3)
        // už ribos linijų įspėjimų nėra
        assertTrue(eik(true).none { it.vibruoti })
    }

    @Test
    fun filtrasIlgioNeskaiciuojaNetiksliuIrSuoliu() {
        val f = Filtras()
        // The first fix is accepted but adds no length.
        assertTrue(f.priimk(54.7, 25.3, 0, 5f))
        // ~11 m per 10 s
        assertTrue(f.priimk(54.7001, 25.3, 10_000, 5f))
        // 0.0001° of latitude ≈ 11.1 m is counted.
        assertEquals(11.1, f.ilgisM, 0.1)
        // 40 m accuracy is rejected outright.
        assertFalse(f.priimk(54.8, 25.3, 20_000, 40f))
        // ~1,1 km per 10 s -- šuolis: priimtas, bet į ilgį neįskaičiuotas
        assertTrue(f.priimk(54.7101, 25.3, 20_000, 5f))
        assertEquals(11.1, f.ilgisM, 0.1)
    }

    @Test
    fun kryptisPerSiaureIrTiesiaiRiba() {
        // The signed shortest turn across north: 350→10 is +20 and 10→350 is −20.
        assertEquals(20.0, Kryptis.skirtumas(350.0, 10.0), 1e-9)
        assertEquals(-20.0, Kryptis.skirtumas(10.0, 350.0), 1e-9)
        // Due east gives a bearing of 90°.
        assertEquals(90.0, Kryptis.azimutas(54.7, 25.3, 54.7, 25.31), 0.01)
        // Within ±30° (inclusive) is tiesiai; 31 is desine, −31 kaire, and null nezinoma.
        assertEquals("tiesiai", Kryptis.puse(-30.0))
        assertEquals("desine", Kryptis.puse(31.0))
        assertEquals("kaire", Kryptis.puse(-31.0))
        assertEquals("nezinoma", Kryptis.puse(null))
    }
}
