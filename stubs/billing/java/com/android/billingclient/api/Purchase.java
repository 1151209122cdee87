/*
 * Stand-in (stubs/) for Google Play Billing Library 8's Purchase, written for this app; see
 * BillingClient. Only BillingClient makes one, when a test's own call asked for a purchase.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final String produktas;
    private final int busena;
    private final String zetonas = UUID.randomUUID().toString();

    Purchase(String produktas, int busena) {
        this.produktas = produktas;
        this.busena = busena;
    }

    public int getPurchaseState() { return busena; }

    public String getPurchaseToken() { return zetonas; }

    public List<String> getProducts() { return Collections.singletonList(produktas); }

    /** A pending purchase has no order yet. */
    public String getOrderId() { return busena == PurchaseState.PENDING ? null : "GPA." + zetonas.substring(0, 8); }

    public boolean isAcknowledged() { return false; }
}
