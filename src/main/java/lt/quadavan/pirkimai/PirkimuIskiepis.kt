/*
 * Exposes Google Play subscription billing to JavaScript through Capacitor: listing plans,
 * launching a purchase, listing owned subscriptions, and pushing purchase outcomes as "pirkimas"
 * events. load builds the BillingClient, and produktai and pirkimai reach it through prisijunk,
 * which makes callers wait for a single shared connection attempt. produktai fills the
 * ProductDetails cache that pirkti reads, so produktai must have returned a product before it can
 * be bought. Play response codes are turned into strings through Atsakymai.
 */
package lt.quadavan.pirkimai

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException

@CapacitorPlugin(name = "Pirkimai")
class PirkimuIskiepis : Plugin(), PurchasesUpdatedListener {

    /**
     * Set only in load, so load must run before any other method here uses it.
     */
    private lateinit var klientas: BillingClient
    /**
     * Keyed by productId and written from the product-details callback; pirkti accepts only ids
     * found here.
     */
    private val produktai = ConcurrentHashMap<String, ProductDetails>()

    // Jungimo eilė: kol ryšys kyla, kvietėjai laukia eilėje;
    // jungtis pradeda tik pirmasis.
    private val laukia = mutableListOf<(BillingResult) -> Unit>()

    override fun load() {
        klientas = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()
    }

    // ────────────── Ryšys ──────────────

    private fun gerai(): BillingResult =
        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    /**
     * When the client is ready the callback runs at once with OK. Otherwise only the caller whose
     * add made the list size 1 starts a connection. For example, if two calls arrive before setup,
     * the first connects, the second queues, and one atsakyk answers both.
     */
    private fun prisijunk(toliau: (BillingResult) -> Unit) {
        if (klientas.isReady) { toliau(gerai()); return }
        val pirmas: Boolean
        // The add and the size check share one lock, so two callers cannot both see size 1 and
        // both connect.
        synchronized(laukia) { laukia.add(toliau); pirmas = laukia.size == 1 }
        if (!pirmas) return
        klientas.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) = atsakyk(r)
            // A disconnect also empties the queue, handing each waiter SERVICE_DISCONNECTED; with
            // an empty queue it does nothing.
            override fun onBillingServiceDisconnected() = atsakyk(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build()
            )
        })
    }

    private fun atsakyk(r: BillingResult) {
        val eile: List<(BillingResult) -> Unit>
        // The list is copied and cleared before the callbacks run, so a prisijunk called from a
        // callback starts a new round instead of being wiped.
        synchronized(laukia) { eile = laukia.toList(); laukia.clear() }
        eile.forEach { it(r) }
    }

    /**
     * For example, code 4 rejects with "Google Play šio plano nerodo." and code "NERA_PRODUKTO".
     */
    private fun atmesk(call: PluginCall, kodas: Int) =
        call.reject(Atsakymai.zinute(kodas), Atsakymai.kodas(kodas))

    // Pagrindinis plano pasiūlymas (be offerId), o jo nesant — pirmasis.
    private fun pasiulymas(pd: ProductDetails): ProductDetails.SubscriptionOfferDetails? =
        pd.subscriptionOfferDetails
            ?.firstOrNull { it.offerId == null }
            ?: pd.subscriptionOfferDetails?.firstOrNull()

    // ────────────── Vitrina ──────────────

    @PluginMethod
    @Throws(JSONException::class)
    fun produktai(call: PluginCall) {
        // A missing array and an empty one are both rejected before any connection is made.
        val idai = call.getArray("produktai")?.toList<String>() ?: emptyList()
        if (idai.isEmpty()) { call.reject("Trūksta `produktai`."); return }

        prisijunk { r ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) { atmesk(call, r.responseCode); return@prisijunk }

            // Every id is queried as a subscription.
            val params = QueryProductDetailsParams.newBuilder().setProductList(
                idai.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
                }
            ).build()

            klientas.queryProductDetailsAsync(params) { res, rezultatas ->
                if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                    atmesk(call, res.responseCode); return@queryProductDetailsAsync
                }
                val masyvas = JSArray()
                // Every returned product is cached, even one that is then left out of the array.
                rezultatas.productDetailsList.forEach { pd ->
                    produktai[pd.productId] = pd
                    // Uses the last pricing phase of the chosen offer; a product with no offer or
                    // no phases is skipped.
                    val pakopa = pasiulymas(pd)?.pricingPhases?.pricingPhaseList?.lastOrNull() ?: return@forEach
                    // mikro is the price in millionths of the currency unit, so 4.99 is sent as
                    // 4990000.
                    masyvas.put(
                        JSObject()
                            .put("id", pd.productId)
                            .put("kaina", pakopa.formattedPrice)
                            .put("laikotarpis", pakopa.billingPeriod)
                            .put("valiuta", pakopa.priceCurrencyCode)
                            .put("mikro", pakopa.priceAmountMicros)
                    )
                }
                call.resolve(JSObject().put("produktai", masyvas))
            }
        }
    }

    // ────────────── Pirkimas ──────────────

    @PluginMethod
    fun pirkti(call: PluginCall) {
        val id = call.getString("produktas") ?: return call.reject("Trūksta `produktas`.")
        val paskyra = call.getString("paskyra") ?: ""
        if (paskyra.isEmpty() || paskyra.length > 64) return call.reject("Trūksta `paskyra`.")
        // Only products returned by an earlier produktai call can be bought.
        val pd = produktai[id] ?: return call.reject("Pirma iškvieskite produktai().")
        val pasiulymas = pasiulymas(pd) ?: return call.reject("Produktas be pasiūlymo.")

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(pd)
                        .setOfferToken(pasiulymas.offerToken)
                        .build()
                )
            )
            .setObfuscatedAccountId(paskyra)
            .build()

        // Resolving here means only that the purchase screen opened; the outcome arrives later
        // through onPurchasesUpdated.
        activity.runOnUiThread {
            val r = klientas.launchBillingFlow(activity, params)
            if (r.responseCode == BillingClient.BillingResponseCode.OK) call.resolve()
            else atmesk(call, r.responseCode)
        }
    }

    // ────────────── Įvykiai ──────────────

    private fun aprasas(p: Purchase) = JSObject()
        .put("busena", Atsakymai.pirkimo(p.purchaseState))
        .put("token", p.purchaseToken)
        .put("produktas", p.products.firstOrNull() ?: "")
        .put("uzsakymas", p.orderId ?: "")
        .put("patvirtinta", p.isAcknowledged)

    // Pirkimų atnaujinimų pašaukimas (PurchasesUpdatedListener).
    override fun onPurchasesUpdated(r: BillingResult, pirkimai: List<Purchase>?) {
        // OK with purchases sends one event per purchase. OK with none sends busena "klaida" and
        // kodas 0. Any other code goes through Atsakymai.busena, so 1 becomes "atsaukta" and 7
        // becomes "jau_turi". The true flag keeps an event that has no listener yet.
        if (r.responseCode == BillingClient.BillingResponseCode.OK && !pirkimai.isNullOrEmpty()) {
            pirkimai.forEach { notifyListeners("pirkimas", aprasas(it), true) }
        } else if (r.responseCode == BillingClient.BillingResponseCode.OK) {
            notifyListeners("pirkimas", JSObject().put("busena", "klaida").put("kodas", 0), true)
        } else {
            notifyListeners("pirkimas", JSObject().put("busena", Atsakymai.busena(r.responseCode)).put("kodas", r.responseCode), true)
        }
    }

    // ────────────── Pirkimų sąrašas ──────────────

    @PluginMethod
    fun pirkimai(call: PluginCall) {
        // Lists owned subscriptions without touching the product cache.
        prisijunk { r ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) { atmesk(call, r.responseCode); return@prisijunk }
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build()
            klientas.queryPurchasesAsync(params) { res, sarasas ->
                if (res.responseCode != BillingClient.BillingResponseCode.OK) {
                    atmesk(call, res.responseCode); return@queryPurchasesAsync
                }
                // An empty list resolves with an empty array.
                val masyvas = JSArray(); sarasas.forEach { masyvas.put(aprasas(it)) }
                call.resolve(JSObject().put("pirkimai", masyvas))
            }
        }
    }
}
