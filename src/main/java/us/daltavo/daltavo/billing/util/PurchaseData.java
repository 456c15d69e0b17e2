/*
 * Keeps the purchase JSON exactly as received, since the signature was made over those bytes, and
 * reads the sku out of it once, at construction.
 */
package us.daltavo.daltavo.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the item type, the original purchase JSON
 * (productId, ...) and the signature the service made over that JSON.
 */
public class PurchaseData {
    private String itemType;
    private String purchaseJson;
    private String signature;
    private String sku;

    public PurchaseData(String itemType, String purchaseJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.purchaseJson = purchaseJson;
        this.signature = signature;
        JSONObject json = new JSONObject(purchaseJson);
        // JSON that does not parse throws from the constructor; a parsed object without productId
        // gives an empty sku.
        this.sku = json.optString("productId");
    }

    public String getItemType() {
        return itemType;
    }

    public String getPurchaseJson() {
        return purchaseJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }
}
