/*
 * Robolectric tests of the Ejimas readiness checks through the plugin. patikros returns checks
 * with id and ok, plus atrakinta and galimybes. atidarykNustatymus either requests a permission or
 * opens a settings screen. pazymek marks the manual bandymas step. Battery state goes through the
 * shadow PowerManager and location permission through the shadow application.
 */
package lt.quadavan.ejimas

import android.Manifest
import android.os.PowerManager
import android.provider.Settings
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

/** Pasirengimo patikros, nustatymų atvėrimas ir rankiniai žingsniai per iskiepį. */
@RunWith(RobolectricTestRunner::class)
class PatikrosTest {

    private lateinit var p: Programa
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun paleisk() {
        p = Programa.paleisk()
    }

    /**
     * o is JSON text parsed before the call; the default is an empty object.
     */
    private fun kviesk(metodas: String, o: String = "{}") = p.kviesk("Ejimas", metodas, JSONObject(o))

    private fun klaida(metodas: String, o: String) = kviesk(metodas, o).getJSONObject("error").getString("code")

    private fun ok(id: String): Boolean {
        val a = kviesk("patikros").getJSONObject("data").getJSONArray("patikros")
        // single fails the test if the id is missing or appears more than once.
        return (0 until a.length()).map { a.getJSONObject(it) }.single { it.getString("id") == id }.getBoolean("ok")
    }

    /**
     * Marks the app as exempt from battery optimization, which is what turns the baterija check
     * true.
     */
    private fun baterijaLeista() = shadowOf(app.getSystemService(PowerManager::class.java))
        .setIgnoringBatteryOptimizations(app.packageName, true)

    @Test
    fun patikrosRodoPasirengimaIrGalimybes() {
        val d = kviesk("patikros").getJSONObject("data")
        val a = d.getJSONArray("patikros")
        // The order is fixed. Here vieta passes by default, while baterija fails until the
        // exemption is set and atrakinta stays false.
        assertEquals(listOf("vieta", "pranesimai", "baterija"), (0 until a.length()).map { a.getJSONObject(it).getString("id") })
        assertTrue(ok("vieta"))
        assertFalse(ok("baterija"))
        assertFalse(d.getBoolean("atrakinta"))
        assertEquals("linijos", d.getJSONArray("galimybes").getString(0))
        baterijaLeista()
        assertTrue(ok("baterija"))
    }

    @Test
    fun atidarykNustatymusPrasoLeidimoArbaAtveriaEkrana() {
        // Both fine and coarse location are denied, so the vieta check fails.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertFalse(ok("vieta"))
        // Leidimo dar galima paprašyti: naudotojas jį duoda, ir kvietimas baigiasi.
        assertTrue(kviesk("atidarykNustatymus", """{"id":"vieta"}""").getBoolean("success"))
        assertTrue(ok("vieta"))
        assertTrue(kviesk("atidarykNustatymus", """{"id":"baterija"}""").getBoolean("success"))
        // For baterija the call starts the battery-optimization settings screen rather than asking
        // for a permission.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Only known check ids are accepted; anything else gets NETINKAMAS_ID.
        assertEquals("NETINKAMAS_ID", klaida("atidarykNustatymus", """{"id":"kamera"}"""))
    }

    @Test
    fun bandymasPazymimasTikKaiAutomatinesPatikrosPraeina() {
        // bandymas cannot be marked while an automatic check fails (NEPARUOSTA), and automatic
        // checks such as vieta cannot be marked by hand (NETINKAMAS_ID).
        assertEquals("NEPARUOSTA", klaida("pazymek", """{"id":"bandymas","ok":true}"""))
        assertEquals("NETINKAMAS_ID", klaida("pazymek", """{"id":"vieta","ok":true}"""))
        baterijaLeista()
        // Once every automatic check passes, marking bandymas unlocks; atrakinta is true in the
        // reply and in later patikros calls.
        val d = kviesk("pazymek", """{"id":"bandymas","ok":true}""").getJSONObject("data")
        assertTrue(d.getBoolean("atrakinta"))
        assertTrue(kviesk("patikros").getJSONObject("data").getBoolean("atrakinta"))
    }
}
