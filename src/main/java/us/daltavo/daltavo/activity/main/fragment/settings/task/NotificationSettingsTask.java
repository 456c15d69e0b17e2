/*
 * Sends the user's three push-notification choices to the server in the background and shows the
 * outcome in a dialog. onPreExecute runs on the UI thread first: it shows a progress dialog the
 * user can't dismiss and reads the fragment's three checkboxes into 0/1 fields. doInBackground
 * posts those fields as JSON, keeps the server's status name in responseStatus and returns the
 * body. onPostExecute hands that body to handleResponse, which closes the progress dialog and
 * branches on the stored status.
 */
package us.daltavo.daltavo.activity.main.fragment.settings.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.settings.SettingsFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

/**
 * Represents an asynchronous update task used for updating a user's notification settings.
 */
public class NotificationSettingsTask extends AsyncTask<String, Void, String> {
    /**
     * Weak, so a task still running after the fragment is gone does not keep it in memory; each
     * use calls get() again.
     */
    private WeakReference<SettingsFragment> fragmentRef;
    /**
     * Created in onPreExecute and cancelled in handleResponse, so handleResponse depends on
     * onPreExecute having run first.
     */
    private ProgressDialog progressDialog;
    /**
     * Each flag is 1 for checked and 0 for unchecked; this default is overwritten in onPreExecute,
     * which AsyncTask runs before doInBackground builds the request.
     */
    private int wagerResults = 1;
    private int generalNews = 1;
    private int promotional = 1;
    // HTTP HEADER RESPONSE STATUS CODES - PROCESSED BY EACH INDIVIDUAL ASYNCTASK
    private String responseStatus;

    public NotificationSettingsTask(SettingsFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    @Override
    protected String doInBackground(String... params) {
        // The execute() arguments are passed on but never read; the request body comes from the
        // three fields.
        return updateSettingsOnServer(params);
    }

    protected String updateSettingsOnServer(String... params) {
        // Returned as is if any step throws, so the caller then gets an empty string, and
        // responseStatus keeps whatever value it held before.
        String bodyResponse = "";
        try {
            // POST Parameters:
            // wager_results
            // general_news
            // promotional
            JSONObject updateObject = new JSONObject();
            // Values go out as strings: a checked wager box sends "1" and an unchecked one "0".
            updateObject.put("wager_results", Integer.toString(wagerResults));
            updateObject.put("general_news", Integer.toString(generalNews));
            updateObject.put("promotional", Integer.toString(promotional));

            HttpRequest request = new HttpRequest("https://app.example/api/v2/users/account/settings/push_notifications/update");
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(updateObject.toString());

            // The status name, such as "OK" or "UNAUTHORIZED", is what handleResponse switches on;
            // it is kept in a field because doInBackground's return value carries only the body.
            String status = request.getStatusName();
            setResponseStatus(status);
            bodyResponse = request.readBody();
            Log.e(getClass().getName(), "Response status: " + status);
            Log.e(getClass().getName(), "Response: " + bodyResponse);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error: " + e.toString());
        }

        return bodyResponse;
    }

    public void setResponseStatus(String status) {
        this.responseStatus = status;
    }

    @Override
    protected void onPostExecute(final String response) {
        handleResponse(response);
    }

    protected void handleResponse(final String response) {
        try {
            // Closed before any parsing, so the progress dialog is gone even when a later step
            // throws into the catch.
            progressDialog.cancel();

            switch (getResponseStatus()) {
                case "OK":
                    // DATA RETURNED
                    JSONObject updateJSONResponse = new JSONObject(response).getJSONObject("data");

                    if(updateJSONResponse.has("result")) {
                        if(updateJSONResponse.getInt("result") == 1) {
                            Log.e(getClass().getName(), "Updated user settings on server. Response code: " + getResponseStatus());
                        }
                    }

                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(fragmentRef.get().getContext());

                    // Any result other than 1, for example 0, gives the not-saved title and red
                    // icon; the server's message is shown either way.
                    if(updateJSONResponse.getInt("result") == 1) {
                        builder.setTitle("Settings Saved");
                        builder.setIcon(R.drawable.ic_check_green_500_24dp);
                    }else{
                        builder.setTitle("Settings Not Saved");
                        builder.setIcon(R.drawable.ic_cancel_red_900_24dp);
                    }

                    builder.setMessage(updateJSONResponse.getString("message"))
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                    break;
                case "UNAUTHORIZED":
                    // An unauthorized reply ends the local session instead of showing a dialog.
                    fragmentRef.get().getSession().logout(); // clear the session
                    break;
                // Any other status name lands here and shows a dialog that can't be cancelled, so
                // only Ok closes it.
                default:
                    Log.e(getClass().getName(), "Failure updating settings on server. Response code: " + getResponseStatus());

                    AlertDialog.Builder unexpected = new AlertDialog.Builder(fragmentRef.get().getContext());
                    AlertDialog dialog;

                    unexpected.setTitle("Unexpected Response From Server")
                            .setMessage("Something strange happened. If this behavior continues, please report it to support@app.example")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dialog = unexpected.create();
                    dialog.show();

                    break;
            }
        } catch (Exception e) {
            // Failures while parsing or building dialogs are logged with their stack trace and go
            // no further.
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so the dialog is up while the request is in
        // flight.
        progressDialog = new ProgressDialog(fragmentRef.get().getContext());
        progressDialog.setMessage("Updating Notification Settings..."); // Setting Message
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show(); // Display Progress Dialog

        // Checkbox states are copied here on the UI thread so the background work never touches
        // views.
        wagerResults = (fragmentRef.get().getWagersCheck().isChecked() ? 1 : 0);
        generalNews = (fragmentRef.get().getGeneralNewsCheck().isChecked() ? 1 : 0);
        promotional = (fragmentRef.get().getPromotionalCheck().isChecked() ? 1 : 0);
    }
}
