package billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the Play billing service that the app's BillingHelper talks to; not the real
 * service. Billing is supported, nothing is owned and every purchase flow ends cancelled. Only a
 * test's own call to setNextPurchase makes the next flow return a purchase, which is then owned
 * until it is consumed.
 */
public final class PlayBillingService {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "PURCHASE_DATA";
    public static final String PURCHASE_SIGNATURE = "PURCHASE_SIGNATURE";

    private static String[] nextPurchase;
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    private PlayBillingService() {
    }

    /** For tests only: the next purchase flow returns this purchase JSON and signature. */
    public static synchronized void setNextPurchase(String purchaseJson, String signature) {
        nextPurchase = new String[]{purchaseJson, signature};
    }

    public static int isBillingSupported(String packageName, String itemType) {
        return RESPONSE_OK;
    }

    /**
     * Runs the purchase screen for the sku and gives back its result: RESPONSE_CODE and, when the
     * user bought the item, the purchase JSON and its signature.
     */
    public static synchronized Intent purchase(String packageName, String sku, String itemType, String developerPayload) {
        Intent result = new Intent();
        if (owned.containsKey(sku)) {
            return result.putExtra(RESPONSE_CODE, RESPONSE_ITEM_ALREADY_OWNED);
        }
        if (nextPurchase == null) {
            return result.putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED);
        }
        owned.put(sku, nextPurchase);
        result.putExtra(RESPONSE_CODE, RESPONSE_OK)
                .putExtra(PURCHASE_DATA, nextPurchase[0])
                .putExtra(PURCHASE_SIGNATURE, nextPurchase[1]);
        nextPurchase = null;
        return result;
    }

    /** The owned purchases, each as {purchase JSON, signature}. */
    public static synchronized List<String[]> getPurchases(String packageName, String itemType) {
        return new ArrayList<>(owned.values());
    }

    public static synchronized int consume(String packageName, String sku) {
        return owned.remove(sku) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
    }
}
