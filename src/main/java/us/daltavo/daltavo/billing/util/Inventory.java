/*
 * Maps sku to purchase; BillingHelper fills it through the package-private addPurchase, and a
 * second purchase with the same sku replaces the first.
 */
package us.daltavo.daltavo.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the user owns, by sku.
 */
public class Inventory {
    private Map<String, PurchaseData> purchases = new HashMap<>();

    void addPurchase(PurchaseData purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public PurchaseData getPurchase(String sku) {
        return purchases.get(sku);
    }
}
