/*
 * Robolectric tests of app start-up: Programa.paleisk() launches the app, and the tests check when
 * the splash overlay goes away. One path needs both a loaded page and the splash's own finish
 * signal. The other only lets main-looper time pass.
 */
package lt.quadavan.app

import android.os.Looper
import java.time.Duration
import lt.quadavan.paleidimas.Programa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun paleidusUzsklandaNuimamaKaiPuslapisIkeltasIrAnimacijaBaigta() {
        val p = Programa.paleisk()
        // The assertion message is the plugin name, so a missing registration shows which plugin
        // is absent.
        for (vardas in listOf("Ejimas", "Plyteles", "Pirkimai")) assertNotNull(vardas, p.tiltas().getPlugin(vardas))
        val ws = p.uzsklanda()!!
        assertEquals("file:///android_asset/uzsklanda/index.html?programele=1", shadowOf(ws).lastLoadedUrl)
        // Progress 100 means the main page has finished loading while the splash is still shown.
        assertEquals(100, p.tiltas().webView.progress)
        p.palauk(1000)
        // Puslapis įkeltas, bet užsklanda dar nepranešė baigusi.
        assertNotNull(p.uzsklanda())
        p.uzsklandaBaigta()
        // Removal is not immediate after the finish signal; 600 ms is allowed for it.
        p.palauk(600)
        assertNull(p.uzsklanda())
    }

    @Test
    fun beBaigtaUzsklandaNuimamaPo12s() {
        val p = Programa.paleisk()
        // 11.5 s is still under the 12 s limit, so the splash must remain; one more second crosses
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_500))
        assertNotNull(p.uzsklanda())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertNull(p.uzsklanda())
    }
}
