package lt.quadavan.plyteles

import java.io.File
import lt.quadavan.paleidimas.Programa
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Atkūrimas vyksta tik pirmą kartą procese, o programos tinklo klausytoją Robolectric išvalo po
// pirmo testo: ši klasė turi vieną testą ir savo JVM (surefire reuseForks=false).
@RunWith(RobolectricTestRunner::class)
class AtkurimasTest : PlyteliuPagrindas() {

    private fun sritis(f: File, r: org.json.JSONObject, busena: String, sifruota: Boolean) = Saugykla(f, true).apply {
        for (k in listOf("vakarai", "pietus", "rytai", "siaure")) rasyk(k, r.getDouble(k).toString())
        rasyk("zemelapis", "vtk126k")
        rasyk("saltinis", serveris.saltinis("vtk126k"))
        rasyk("zemiausias", "12")
        rasyk("auksciausias", "13")
        rasyk("plyteliu", "13")
        rasyk("busena", busena)
        if (sifruota) { rasyk("sifras", "1"); rasyk("nemokamas", "1") }
    }

    @Test
    fun paleidusAtkuriamaIrWifiLaukiantisTesiamasJamAtsiradus() {
        val app = RuntimeEnvironment.getApplication()
        val kat = File(app.noBackupFilesDir, "plyteles").apply { mkdirs() }
        // Programa buvo nutraukta: siuntimas vyko, failas pervadintas į atsarginį, liko .atn be
        // srities, o senos versijos sritis nešifruota.
        sritis(File(kat, "a.mbtiles"), MAZI, "siunciasi", true).uzdaryk()
        sritis(File(kat, "c.mbtiles.senas"), remai(21.0, 54.66, 21.07, 54.70), "sustabdyta", true).uzdaryk()
        File(kat, "d.atn").writeText("?")
        val sena = "sena plytele".toByteArray()
        sritis(File(kat, "b.mbtiles"), remai(25.35, 54.66, 25.42, 54.70), "sustabdyta", false).apply {
            idekPaketa(listOf(Saugykla.Plytele(12, 2337, 1301, sena)))
            uzdaryk()
        }

        val p = Programa.paleisk()
        val a = p.laukBusenos("a", "baigta")!!
        assertEquals("baigta", a.getString("busena"))
        assertEquals(13, a.getInt("atsiusta"))
        assertNotNull(p.busena("c"))
        assertFalse(File(kat, "c.mbtiles.senas").exists())
        assertFalse(File(kat, "d.atn").exists())
        val b = failoPlyteles("b").single()!!
        assertEquals(SifroBranduolys.ZYMA, b[0])
        assertArrayEquals(sena, plytele("vtk126k", 12, 2337, 1301)!!.data.readBytes())

        // Tinklas stebimas nuo paleidimo: kai leista tik per Wi-Fi, siuntimas mobiliajame tinkle
        // laukia, o atsiradus Wi-Fi tęsiamas savaime.
        p.tinklas(true)
        val w = p.atsisiusk("vtk126k", remai(21.1, 54.66, 21.17, 54.70), 12, 13)
        assertEquals("laukia_wifi", w.getString("busena"))
        p.palauk(300)
        assertEquals(0, p.busena(w.getString("id"))!!.getInt("atsiusta"))
        p.tinklas(false)
        assertEquals(w.getInt("plyteliu"), p.laukBusenos(w.getString("id"), "baigta")!!.getInt("atsiusta"))
    }
}
