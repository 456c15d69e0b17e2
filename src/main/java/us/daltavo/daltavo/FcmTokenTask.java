/*
 * Posts the FCM token to the server's token-update endpoint as JSON on a worker thread, then
 * records in the default SharedPreferences whether the server accepted it. sendToken runs from
 * doInBackground and leaves the HTTP status name in the response field, which starts as
 * "NOT_CONNECTED". handleResponse then runs from onPostExecute and reads that field together with
 * the returned body to set the "sentTokenToServer" flag. Only status "OK" with a data result of 1
 * writes true.
 */
package us.daltavo.daltavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class FcmTokenTask extends AsyncTask {
    private String fcmToken;
    private String response;
    /**
     * Held weakly so a running task does not keep the caller's Context alive; get() can return
     * null by the time onPostExecute runs.
     */
    private WeakReference<Context> contextRef;

    public FcmTokenTask(String fcmToken, Context context) {
        this.fcmToken = fcmToken;
        contextRef = new WeakReference<Context>(context);
    }

    public String getResponse() {
        return this.response;
    }

    protected String sendToken(String... params) {
        String responseBody = "";
        // Preset so that a failure before the status is read leaves a value that handleResponse
        // routes to its default branch, which writes false.
        setResponse("NOT_CONNECTED");

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("fcm_token", fcmToken);
            HttpRequest request = new HttpRequest("https://service.example/api/v2/users/fcmtoken/update");
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(requestBody.toString());

            String status = request.getStatusName();
            setResponse(status);

            responseBody = request.readBody();

            Log.e(getClass().getName(), "Response status: " + status);
            Log.e(getClass().getName(), "Response: " + responseBody);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error: " + e.toString());
        }

        // Empty when any step threw, so an "OK" status followed by a failed body read makes the
        // JSON parse in handleResponse throw.
        return responseBody;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    protected void handleResponse(String result) {
        try {
            SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(contextRef.get().getApplicationContext());

            // Example: "OK" with {"data":{"result":0}} writes false, and "OK" with result 1 writes
            // true. A null context, a missing key or a malformed body throws into the catch, and
            // the flag keeps its old value.
            switch (getResponse()) {
                case "OK":
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    int tokenSaved = data.getInt("result");

                    if (tokenSaved == 1) {
                        // Server accepted the token
                        pref.edit().putBoolean("sentTokenToServer", true).apply();
                        Log.e(getClass().getName(), data.getString("message"));
                    } else {
                        // Server did not accept the token
                        pref.edit().putBoolean("sentTokenToServer", false).apply();
                        Log.e(getClass().getName(), data.getString("message"));
                    }
                    break;
                default:
                    // Any other response status
                    pref.edit().putBoolean("sentTokenToServer", false).apply();
                    Log.e(getClass().getName(), "Failure pushing FCM Token to server. " +
                        "Response code: " + getResponse());
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast succeeds only when the caller passes a real String[] to execute; arguments
        // listed one by one arrive as an Object[] and the cast throws.
        return sendToken((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);
    }
}
