/*
 * Sends a billing purchase, made of the item type, the parsed purchase JSON and the signature from
 * PurchaseData, to the server off the main thread and reports the result in a dialog on
 * MainActivity. doInBackground calls submitPurchase, which stores the HTTP status name through
 * setResponse and returns the body. onPostExecute passes that body to handleResponse, which
 * switches on the stored status. A result of 1 empties the three pending-purchase preferences. Any
 * other result, or an exception, writes this purchase's data into them.
 */
package us.daltavo.daltavo.activity.main.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.MainActivity;
import us.daltavo.daltavo.billing.util.PurchaseData;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class PurchaseTask extends AsyncTask {

    private WeakReference<MainActivity> activityRef;
    private PurchaseData purchaseData;
    private String statusText = "";
    /**
     * Holds the HTTP status name, not the body. It is written on the background thread and read in
     * onPostExecute.
     */
    private String response;

    public PurchaseTask(MainActivity mainActivity, PurchaseData purchaseData) {
        activityRef = new WeakReference<>(mainActivity);
        this.purchaseData = purchaseData;
    }

    public String getResponse() {
        return response;
    }

    /**
     * The strings are ignored. If any step throws, for example when the purchase JSON does not
     * parse, the method returns an empty body and the status may never be stored.
     */
    protected String submitPurchase(String... strings) {
        String response = "";
        try {
            JSONObject requestJson = new JSONObject();
            // Parsed so that the purchase is nested in the request as a JSON object rather than as
            // an escaped string.
            JSONObject purchaseJsonObject = new JSONObject(purchaseData.getPurchaseJson());
            requestJson.put("item_type",purchaseData.getItemType());
            requestJson.put("purchase",purchaseJsonObject);
            requestJson.put("signature",purchaseData.getSignature());

            HttpRequest request = new HttpRequest("https://wagers.example/api/v2/users/purchases/initiate");

            request.getRequestHeaders().put("Content-Type", "application/json");

            request.post().writeBody(requestJson.toString());

            // The status is read and stored before the body, and handleResponse later depends on
            // it.
            String responseStatus = request.getStatusName();
            setResponse(responseStatus);
            response = request.readBody();

            Log.e(getClass().getName(),"Response status: " + responseStatus);
            Log.e(getClass().getName(),"Response: " + response);

        } catch (Exception e) {
            Log.e(getClass().getName(),"Error: " + e.toString());
        }
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    protected void handleResponse(String result) {
        try {
            // If no status was stored, switching on null throws a NullPointerException, and the
            // catch below saves the purchase as pending. Statuses other than "OK" and
            // "UNAUTHORIZED" show no dialog and leave the preferences unchanged.
            switch (getResponse()) {
                case "OK":
                    JSONObject purchaseResponse = new JSONObject(result);
                    JSONObject response = purchaseResponse.getJSONObject("data");
                    // The has check only guards the log line; the getInt below throws a
                    // JSONException when "result" is missing, which also ends in the catch.
                    if (response.has("result") && response.getInt("result") == 1) {
                        Log.e(getClass().getName(),"Purchase received on server. Response code: " + getResponse());
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                    if (response.getInt("result") == 1) {
                        builder.setTitle("Purchase Successful");
                        builder.setIcon(R.drawable.ic_check_green_500_24dp);
                        // Each key is emptied through its own edit and apply, so a successful
                        // purchase leaves all three pending values as empty strings.
                        activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_item_type", "").apply();
                        activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_raw_json","").apply();
                        activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_signature","").apply();
                    } else {
                        builder.setTitle("Purchase Error");
                        builder.setIcon(R.drawable.ic_cancel_red_900_24dp);
                        activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_item_type",purchaseData.getItemType()).apply();
                        activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_raw_json",purchaseData.getPurchaseJson()).apply();
                        activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_signature",purchaseData.getSignature()).apply();
                    }
                    // A missing "message" throws here after the preferences were written, so in
                    // the success branch the catch then stores the purchase as pending again.
                    builder.setMessage(response.getString("message"))
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }

                            })
                            .create()
                            .show();
                    break;
                case "UNAUTHORIZED":
                    break;
            }
        }  catch (Exception e) {
            // Any failure while parsing or showing the response keeps this purchase's item type,
            // JSON and signature in the same three preference keys.
            activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_item_type",purchaseData.getItemType()).apply();
            activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_raw_json",purchaseData.getPurchaseJson()).apply();
            activityRef.get().getApplicationContext().getSharedPreferences("FunBetV2Prefs", Context.MODE_PRIVATE).edit().putString("pending_purchase_signature",purchaseData.getSignature()).apply();
            Log.e(getClass().getName(),Utils.stackTraceToString(e));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Forwards the execute arguments, which submitPurchase does not read.
        return submitPurchase((String[])params);
    }

    @Override
    protected void onPostExecute(Object response) {
        handleResponse((String)response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
