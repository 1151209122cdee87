package lt.quadavan.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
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

    private fun uzsklanda(p: Programa): WebView? {
        val turinys = p.veikla().findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until turinys.childCount).map { turinys.getChildAt(it) }
            .filterIsInstance<WebView>().firstOrNull { it !== p.tiltas().webView }
    }

    @Test
    fun paleidusUzsklandaNuimamaKaiPuslapisIkeltasIrAnimacijaBaigta() {
        val p = Programa.paleisk()
        for (vardas in listOf("Ejimas", "Plyteles", "Pirkimai")) assertNotNull(vardas, p.tiltas().getPlugin(vardas))
        val ws = uzsklanda(p)!!
        assertEquals("file:///android_asset/uzsklanda/index.html?programele=1", shadowOf(ws).lastLoadedUrl)
        assertEquals(100, p.tiltas().webView.progress)
        p.palauk(1000)
        // Puslapis įkeltas, bet užsklanda dar nepranešė baigusi.
        assertNotNull(uzsklanda(p))
        val sasaja = shadowOf(ws).getJavascriptInterface("SkUzsklanda")
        sasaja.javaClass.getMethod("baigta").invoke(sasaja)
        p.palauk(600)
        assertNull(uzsklanda(p))
    }

    @Test
    fun beBaigtaUzsklandaNuimamaPo12s() {
        val p = Programa.paleisk()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_500))
        assertNotNull(uzsklanda(p))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertNull(uzsklanda(p))
    }
}
