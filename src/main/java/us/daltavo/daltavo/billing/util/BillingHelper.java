/*
 * Wraps PlayBillingService calls for in-app items, and each call answers its listener before
 * returning. launchPurchaseFlow records the request code and listener; handleActivityResult
 * matches a result against them, verifies the signature and reports once. queryInventoryAsync
 * keeps only owned purchases that verify, and consumeAsync consumes by sku. dispose makes the
 * purchase, inventory and consume calls do nothing, though startSetup still runs.
 */
package us.daltavo.daltavo.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import billing.PlayBillingService;

/**
 * In-app billing over the Play billing service. Every purchase the service reports is accepted
 * only when its signature verifies with the public key given to the constructor.
 */
public class BillingHelper {
    public static final int RESPONSE_OK = 0;
    /**
     * A code of this class's own, reported when a purchase's signature does not verify or its data
     * does not parse.
     */
    public static final int RESPONSE_VERIFICATION_FAILED = -1003;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, PurchaseData info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(PurchaseData purchase, BillingResult result);
    }

    private Context context;
    private String base64PublicKey;
    private boolean disposed = false;
    /**
     * -1 together with a null purchaseListener means no purchase is pending; handleActivityResult
     * puts both back to that state.
     */
    private int purchaseRequestCode = -1;
    private OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // that built it.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        int response = PlayBillingService.isBillingSupported(context.getPackageName(), ITEM_TYPE_INAPP);
        listener.onSetupFinished(new BillingResult(response, response == RESPONSE_OK ? "Setup successful." : "Billing is not supported."));
    }

    /**
     * The service's purchase screen answers through handleActivityResult, which ends the flow in
     * one call to the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData) {
        if (disposed) {
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        Intent data = PlayBillingService.purchase(activity.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        // A missing response code counts as success here; handleActivityResult reads the same
        // extra again.
        boolean bought = data.getIntExtra(PlayBillingService.RESPONSE_CODE, RESPONSE_OK) == RESPONSE_OK;
        handleActivityResult(requestCode, bought ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // Both are cleared before the listener runs, so the listener is called once per flow and a
        // purchase it starts keeps its own pending state; a repeated result with the same code
        // then returns false.
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseRequestCode = -1;
        purchaseListener = null;

        // Null data counts as a user cancel, and an intent without a code counts as OK. Example:
        // RESULT_OK with response 7 still reports a failure carrying 7.
        int response = data == null ? PlayBillingService.RESPONSE_USER_CANCELED : data.getIntExtra(PlayBillingService.RESPONSE_CODE, RESPONSE_OK);
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed."), null);
            return true;
        }
        String json = data.getStringExtra(PlayBillingService.PURCHASE_DATA);
        String signature = data.getStringExtra(PlayBillingService.PURCHASE_SIGNATURE);
        try {
            // A null JSON or signature fails inside verify and lands here as a verification
            // failure; unparsable JSON that does verify throws from PurchaseData and is caught
            // below.
            if (!verify(json, signature)) {
                listener.onPurchaseFinished(new BillingResult(RESPONSE_VERIFICATION_FAILED, "Signature verification failed for " + json), null);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), new PurchaseData(ITEM_TYPE_INAPP, json, signature));
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_VERIFICATION_FAILED, "Bad purchase data: " + e), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (disposed) {
            return;
        }
        Inventory inventory = new Inventory();
        // Each entry holds the purchase JSON at 0 and its signature at 1. One that fails the check
        // is dropped without a log, one whose JSON will not parse is logged and skipped, and the
        // result is OK either way.
        for (String[] owned : PlayBillingService.getPurchases(context.getPackageName(), ITEM_TYPE_INAPP)) {
            try {
                if (verify(owned[0], owned[1])) {
                    inventory.addPurchase(new PurchaseData(ITEM_TYPE_INAPP, owned[0], owned[1]));
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Skipping a purchase that does not parse: " + e);
            }
        }
        listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refreshed."), inventory);
    }

    public void consumeAsync(PurchaseData purchase, OnConsumeFinishedListener listener) {
        if (disposed) {
            return;
        }
        int response = PlayBillingService.consume(context.getPackageName(), purchase.getSku());
        listener.onConsumeFinished(purchase, new BillingResult(response, response == RESPONSE_OK ? "Consumed." : "Not consumed."));
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }

    /**
     * SHA1withRSA over the purchase JSON with the X.509 public key. A key or signature that does
     * not decode fails the check.
     */
    private boolean verify(String signedData, String signature) {
        try {
            // The key is decoded on every call, and a key that will not decode makes every
            // purchase fail this check rather than throw.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(getClass().getName(), "Purchase signature not verified: " + e);
            return false;
        }
    }
}
