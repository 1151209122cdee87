/*
 * Robolectric tests of the Pirkimai plugin through the bridge, with BillingClient replaced by a
 * test stub. The tests switch its answers with testuiPirkimas and testuiNepasiekiamas, and
 * testuiAtstatyk resets it after each test. produktai must run before pirkti. A purchase result
 * arrives as a pirkimas event, and pirkimai lists the purchases held.
 */
package lt.quadavan.pirkimai

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import lt.quadavan.paleidimas.Programa
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Pirkimai per tiltą, kaip juos kviečia puslapis; Google Play atstoja stubs/ pakaitalas,
 * kuris atsako neapmokėtai, kol testas pats nepaprašo pirkimo.
 */
@RunWith(RobolectricTestRunner::class)
class PirkimuIskiepisTest {

    private lateinit var p: Programa

    @Before fun paleisk() { p = Programa.paleisk() }

    /**
     * Resets the stub so a purchase state set in one test does not carry into the next.
     */
    @After fun atstatyk() = BillingClient.testuiAtstatyk()

    private fun kviesk(metodas: String, parinktys: String = "{}") =
        p.kviesk("Pirkimai", metodas, JSONObject(parinktys))

    /**
     * Asks for one known and one unknown id; only the known product comes back.
     */
    private fun produktai() = kviesk("produktai", """{"produktai":["quadavan_menuo","nezinomas"]}""")

    private fun pirkti(paskyra: String = "a1") =
        kviesk("pirkti", """{"produktas":"quadavan_menuo","paskyra":"$paskyra"}""")

    /**
     * Asserts the call failed and returns its error object.
     */
    private fun klaida(ats: JSONObject): JSONObject {
        assertEquals(false, ats.getBoolean("success"))
        return ats.getJSONObject("error")
    }

    @Test fun produktaiPirktiPirkimai() {
        val sarasas = produktai().getJSONObject("data").getJSONArray("produktai")
        assertEquals(1, sarasas.length())
        val menuo = sarasas.getJSONObject(0)
        // Paskutinė pakopa (po bandomosios savaitės) yra kaina.
        assertEquals("quadavan_menuo", menuo.getString("id"))
        assertEquals("4,99 €", menuo.getString("kaina"))
        assertEquals("P1M", menuo.getString("laikotarpis"))
        assertEquals("EUR", menuo.getString("valiuta"))
        // mikro is the price in millionths: 4.99 × 1 000 000 = 4 990 000.
        assertEquals(4990000L, menuo.getLong("mikro"))

        p.klausyk("Pirkimai", "pirkimas")
        // Without testuiPirkimas the stub ends the flow as atsaukta, so no purchase is held
        // afterwards.
        assertTrue(pirkti().getBoolean("success"))
        assertEquals("atsaukta", p.lauk("Pirkimai", "pirkimas", 3000)!!.getString("busena"))

        assertEquals(0, kviesk("pirkimai").getJSONObject("data").getJSONArray("pirkimai").length())
    }

    @Test fun pirktiBeProduktuArPaskyrosAtmetama() {
        // pirkti is refused before produktai; after it, an empty paskyra is refused.
        assertEquals("Pirma iškvieskite produktai().", klaida(pirkti()).getString("message"))
        produktai()
        assertEquals("Trūksta `paskyra`.", klaida(pirkti("")).getString("message"))
    }

    @Test fun pristatytasPirkimasPranesaPagalBusena() {
        produktai()
        p.klausyk("Pirkimai", "pirkimas")
        // PURCHASED yields a pavyko event with the product id, and PENDING yields laukia. pirkimai
        // then lists both, in that order.
        BillingClient.testuiPirkimas(Purchase.PurchaseState.PURCHASED)
        pirkti()
        val pavyko = p.lauk("Pirkimai", "pirkimas", 3000)!!
        assertEquals("pavyko", pavyko.getString("busena"))
        assertEquals("quadavan_menuo", pavyko.getString("produktas"))
        BillingClient.testuiPirkimas(Purchase.PurchaseState.PENDING)
        pirkti()
        assertEquals("laukia", p.lauk("Pirkimai", "pirkimas", 3000)!!.getString("busena"))

        val turimi = kviesk("pirkimai").getJSONObject("data").getJSONArray("pirkimai")
        assertEquals(listOf("pavyko", "laukia"), (0 until turimi.length()).map { turimi.getJSONObject(it).getString("busena") })
    }

    @Test fun nepasiekiamasPlayAtmeta() {
        BillingClient.testuiNepasiekiamas()
        // An unreachable Play service makes produktai fail with PLAY_NEPASIEKIAMAS.
        assertEquals("PLAY_NEPASIEKIAMAS", klaida(produktai()).getString("code"))
    }
}
