/*
 * Deletes the user's account on the server using the password typed in the settings fragment.
 * onPreExecute on the UI thread shows a progress dialog that cannot be cancelled, copies the
 * trimmed password into the task and hides the keyboard. doInBackground POSTs the password as JSON
 * and records the status name. onPostExecute passes the body to handleResponse, which closes the
 * progress dialog and chooses what to show from the status. The fragment is held through a
 * WeakReference and read with get() at each use.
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

public class DeleteAccountTask extends AsyncTask<String, Integer, String> {

    /**
     * Created in onPreExecute and cancelled at the start of handleResponse, so it stays up for the
     * whole request.
     */
    private ProgressDialog progressDialog;
    private WeakReference<SettingsFragment> fragmentRef;

    /**
     * Set on the background thread and read in onPostExecute. It is preset to NOT_CONNECTED, so a
     * request that throws before a status is read ends in handleResponse's default dialog.
     */
    private String responseCode;

    /**
     * Copied from the view on the UI thread in onPreExecute, so the background request never
     * touches views.
     */
    private String password = "";

    public DeleteAccountTask(SettingsFragment fragment){
        fragmentRef = new WeakReference<>(fragment);

    }

    /*
    *
    * Mark: Delete account request
    *
    * */

    protected String deleteAccountOnServer(String... params) {
        // It stays empty if the request throws, and then handleResponse takes its default branch
        // because the status is still NOT_CONNECTED.
        String result = "";
        setResponseCode("NOT_CONNECTED");

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("password", password);

            // The password is sent as JSON in the request body
            HttpRequest request = new HttpRequest("https://api.example/api/v2/users/account/delete");
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(jsonParams.toString());

            // The switch in handleResponse compares this name with "OK" and "UNAUTHORIZED"; any
            // other value takes the default branch.
            String status = request.getStatusName();
            setResponseCode(status);

            // The body is read for every status, but handleResponse parses it only for OK.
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
        // Declared final so that the Ok listener can read it after the dialog is shown.
        final int result;
        try {
            progressDialog.cancel();
            // Although default is written first, Java still checks the listed cases first. A null
            // code would throw here, and the catch below would log it.
            switch (getResponseCode()) {
                default:
                    Log.e(this.getClass().getName(), "Failure deleting account on server. Response code: " + getResponseCode());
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
                    // The OK body must hold a "data" object with an int "result" and a string
                    // "message". If a key is missing, a JSONException is logged, and no dialog
                    // follows the closed progress dialog.
                    JSONObject jsonResponse = new JSONObject(response);

                    JSONObject jsonData = jsonResponse.getJSONObject("data");

                    // For example, data {"result":1,...} gives "Account Deleted" and the Ok button
                    // logs out; result 0 gives "Account Not Deleted", and Ok only closes the
                    // dialog.
                    result = jsonData.getInt("result");

                    if(jsonData.has("result") && jsonData.getInt("result") == 1){
                        Log.e(this.getClass().getName(), "Deleted account on server. Response code: " + getResponseCode());

                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragmentRef.get().getContext());
                    if (jsonData.getInt("result") == 1) {
                        alertDialogBuilder.setTitle("Account Deleted");
                        alertDialogBuilder.setIcon(R.drawable.ic_check_green_500_24dp);
                    } else {
                        alertDialogBuilder.setTitle("Account Not Deleted");
                        alertDialogBuilder.setIcon(R.drawable.ic_cancel_red_900_24dp);
                    }

                    // After a deletion it is not cancelable, so only Ok, which logs out, closes it.
                    alertDialogBuilder.setMessage(jsonData.getString("message")).setCancelable(result != 1).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (result == 1) {
                                fragmentRef.get().getSession().logout();
                            }
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    break;
                case "UNAUTHORIZED":
                    // An unauthorized answer logs out at once without a dialog.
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

        // Built from the fragment's context on the UI thread, before the background work starts.
        progressDialog = new ProgressDialog(fragmentRef.get().getContext());
        progressDialog.setMessage("Deleting Account...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Spaces around the typed password are removed before it is sent.
        password = fragmentRef.get().getDeletePasswordEdit().getText().toString().trim();

        // Hiding the keyboard uses the window token of the activity's content view, so it works
        // whichever field has focus.
        InputMethodManager imm = (InputMethodManager) fragmentRef.get().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragmentRef.get().getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    @Override
    protected String doInBackground(String... params) {
        // The params are passed along, but the request body is built only from the stored
        // password.
        return deleteAccountOnServer(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handleResponse(s);
    }
}
