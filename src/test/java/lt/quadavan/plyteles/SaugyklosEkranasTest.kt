/*
 * Robolectric tests cover the storage dialog opened by the atverkSaugykla call. They check the
 * listed areas and the size bar, the settings switches and the WorkManager job they schedule or
 * cancel, deleting an area, resending a corrupt one, and the viewed-tiles figure. Areas are
 * written straight to disk with Sritys.saugykla, so no download is needed. The dialog is checked
 * by collecting the views of the latest dialog and reading its TextViews and its single Juosta.
 */
package lt.quadavan.plyteles

import android.view.View
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import lt.quadavan.paleidimas.Programa
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SaugyklosEkranasTest {

    private lateinit var p: Programa

    /** Atsisiųsta nemokamo žemėlapio sritis su viena plytele; [raktoId] kitas — sugadinta. */
    private fun sritis(id: String, raktoId: String = Sifras.raktoId()) {
        // The area is a finished, free, encrypted one-tile area with a 3000-byte zero tile at
        // 0/0/0.
        Sritys.saugykla(id, true).apply {
            rasyk("zemelapis", "vtk126k"); rasyk("pavadinimas", id); rasyk("plyteliu", "1")
            rasyk("nemokamas", "1"); rasyk("sifras", "1"); rasyk("rakto_id", raktoId); rasyk("busena", "baigta")
            idekPaketa(listOf(Saugykla.Plytele(0, 0, 0, ByteArray(3000))))
        }
        Sritys.pamirsk(id)
    }

    private fun atverk(vararg sritys: String) {
        p = Programa.paleisk()
        // Sritys gyvena procese: ankstesnio testo sritys išmetamos.
        for (id in Sritys.idai()) Sritys.istrink(id)
        for (s in sritys) sritis(s)
        // The request gives Lithuanian texts, one map title and 2_500_000 viewed bytes, which the
        // bar shows as 2,5 MB.
        val ats = p.kviesk("Plyteles", "atverkSaugykla", JSONObject(
            """{"tekstai":{"kalba":"lt"},"zemelapiai":{"vtk126k":"Topo"},"perziuretos":{"baitai":2500000}}"""))
        assertTrue(ats.toString(), ats.getBoolean("success"))
    }

    private fun vaizdai(v: View = ShadowDialog.getLatestDialog().window!!.decorView): List<View> = Programa.vaizdai(v)

    private fun tekstai() = vaizdai().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * The bar is read through its content description, a comma-separated list of map titles with
     * sizes and then the viewed tiles.
     */
    private fun juosta() = vaizdai().filterIsInstance<Juosta>().single().contentDescription.toString()

    /** Spaudžia mygtuką [tekstas]; su [sritis] — tos srities eilutėje. */
    private fun spausk(tekstas: String, sritis: String? = null) {
        // Given an area name, the search is limited to the parent of the TextView showing that
        // name, which is its row.
        val kur = sritis?.let { s -> vaizdai().first { (it as? TextView)?.text == s }.parent as View }
        // The first match wins, so a button repeated in several rows needs the area name.
        vaizdai(kur ?: vaizdai().first()).filterIsInstance<TextView>().first { it.text == tekstas }.performClick()
    }

    private fun lauk(kol: () -> Boolean) {
        // This polls every 20 ms for up to 5 s, then asserts once more so a timeout fails the
        // test.
        val iki = System.currentTimeMillis() + 5_000
        while (!kol() && System.currentTimeMillis() < iki) p.palauk(20)
        assertTrue(kol())
    }

    /**
     * This is the expected size text for an area, formatted from its recorded byte count.
     */
    private fun dydis(id: String) = Suvestine.dydis(Sritys.aprasas(id)!!.optLong("baitai"))

    @Test
    fun atverkSaugyklaRodoSritisIrJuosta() {
        atverk("vilnius")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue("vilnius" in tekstai())
        assertTrue(tekstai().any { it.startsWith("Atsisiųsta · 100 % · ") })
        assertEquals("Topo ${dydis("vilnius")}, Peržiūrėtos plytelės 2,5 MB", juosta())
    }

    @Test
    fun nustatymaiIssaugomiIrDarbasPlanuojamasArAtsaukiamas() {
        atverk()
        val ctx = p.veikla()
        fun darbas() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(AtnaujinimoDarbas.VARDAS).get().single()
        // The first click turns auto-update on and enqueues the job with an unmetered network
        // condition.
        spausk("Kasdien atnaujinti savaime")
        assertTrue(Nustatymai.savaime(ctx))
        assertEquals(WorkInfo.State.ENQUEUED, darbas().state)
        assertEquals(NetworkType.UNMETERED, darbas().constraints.requiredNetworkType)
        // Tik Wi-Fi išjungus, suplanuotas darbas gauna bet kokio tinklo sąlygą.
        spausk("Siųsti tik per Wi-Fi")
        assertFalse(Nustatymai.tikWifi(ctx))
        assertEquals(NetworkType.CONNECTED, darbas().constraints.requiredNetworkType)
        // Turning auto-update off again cancels the job.
        spausk("Kasdien atnaujinti savaime")
        assertFalse(Nustatymai.savaime(ctx))
        assertEquals(WorkInfo.State.CANCELLED, darbas().state)
    }

    @Test
    fun istrinusSritisDingstaIrUzimtaPerskaiciuojama() {
        atverk("vilnius", "kaunas")
        spausk("Ištrinti", "vilnius")
        // Deletion finishes later, so the test waits for the row to vanish.
        lauk { "vilnius" !in tekstai() }
        assertFalse(Sritys.yra("vilnius"))
        assertTrue("kaunas" in tekstai())
        // The used-space line is recomputed from Sritys.uzimta after the deletion.
        assertTrue(tekstai().toString(), tekstai().any { it.startsWith("Užimta: ${Suvestine.dydis(Sritys.uzimta())} · ") })
        assertEquals("Topo ${dydis("kaunas")}, Peržiūrėtos plytelės 2,5 MB", juosta())
    }

    @Test
    fun sugadintaSiunciamaIsNaujo() {
        atverk()
        // This area is added after the dialog opened, with a key id that differs from
        // Sifras.raktoId. The empty call below refreshes the list.
        sritis("vilnius", raktoId = "kitas")
        p.kviesk("Plyteles", "atverkSaugykla", JSONObject())
        assertTrue(tekstai().any { it.startsWith("Sugadinta · ") })
        spausk("Siųsti iš naujo")
        lauk { tekstai().none { it.startsWith("Sugadinta · ") } }
        // Resending rewrites the key id to the current one and resets apdorota to 0.
        assertEquals(Sifras.raktoId(), Sritys.saugykla("vilnius").skaityk("rakto_id"))
        assertEquals(0L, Sritys.saugykla("vilnius").apdorota)
    }

    @Test
    fun perziuretosPerpiesiaJuostaOIsvalymasKviesPuslapi() {
        atverk("vilnius")
        p.klausyk("Plyteles", "isvalykPerziuretas")
        spausk("Išvalyti peržiūrėtas")
        assertNotNull(p.lauk("Plyteles", "isvalykPerziuretas", 2_000))
        // 7_000_000 bytes shows as 7,0 MB, and 0 bytes removes the viewed entry from the bar.
        p.kviesk("Plyteles", "perziuretos", JSONObject().put("baitai", 7_000_000))
        // Atsakoma prieš perpiešiant: ekranas perpiešiamas pagrindinėje gijoje po to.
        p.palauk(50)
        assertEquals("Topo ${dydis("vilnius")}, Peržiūrėtos plytelės 7,0 MB", juosta())
        p.kviesk("Plyteles", "perziuretos", JSONObject().put("baitai", 0))
        p.palauk(50)
        assertEquals("Topo ${dydis("vilnius")}", juosta())
    }
}
