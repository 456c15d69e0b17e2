/*
 * Sends the email address from the settings fragment to the server as the account's new address.
 * onPreExecute on the UI thread shows a progress dialog that cannot be cancelled, copies the
 * trimmed email text and hides the keyboard. doInBackground POSTs the address as JSON and records
 * the status name. handleResponse closes the progress dialog and then shows the server's message
 * under an "Updated" or "Not Updated" title, logs out on UNAUTHORIZED, or otherwise shows a
 * generic error dialog. The fragment is held through a WeakReference.
 */
package us.daltavo.daltavo.activity.main.fragment.settings.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.settings.SettingsFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class UpdateEmailTask extends AsyncTask<String, Integer, String> {

    private ProgressDialog progressDialog;
    private WeakReference<SettingsFragment> fragmentRef;

    private String responseCode;

    /**
     * Copied from the email field on the UI thread in onPreExecute, so the background request
     * never touches views.
     */
    private String email = "";

    public UpdateEmailTask(SettingsFragment fragment){
        fragmentRef = new WeakReference<>(fragment);

    }

    /*
    *
    * Mark: Update email address request
    *
    * */

    protected String updateEmailOnServer(String... params) {
        String result = "";
        // This preset stays if anything below throws before a status is read.
        setResponseCode("NOT_CONNECTED");

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("email", email);

            // The new email address is sent as JSON in the request body
            HttpRequest request = new HttpRequest("https://api.example/api/v2/users/account/settings/email/update");
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(jsonParams.toString());

            String status = request.getStatusName();
            setResponseCode(status);

            // The body is read whatever the status; only the OK branch parses it.
            result = request.readBody();

            Log.e(this.getClass().getName(), "Response status: " + status);
            Log.e(this.getClass().getName(), "Response: " + result);

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }
        return result;
    }

    /*
    * Mark: Response Handling
    *
    * */

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return this.responseCode;
    }

    /* Mark: Handle the response of the url, and display an error if needed.
   *
   * */

    protected void handleResponse(String response){
        try {
            progressDialog.cancel();
            // A request that threw early leaves the preset NOT_CONNECTED, which ends in default.
            switch (getResponseCode()) {
                default:
                    Log.e(this.getClass().getName(), "Failure updating emmail address on server. Response code: " + getResponseCode());
                    final AlertDialog dialog = new AlertDialog.Builder(fragmentRef.get().getContext())
                            .setTitle("Unexpected Response From Server")
                            .setMessage("Something strange happened. If this behavior continues, please report it to support@company.example")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })

                            .create();
                    dialog.show();
                    break;
                case "OK":
                    JSONObject jsonResponse = new JSONObject(response);

                    JSONObject jsonData = jsonResponse.getJSONObject("data");

                    // This check only adds a log line; the dialog below reads "result" again
                    // without the has() guard.
                    if(jsonData.has("result") && jsonData.getInt("result") == 1){
                        Log.e(this.getClass().getName(), "Updated user settings on server. Response code: " + getResponseCode());

                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragmentRef.get().getContext());
                    // result 1 gives "Email Address Updated" with the green check icon, and any
                    // other int gives the not-updated title. A missing "result" throws a
                    // JSONException, which is caught and logged, and no dialog is shown.
                    if (jsonData.getInt("result") == 1) {
                        alertDialogBuilder.setTitle("Email Address Updated");
                        alertDialogBuilder.setIcon(R.drawable.ic_check_green_500_24dp);
                    } else {
                        alertDialogBuilder.setTitle("Email Address Not Updated");
                        alertDialogBuilder.setIcon(R.drawable.ic_cancel_red_900_24dp);
                    }

                    // Unlike the delete result, this dialog is always cancelable, and Ok only
                    // closes it; no session or field change follows.
                    alertDialogBuilder.setMessage(jsonData.getString("message")).setCancelable(true).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    break;
                case "UNAUTHORIZED":
                    // An unauthorized answer logs out with no dialog.
                    fragmentRef.get().getSession().logout();
                    break;
            }
        }
        catch(Exception e){
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    /*
    * Mark: Background AsyncTask Methods
    *
    * */

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(fragmentRef.get().getContext());
        progressDialog.setMessage("Updating Notification Settings...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Spaces around the typed address are removed before it is sent.
        email = fragmentRef.get().getEmailEdit().getText().toString().trim();

        // The keyboard is closed through the activity's content view window token, whichever field
        // had focus.
        InputMethodManager imm = (InputMethodManager) fragmentRef.get().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragmentRef.get().getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    @Override
    protected String doInBackground(String... params) {
        return updateEmailOnServer(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handleResponse(s);
    }
}
