/*
 * Stand-in (stubs/) for Google Play Billing Library 8's ProductDetails, written for this app;
 * see BillingClient. Made from one entry of stubs/billing/produktai.json: a subscription product
 * with one offer and its pricing phases.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {

    public static final class PricingPhase {
        private final String kaina;
        private final String laikotarpis;
        private final String valiuta;
        private final long mikro;

        private PricingPhase(JSONObject o) throws JSONException {
            kaina = o.getString("kaina");
            laikotarpis = o.getString("laikotarpis");
            valiuta = o.getString("valiuta");
            mikro = o.getLong("mikro");
        }

        public String getFormattedPrice() { return kaina; }

        public String getBillingPeriod() { return laikotarpis; }

        public String getPriceCurrencyCode() { return valiuta; }

        public long getPriceAmountMicros() { return mikro; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pakopos;

        private PricingPhases(List<PricingPhase> pakopos) { this.pakopos = pakopos; }

        public List<PricingPhase> getPricingPhaseList() { return pakopos; }
    }

    public static final class SubscriptionOfferDetails {
        private final String id;
        private final String zetonas;
        private final PricingPhases pakopos;

        private SubscriptionOfferDetails(JSONObject o) throws JSONException {
            // A base plan's offer has no id.
            id = o.isNull("id") ? null : o.getString("id");
            zetonas = o.getString("zetonas");
            JSONArray a = o.getJSONArray("pakopos");
            List<PricingPhase> sarasas = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) sarasas.add(new PricingPhase(a.getJSONObject(i)));
            pakopos = new PricingPhases(sarasas);
        }

        public String getOfferId() { return id; }

        public String getOfferToken() { return zetonas; }

        public PricingPhases getPricingPhases() { return pakopos; }
    }

    private final String id;
    private final List<SubscriptionOfferDetails> pasiulymai;

    ProductDetails(JSONObject o) throws JSONException {
        id = o.getString("id");
        pasiulymai = Collections.singletonList(new SubscriptionOfferDetails(o.getJSONObject("pasiulymas")));
    }

    public String getProductId() { return id; }

    /**
     * Here this is always a one-element list, while the library's list can hold several offers and
     * is null for one-time products.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return pasiulymai; }
}
