/*
 * Robolectric tests of the Ejimas plugin, called through p.kviesk the way the page calls it;
 * replies carry success plus data, or error.code. Before each test the shared Busena state is
 * cleared and the app relaunched. A test then starts a walk with pradek and feeds synthetic GPS
 * fixes through p.gps. It checks the emitted events, notifications, vibration, tones and the
 * stored-session calls.
 */
package lt.quadavan.ejimas

import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import lt.quadavan.paleidimas.Programa
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** Ėjimo darbai per iskiepį, kaip juos kviečia puslapis. */
@RunWith(RobolectricTestRunner::class)
class EjimasTest {

    private lateinit var p: Programa
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fix timestamp in ms; each gps call adds 2 s, so fixes are evenly spaced from the test's
     * creation time.
     */
    private var laikas = System.currentTimeMillis()

    // Plotas ~110 x 128 m, jame linija į šiaurę išilgai 25.300.
    private val ribos = JSONObject(
        """{"tipas":"plotas","coords":[[54.700,25.299],[54.700,25.301],[54.701,25.301],[54.701,25.299]],
           "riba_m":10,"linijos":[[[54.700,25.300],[54.701,25.300]]]}"""
    )

    @Before
    fun paleisk() {
        // Busena is object state that outlives one test, so a walk or finish callback from an
        // earlier test would otherwise carry over.
        Busena.vyksta = false
        Busena.paskBaigta = null
        p = Programa.paleisk()
    }

    private fun kviesk(metodas: String, o: JSONObject = JSONObject()) = p.kviesk("Ejimas", metodas, o)

    /**
     * Asserts success, printing the whole reply on failure, and returns data or an empty object
     * when the reply has none.
     */
    private fun gerai(metodas: String, o: JSONObject = JSONObject()): JSONObject =
        kviesk(metodas, o).also { assertTrue(it.toString(), it.getBoolean("success")) }
            .optJSONObject("data") ?: JSONObject()

    /**
     * Reads error.code; a successful reply has no error object, so this throws a JSONException.
     */
    private fun klaida(ats: JSONObject): String = ats.getJSONObject("error").getString("code")

    private fun pradek(id: String, r: JSONObject? = null) {
        // When r is null, org.json's put removes the key, so the request carries no ribos at all.
        gerai("pradek", JSONObject().put("sesija_id", id).put("juosta_m", 4).put("ribos", r))
        p.palauk(50)  // paslauga pasileidžia ir užsisako GPS
    }

    /** GPS taškas [siaure] ir [rytai] metrų nuo (54.700, 25.300), kas 2 s. */
    private fun gps(siaure: Double, rytai: Double = 0.0) {
        laikas += 2_000
        // 110540 m per degree of latitude; east metres are divided by 111320·cos(54.7005°), the
        // middle of the test area. For example siaure 11 gives latitude 54.7 + 0.0000995. Accuracy
        // is always 5 m.
        p.gps(54.7 + siaure / 110540.0, 25.3 + rytai / (111320.0 * Math.cos(Math.toRadians(54.7005))), 5f, laikas)
    }

    /**
     * Waits up to 2 s for the next event of that name; !! fails the test if none arrives.
     */
    private fun lauk(ivykis: String): JSONObject = p.lauk("Ejimas", ivykis, 2_000)!!

    /** Rodomų pranešimų tekstai. */
    private fun pranesimai() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString("android.text") }

    private fun sesijos() = gerai("neissiustos").getJSONArray("sesijos")

    @Test
    fun pradekSiunciaIvykiusIrBaikGrazinaTaskus() {
        // Both listeners are registered before pradek, so events from the first fixes can be
        // awaited.
        p.klausyk("Ejimas", "ivykis")
        p.klausyk("Ejimas", "linija")
        pradek("s1", ribos)
        assertEquals(listOf(app.getString(R.string.ejimas_laukiama_gps)), pranesimai())
        // linija, nuo 5-o taško 3,5 m į dešinę; tada 33 m už ploto ir atgal
        for (i in 0 until 9) gps(11.0 + 2 * i, if (i >= 4) 3.5 else 0.0)
        // The area's north edge is at 54.701, about 110.5 m north, so 143 m is about 33 m outside.
        // Two fixes there raise isklydo, and two fixes back at 60 m raise grizo.
        gps(143.0); gps(143.0); gps(60.0); gps(60.0)
        assertEquals(listOf(app.getString(R.string.ejimas_irasoma)), pranesimai())
        // The first line event has nr 0. The second carries the side and an offset of about 3.5 m,
        // within 0.3.
        assertEquals(0, lauk("linija").getInt("nr"))
        val linija = lauk("linija")
        assertEquals("kaire", linija.getString("kryptis"))
        assertEquals(3.5, linija.getDouble("nuokrypis_m"), 0.3)
        assertEquals("isklydo", lauk("ivykis").getString("tipas"))
        assertEquals("grizo", lauk("ivykis").getString("tipas"))
        val vibracija = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertEquals(500, shadowOf(vibracija).milliseconds)
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)

        val d = gerai("baik")
        val s = d.getJSONObject("sesija")
        assertEquals("s1", s.getString("id"))
        assertFalse(s.isNull("pabaiga"))
        assertFalse(s.getBoolean("per_trumpas"))
        assertTrue(s.getDouble("ilgis_m") > 0)
        // 9 line fixes plus 4 boundary fixes give 13 stored points.
        assertEquals(13, d.getJSONArray("taskai").length())
        // Finishing also emits a baigta event and removes the ongoing notification.
        assertEquals("baigta", lauk("ivykis").getString("tipas"))
        assertEquals(emptyList<String>(), pranesimai())
    }

    @Test
    fun busenaRodoVykstantiEjima() {
        // With no walk started, busena reports vyksta false and a null sesija.
        val pries = gerai("busena")
        assertFalse(pries.getBoolean("vyksta"))
        assertTrue(pries.isNull("sesija"))
        pradek("s2")
        val b = gerai("busena")
        assertTrue(b.getBoolean("vyksta"))
        assertEquals("s2", b.getJSONObject("sesija").getString("id"))
        assertTrue(b.getJSONObject("sesija").isNull("pabaiga"))
    }

    @Test
    fun taskaiNuoNurodytoNumerio() {
        pradek("s3")
        gps(10.0); gps(12.0); gps(14.0)
        // Points are numbered from 0, and nuo 1 returns those from nr 1 on: 2 of the 3. The second
        // returned point is the 14 m fix.
        val t = gerai("taskai", JSONObject().put("sesija_id", "s3").put("nuo", 1)).getJSONArray("taskai")
        assertEquals(2, t.length())
        assertEquals(1, t.getJSONObject(0).getInt("nr"))
        assertEquals(54.7 + 14.0 / 110540.0, t.getJSONObject(1).getDouble("lat"), 1e-9)
    }

    @Test
    fun neissiustosIkiPazymint() {
        pradek("s4")
        gps(10.0); gps(12.0)
        // s4 has two fixes 2 m apart and is kept; s5 has a single fix, so it is answered as too
        // short and not stored.
        gerai("baik")
        // per trumpas ėjimas atsakomas, bet neišsaugomas
        pradek("s5")
        gps(10.0)
        assertTrue(gerai("baik").getJSONObject("sesija").getBoolean("per_trumpas"))
        assertEquals(1, sesijos().length())
        assertEquals("s4", sesijos().getJSONObject(0).getString("id"))
        // issiusta marks s4 as sent, removing it from neissiustos.
        gerai("issiusta", JSONObject().put("sesija_id", "s4"))
        assertEquals(0, sesijos().length())
    }

    @Test
    fun bandymasFonePriimaTaskaIrIspeja() {
        // bandymas runs without a session: it shows the test notification, and one fix then
        // vibrates 500 ms and clears the notification.
        gerai("bandymas")
        p.palauk(50)
        assertEquals(listOf(app.getString(R.string.ejimas_bandymas)), pranesimai())
        gps(10.0)
        val vibracija = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertEquals(500, shadowOf(vibracija).milliseconds)
        assertEquals(emptyList<String>(), pranesimai())
    }

    @Test
    fun pradekAtmetaBlogasRibasIdIrPasenusi() {
        // A plotas boundary without coords is rejected with NETINKAMOS_RIBOS, and an id containing
        // a space with NETINKAMAS_ID.
        val blogos = JSONObject().put("sesija_id", "s6").put("ribos", JSONObject().put("tipas", "plotas"))
        assertEquals("NETINKAMOS_RIBOS", klaida(kviesk("pradek", blogos)))
        assertEquals("NETINKAMAS_ID", klaida(kviesk("pradek", JSONObject().put("sesija_id", "s 6"))))
        // tas pats nebaigtas ėjimas po 12 val. nebetęsiamas
        val s = EjimoPaslauga.saugykla(app)
        // Written straight to storage with a start 13 h ago, past the 12 h limit, plus two fixes
        // so the walk is not too short.
        s.pradek("senas", System.currentTimeMillis() / 1000 - 13 * 3600, 2.0, null)
        s.idek("senas", 54.7, 25.3, 5f, 0)
        s.idek("senas", 54.7001, 25.3, 5f, 1_000)
        val ats = kviesk("pradek", JSONObject().put("sesija_id", "senas"))
        // Resuming that id is refused with BAIGTA; nothing is running afterwards, and the walk is
        // listed as unsent.
        assertEquals("BAIGTA", klaida(ats))
        assertFalse(gerai("busena").getBoolean("vyksta"))
        assertEquals("senas", sesijos().getJSONObject(0).getString("id"))
    }
}
