/*
 * Sends a free-text suggestion to the server and reports the outcome in a dialog. onPreExecute
 * shows a non-cancelable progress dialog and hides the soft keyboard. doInBackground runs
 * submitSuggestion, which presets NOT_CONNECTED and POSTs the constructor's text as the message
 * field. onPostExecute passes the response to showSuggestionResult. That method cancels the
 * progress dialog, maps the stored status to 0, 1 or -1, and then shows the server's message, logs
 * the user out, or shows a generic error dialog.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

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
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class SubmitSuggestionTask extends AsyncTask {

    private ProgressDialog progressDialog;
    private String responseStatus;
    /**
     * Replaced by the constructor's argument, and sent as the only field of the request body.
     */
    private String message = "";
    private WeakReference<MainFragment> fragmentRef;

    public SubmitSuggestionTask(MainFragment frag, String message) {
        fragmentRef = new WeakReference<>(frag);
        this.message = message;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Runs on the worker thread and does not read args; the text comes from the message field. For
     * the text "Add dark mode", the body sent is {"message":"Add dark mode"} with a JSON content
     * type.
     */
    protected String submitSuggestion(String... args) {

        String jsonString = "";
        setResponseStatus("NOT_CONNECTED");

        try {
            JSONObject j = new JSONObject();
            j.put("message", message);

            HttpRequest r = new HttpRequest("https://wagerhub.example/api/v2/users/suggestions/submit");
            r.getRequestHeaders().put("Content-Type", "application/json");
            r.post().writeBody(j.toString());

            // The status is stored before the body is read, so a failure while reading the body
            // still leaves the real status for showSuggestionResult.
            String responseStatus = r.getStatusName();
            setResponseStatus(responseStatus);
            jsonString = r.readBody();
            Log.e(this.getClass().getName(), "Response status: " + responseStatus);
            Log.e(this.getClass().getName(), "Response: " + jsonString);
        } catch(Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }

        return jsonString;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Runs on the UI thread. The progress dialog is cancelled before any branch, so it closes
     * before a result dialog is shown. Any exception is caught and its stack trace logged.
     */
    protected void showSuggestionResult(String result) {
        try {
            progressDialog.cancel();

            JSONObject payload;

            String status = getResponseStatus();
            // OK maps to 0, UNAUTHORIZED to 1, and every other name, including the preset
            // NOT_CONNECTED, to -1.
            int result_code = 0;
            // A request that threw leaves the preset NOT_CONNECTED, which maps to -1.
            switch(status) {
                case "UNAUTHORIZED":
                    result_code = 1;
                    break;
                case "OK":
                    result_code = 0;
                    break;
                default:
                    result_code = -1;
                    break;
            }

            switch(result_code) {
                case 0:
                    // On OK the body must contain a data object with an integer result and a
                    // message string. If either is missing, the exception is logged and no dialog
                    // is shown.
                    payload = new JSONObject(result).getJSONObject("data");

                    if (payload.has("result") && payload.getInt("result") == 1) {
                        Log.e(this.getClass().getName(), "Sent suggestion on server. Response code: " + getResponseStatus());
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragmentRef.get().getContext());

                    // Any result other than 1 gives the not-sent title and red icon. The server's
                    // message text is shown in both cases.
                    if (payload.getInt("result") == 1) {
                        dialogBuilder.setTitle("Suggestion Sent");
                        dialogBuilder.setIcon(R.drawable.ic_check_green_500_24dp);
                    } else {
                        dialogBuilder.setTitle("Suggestion Not Sent");
                        dialogBuilder.setIcon(R.drawable.ic_cancel_red_900_24dp);
                    }
                    dialogBuilder.setMessage(
                            payload.getString("message")
                    ).setCancelable(true).setNegativeButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                // Ok only closes the dialog; unlike an accepted poll vote, a sent
                                // suggestion triggers no refresh.
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing.
                                }
                            }
                    );

                    dialogBuilder.create().show();
                    break;
                case 1:
                    // An unauthorized status ends the session and shows no dialog.
                    fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(this.getClass().getName(), "Failure updating email address on server. Response code: " + getResponseStatus());
                    // Not cancelable, so only Ok closes it, and its listener adds nothing to the
                    // default dismissal.
                    AlertDialog.Builder b = new AlertDialog.Builder(fragmentRef.get().getContext())
                            .setTitle("Unexpected Response From Server")
                            .setMessage(
                                    "Something strange happened. " +
                                            "If this behavior continues, please report it to support@wagerhub.example"
                            )
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing.
                                        }
                                    }
                            );
                    b.create().show();
                    break;
            }
        } catch(Exception e) {
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return submitSuggestion((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        showSuggestionResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Kept in a field so showSuggestionResult can cancel it once the response arrives.
        progressDialog = new ProgressDialog(fragmentRef.get().getContext());
        progressDialog.setMessage("Sending Suggestion...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Hides the soft keyboard using the window token of the activity's root content view. This
        // needs the fragment to still be attached to an activity when the task starts.
        InputMethodManager imm = (InputMethodManager)fragmentRef.get().getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragmentRef.get().getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }
}
