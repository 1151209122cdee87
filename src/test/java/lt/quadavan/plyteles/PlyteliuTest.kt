/*
 * Robolectric tests drive tile downloads from start to finish through Programa's message calls,
 * against the base class's test server. They cover a finished and encrypted area, pause and
 * resume, a version refresh run by the daily WorkManager job, a third download waiting for a slot,
 * a locked paid map, and rejected requests. Before each test, paleisk starts a fresh Programa and
 * subscribes to the eiga, baigta and klaida events that ivykis later reads. Each test deletes the
 * areas it made.
 */
package lt.quadavan.plyteles

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.URL
import lt.quadavan.paleidimas.Programa
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Srities, įvykių ir plytelių objektai gyvena procese: kiekvienas testas turi savo sritis (rėmus)
// ir jas ištrina.
@RunWith(RobolectricTestRunner::class)
class PlyteliuTest : PlyteliuPagrindas() {

    private lateinit var p: Programa

    /** Per 300 plytelių 13–14 masteliuose: siunčiasi ilgiau nei trunka keli kvietimai. */
    private fun didele(v: Double) = remai(v, 54.5, v + 0.15, 54.9)

    /**
     * This builds the request body naming one area, as istrinti, sustabdyti and testi take it.
     */
    private fun id(id: String) = JSONObject().put("id", id)

    @Before
    fun paleisk() {
        p = Programa.paleisk()
        for (e in listOf("eiga", "baigta", "klaida")) p.klausyk("Plyteles", e)
    }

    @Test
    fun atsisiustaSritisBaigtaSifruotaIrPateikiamaIssifruota() {
        val id = p.atsisiusk("vtk126k", MAZI, 12, 13).getString("id")
        assertNotNull(p.ivykis("eiga", id))
        assertEquals(13, p.ivykis("baigta", id)!!.getInt("plyteliu"))
        val b = p.busena(id)!!
        assertEquals("baigta", b.getString("busena"))
        assertEquals(13, b.getInt("plyteliu"))
        assertEquals(13, b.getInt("atsiusta"))
        // Tuščios (204) žinomos kaip tuščios, kitos šifruotos (pirmas baitas 1).
        val failo = failoPlyteles(id)
        assertEquals(13, failo.size)
        assertEquals(3, failo.count { it == null })
        assertTrue(failo.filterNotNull().all { it[0] == SifroBranduolys.ZYMA })
        // The served tile equals a fresh fetch of the same z/x/y from the server, so the encrypted
        // stored copy comes out decrypted.
        val r = plytele("vtk126k", 12, 2335, 1301)!!
        assertEquals(200, r.statusCode)
        val url = serveris.saltinis("vtk126k").replace("{z}/{x}/{y}", "12/2335/1301")
        assertArrayEquals(URL(url).readBytes(), r.data.readBytes())
        // Ta pati per sk-plyteles schemą; nesančios diske ir tinkle -- tuščias 204, ne WebView'o paieška.
        assertArrayEquals(URL(url).readBytes(), plytele("vtk126k", 12, 2335, 1301, "sk-plyteles:///https/")!!.data.readBytes())
        assertEquals(204, plytele("vtk126k", 5, 0, 0, "sk-plyteles:///https/")!!.statusCode)
        p.plyteles("istrinti", id(id))
    }

    @Test
    fun sustabdytaSritisTesiamaIkiGaloIrIstrinamaSuFailais() {
        val a = p.atsisiusk("vtk126k", didele(25.0), 13, 14)
        val id = a.getString("id")
        val viso = a.getInt("plyteliu")
        val s = p.plyteles("sustabdyti", id(id)).getJSONObject("data")
        assertEquals("sustabdyta", s.getString("busena"))
        // Pradėtos plytelės dar įrašomos, tada siuntėjo gija baigiasi, nors sritis nebaigta.
        val iki = System.currentTimeMillis() + 20_000
        // This polls for up to 20 s until the thread named plyteles-<id> is gone, so atsiusta is
        // read only after in-flight tiles are written.
        while (Thread.getAllStackTraces().keys.any { it.name == "plyteles-$id" } && System.currentTimeMillis() < iki) p.palauk(50)
        val b = p.busena(id)!!
        assertEquals("sustabdyta", b.getString("busena"))
        val atsiusta = b.getInt("atsiusta")
        // A count below the planned total shows that the stop took effect before the end.
        assertTrue(atsiusta < viso)
        // Tęsiama nuo turimų plytelių.
        val t = p.plyteles("testi", id(id)).getJSONObject("data")
        assertEquals("siunciasi", t.getString("busena"))
        // Resuming keeps at least the tiles already fetched.
        assertTrue(t.getInt("atsiusta") >= atsiusta)
        assertEquals(viso, p.ivykis("baigta", id)!!.getInt("plyteliu"))
        assertEquals(viso, p.busena(id)!!.getInt("atsiusta"))

        val pries = p.plyteles("vietosDiske").getJSONObject("data")
        // Free space must read exactly 1_000_000 × 4096 = 4_096_000_000 bytes.
        assertEquals(1_000_000L * 4096, pries.getLong("laisva"))
        assertTrue(p.plyteles("istrinti", id(id)).getBoolean("success"))
        assertNull(p.busena(id))
        assertTrue(Sritys.katalogas.list()!!.none { it.startsWith(id) })
        val po = p.plyteles("vietosDiske").getJSONObject("data")
        // Used space must drop by at least the area's recorded byte count.
        assertTrue(pries.getLong("uzimta") - po.getLong("uzimta") >= b.getLong("baitai"))
    }

    @Test
    fun pasikeitusVersijaiSritisPasenusiIrDarbasJaAtnaujinaPerAtnFaila() {
        val id = p.atsisiusk("vtk126k-lv", MAZI, 12, 13).getString("id")
        assertNotNull(p.ivykis("baigta", id))
        // After the server's version moves to 2, tikrink marks the area stale.
        serveris.versija("vtk126k-lv", "2")
        Atnaujinimai.tikrink()
        assertTrue(p.busena(id)!!.getBoolean("pasenusi"))

        // Įrenginys paleidžia kasdienį darbą (sąlygos įvykdytos).
        val app = RuntimeEnvironment.getApplication()
        // Scheduling with true and then marking the constraints and the period delay as met makes
        // the test driver run the periodic job now.
        AtnaujinimoDarbas.planuok(app, true)
        val darbas = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AtnaujinimoDarbas.VARDAS).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(darbas.id)
            setPeriodDelayMet(darbas.id)
        }
        assertNotNull(p.ivykis("baigta", id))
        // After the refresh the version is 2, the stale flag is cleared, atnFailas is gone and
        // zoom-13 tiles are served.
        val b = p.laukBusenos(id, "baigta")!!
        assertEquals("2", b.getString("versija"))
        assertFalse(b.getBoolean("pasenusi"))
        assertFalse(Sritys.atnFailas(id).exists())
        assertEquals(200, plytele("vtk126k-lv", 13, 4670, 2602)!!.statusCode)
        p.plyteles("istrinti", id(id))
    }

    @Test
    fun treciasSiuntimasLaukiaEilejeIrPradedamasAtsilaisvinus() {
        // Of three large areas, two start and the third gets laukia.
        val sritys = listOf(21.0, 22.0, 23.0).map { p.atsisiusk("vtk126k", didele(it), 13, 14) }
        assertEquals(listOf("siunciasi", "siunciasi", "laukia"), sritys.map { it.getString("busena") })
        val ids = sritys.map { it.getString("id") }
        p.plyteles("istrinti", id(ids[0]))
        // Deleting the first area must bring the third to siunciasi within 5 s.
        assertEquals("siunciasi", p.laukBusenos(ids[2], "siunciasi", 5_000)!!.getString("busena"))
        for (i in ids.drop(1)) p.plyteles("istrinti", id(i))
    }

    @Test
    fun mokamasZemelapisUzrakintasIrNepateikiamas() {
        // Kvietėjo „nemokamas“ mokamo žemėlapio neatrakina.
        val id = p.atsisiusk("mokamas", MAZI, 12, 13).getString("id")
        assertNotNull(p.ivykis("baigta", id))
        val b = p.busena(id)!!
        // The area is locked and not free, and plytele gives null instead of serving tiles.
        assertTrue(b.getBoolean("uzrakinta"))
        assertFalse(b.getBoolean("nemokamas"))
        assertNull(plytele("mokamas", 12, 2335, 1301))
        p.plyteles("istrinti", id(id))
    }

    @Test
    fun blogiZemelapisSaltinisIrRemaiAtmetami() {
        // This snapshot of folder names proves that no rejected request leaves files behind.
        val pries = Sritys.katalogas.list()!!.toSet()
        val gera = JSONObject().put("zemelapis", "vtk126k").put("saltinis", serveris.saltinis("vtk126k"))
            .put("remai", MAZI).put("zemiausias", 12).put("auksciausias", 13)
        // Each case changes one field of a valid request: an empty or path-like map name, an http
        // or two-placeholder template, west east of east, a box at latitude 85, bounds missing
        // keys, or a top zoom of 21.
        for ((k, v) in listOf(
            "zemelapis" to "", "zemelapis" to "../vtk126k",
            "saltinis" to "http://localhost/{z}/{x}/{y}.png", "saltinis" to "https://localhost/{z}/{x}.png",
            "remai" to remai(25.32, 54.66, 25.25, 54.70), "remai" to remai(25.25, 85.0, 25.32, 85.5),
            "remai" to JSONObject().put("vakarai", 25.25), "auksciausias" to 21,
        )) {
            // Copying through the JSON text keeps cases apart, since put changes a JSONObject in
            // place.
            val a = p.plyteles("atsisiusti", JSONObject(gera.toString()).put(k, v))
            assertFalse("$k=$v", a.getBoolean("success"))
        }
        assertEquals(pries, Sritys.katalogas.list()!!.toSet())
    }
}
