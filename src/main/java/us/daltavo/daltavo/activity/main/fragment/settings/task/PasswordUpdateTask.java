/*
 * Changes the user's password on the server in the background and reports the result in a dialog.
 * onPreExecute, on the UI thread, shows a progress dialog the user can't dismiss, copies the
 * trimmed old and new passwords from the fragment's fields and hides the keyboard. doInBackground
 * posts them as JSON and keeps the server's status name in responseStatus. onPostExecute passes
 * the body to handleResponse, which branches on that status. A successful change logs the user out
 * once they press Ok, and an unauthorized reply logs them out at once.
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

/**
 * Represents an asynchronous update task used for updating a user's password.
 */
public class PasswordUpdateTask extends AsyncTask<String, Void, String> {
    /**
     * Weak, so a task still running after the fragment is gone does not keep it in memory; each
     * use calls get() again.
     */
    private WeakReference<SettingsFragment> fragmentRef;
    private ProgressDialog progressDialog;
    /**
     * Both start empty and are overwritten in onPreExecute, which AsyncTask runs before
     * doInBackground reads them.
     */
    private String oldPassword = "";
    private String newPassword = "";
    // HTTP HEADER RESPONSE STATUS CODES - PROCESSED BY EACH INDIVIDUAL ASYNCTASK
    private String responseStatus;

    public PasswordUpdateTask(SettingsFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    @Override
    protected String doInBackground(String... params) {
        // The execute() arguments are forwarded but never read.
        return updatePasswordOnServer(params);
    }

    /**
     * The arguments passed to execute() are ignored; the body is built from the fields. On any
     * exception this returns "" and responseStatus stays NOT_CONNECTED.
     */
    protected String updatePasswordOnServer(String... params) {
        String bodyResponse = "";
        // Seeding the status before the try means a failure before any status arrives does not
        // leave it null when handleResponse switches on it.
        setResponseStatus("NOT_CONNECTED");
        try {
            // POST Parameters:
            // old_password
            // new_password
            JSONObject updateObject = new JSONObject();
            updateObject.put("old_password", oldPassword);
            // Both values were trimmed in onPreExecute, so spaces typed at either end of a field
            // are not sent.
            updateObject.put("new_password", newPassword);

            HttpRequest request = new HttpRequest("https://app.example/api/v2/users/account/settings/password/update");
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(updateObject.toString());

            // The status name, such as "OK" or "UNAUTHORIZED", is what handleResponse switches on;
            // the return value carries only the body.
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

    /**
     * Runs on the UI thread. The progress dialog is closed first, so it goes away even if a later
     * step throws. A failed request's NOT_CONNECTED status ends in the default dialog.
     */
    protected void handleResponse(final String response) {
        try {
            progressDialog.cancel();

            switch (getResponseStatus()) {
                case "OK":
                    // DATA RETURNED
                    JSONObject updateJSONResponse = new JSONObject(response).getJSONObject("data");

                    if(updateJSONResponse.has("result")) {
                        if(updateJSONResponse.getInt("result") == 1) {
                            Log.e(getClass().getName(), "Updated password on server. Response code: " + getResponseStatus());
                        }
                    }

                    // Copied into a final local so the Ok listener below can still read it after
                    // this method has returned.
                    final int result = updateJSONResponse.getInt("result");

                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(fragmentRef.get().getContext());

                    // A result of 1 gives the success title and green icon; any other value, such
                    // as 0, gives the failure ones.
                    if(updateJSONResponse.getInt("result") == 1) {
                        builder.setTitle("Password Updated");
                        builder.setIcon(R.drawable.ic_check_green_500_24dp);
                    }else{
                        builder.setTitle("Password Not Updated");
                        builder.setIcon(R.drawable.ic_cancel_red_900_24dp);
                    }

                    builder.setMessage(updateJSONResponse.getString("message"))
                            .setCancelable(true)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a successful change ends the session, and only when Ok
                                    // is pressed; the dialog is cancellable, so closing it another
                                    // way, such as with the back button, skips the logout.
                                    if(result == 1) {
                                        fragmentRef.get().getSession().logout(); // clear the session
                                    }
                                }
                            }).create().show();
                    break;
                case "UNAUTHORIZED":
                    // An unauthorized reply logs out at once, without a dialog.
                    fragmentRef.get().getSession().logout(); // clear the session
                    break;
                default:
                    // Any other status name, including NOT_CONNECTED, shows a dialog that can't be
                    // cancelled, so only Ok closes it.
                    Log.e(getClass().getName(), "Failure updating emmail address on server. Response code: " + getResponseStatus());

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
        progressDialog.setMessage("Updating Password..."); // Setting Message
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show(); // Display Progress Dialog

        // Trimmed copies are taken here on the UI thread; for example " secret " is sent as
        // "secret".
        oldPassword = fragmentRef.get().getOldPasswordEdit().getText().toString().trim();
        newPassword = fragmentRef.get().getNewPasswordEdit().getText().toString().trim();

        // Hide Keyboard
        InputMethodManager imm = (InputMethodManager) fragmentRef.get().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's root content view, so the keyboard closes
        // whichever field had focus.
        imm.hideSoftInputFromWindow(fragmentRef.get().getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }
}
