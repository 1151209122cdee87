/*
 * Stand-in (stubs/) for Google Play Billing Library 8: a plain BillingClient written for this app,
 * compiled with it in place of the library, with only the members PirkimuIskiepis calls.
 * It answers unpaid: it connects, knows the subscription products listed in
 * stubs/billing/produktai.json, owns no purchase, and a purchase flow ends as the user cancelling.
 * Only a test's own call of the testui... hooks makes it fail to connect or deliver a purchase.
 * Callbacks are posted to the main looper, as the real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener klausytojas;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener klausytojas) {
            this.klausytojas = klausytojas;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        // The stand-in never loses its connection, so there is nothing to reconnect.
        public Builder enableAutoServiceReconnection() { return this; }

        public BillingClient build() { return new BillingClient(klausytojas); }
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    // ────────────── Test hooks (only tests call them) ──────────────

    private static volatile int jungimosiKodas = BillingResponseCode.OK;
    private static volatile Integer pirkimoBusena;
    private static final List<Purchase> turimi = new CopyOnWriteArrayList<>();

    /** Tests only: connections started from now on fail with BILLING_UNAVAILABLE. */
    public static void testuiNepasiekiamas() {
        jungimosiKodas = BillingResponseCode.BILLING_UNAVAILABLE;
    }

    /**
     * Tests only: purchase flows launched from now on end paid: they deliver a purchase of the
     * flow's product in this Purchase.PurchaseState, and it is owned from then on.
     */
    public static void testuiPirkimas(int busena) {
        pirkimoBusena = busena;
    }

    /** Tests only: back to unpaid (connects, owns nothing, flows end cancelled). */
    public static void testuiAtstatyk() {
        jungimosiKodas = BillingResponseCode.OK;
        pirkimoBusena = null;
        turimi.clear();
    }

    // ────────────── Produktai iš stubs/billing/produktai.json ──────────────

    private static Map<String, ProductDetails> zinomi;

    private static synchronized Map<String, ProductDetails> zinomi() {
        if (zinomi == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("/produktai.json")) {
                JSONArray sarasas = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("produktai");
                Map<String, ProductDetails> m = new LinkedHashMap<>();
                for (int i = 0; i < sarasas.length(); i++) {
                    ProductDetails pd = new ProductDetails(sarasas.getJSONObject(i));
                    m.put(pd.getProductId(), pd);
                }
                zinomi = m;
            } catch (Exception e) {
                throw new IllegalStateException("produktai.json neperskaitytas", e);
            }
        }
        return zinomi;
    }

    // ────────────── Klientas ──────────────

    private final PurchasesUpdatedListener klausytojas;
    private final Handler pagrindinis = new Handler(Looper.getMainLooper());
    private volatile boolean paruostas;

    private BillingClient(PurchasesUpdatedListener klausytojas) {
        this.klausytojas = klausytojas;
    }

    private static BillingResult rezultatas(int kodas) {
        return BillingResult.newBuilder().setResponseCode(kodas).build();
    }

    public boolean isReady() { return paruostas; }

    public void startConnection(BillingClientStateListener l) {
        int kodas = jungimosiKodas;
        pagrindinis.post(() -> {
            paruostas = kodas == BillingResponseCode.OK;
            l.onBillingSetupFinished(rezultatas(kodas));
        });
    }

    /** Unknown ids are left out of the answer. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> rasti = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            ProductDetails pd = zinomi().get(p.getProductId());
            if (pd != null && ProductType.SUBS.equals(p.getProductType())) rasti.add(pd);
        }
        pagrindinis.post(() -> l.onProductDetailsResponse(
            rezultatas(BillingResponseCode.OK), new QueryProductDetailsResult(rasti)));
    }

    /** The flow opens; its outcome goes to the PurchasesUpdatedListener afterwards. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Integer busena = pirkimoBusena;
        String produktas = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        pagrindinis.post(() -> {
            if (busena == null) {
                klausytojas.onPurchasesUpdated(rezultatas(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase p = new Purchase(produktas, busena);
            turimi.add(p);
            klausytojas.onPurchasesUpdated(rezultatas(BillingResponseCode.OK), Collections.singletonList(p));
        });
        return rezultatas(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> sarasas = new ArrayList<>(turimi);
        pagrindinis.post(() -> l.onQueryPurchasesResponse(rezultatas(BillingResponseCode.OK), sarasas));
    }
}
