/*
 * Sends the user's chosen options for one poll to the server and reports the outcome in dialogs.
 * onPreExecute shows a non-cancelable progress dialog. doInBackground runs submitVote, which
 * presets NOT_CONNECTED, builds a body from the poll id and each option's JSON, and POSTs it.
 * onPostExecute passes the response to showVoteResult. That method closes the progress dialog,
 * maps the stored status to a code, and then shows the server's success or failure message, logs
 * the user out, or shows a generic error dialog. An accepted vote makes the fragment refresh all
 * its content when Ok is pressed.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.model.PollOption;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class SubmitPollVoteTask extends AsyncTask {

    private ProgressDialog progressDialog;
    private String responseStatus;
    /**
     * Stays -1 until the constructor sets it; the value is sent unchanged as poll_id.
     */
    private int pollId = -1;
    private String message = "";
    private WeakReference<MainFragment> fragmentRef;
    /**
     * The constructor stores the caller's list itself, so the options sent are whatever the list
     * holds when doInBackground runs.
     */
    private ArrayList<PollOption> options;

    public SubmitPollVoteTask(MainFragment frag, int pollId, ArrayList<PollOption> options) {
        fragmentRef = new WeakReference<>(frag);
        this.options = options;
        this.pollId = pollId;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Runs on the worker thread and does not read args. The body has the shape {"poll_id": id,
     * "options": [...]}. For poll 7 with two chosen options, that is poll_id 7 and a two-element
     * array of each option's toJson() output, in list order.
     */
    protected String submitVote(String... args) {

        String jsonString = "";
        setResponseStatus("NOT_CONNECTED");

        try {
            JSONObject j = new JSONObject();
            j.put("poll_id", pollId);

            JSONArray a = new JSONArray();

            // A null options list throws here, so nothing is sent and the status stays
            // NOT_CONNECTED.
            for (int i = 0; i < options.size(); i++) {
                a.put(options.get(i).toJson());
            }

            j.put("options", a);

            HttpRequest r = new HttpRequest("https://wagerhub.example/api/v2/polls/vote");
            r.getRequestHeaders().put("Content-Type", "application/json");

            Log.e(this.getClass().getName(), "Sending JSON: " + j.toString());

            // The status name is stored before the body is read, so showVoteResult sees the real
            // status even if reading the body throws.
            r.post().writeBody(j.toString());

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
     * Runs on the UI thread. The progress dialog from onPreExecute is cancelled first, so it
     * closes before any result dialog appears. Any exception is caught and its stack trace logged,
     * and in that case no result dialog is shown.
     */
    protected void showVoteResult(String result) {
        try {
            progressDialog.cancel();

            JSONObject payload;

            String status = getResponseStatus();
            // Two-step mapping: OK becomes 0, UNAUTHORIZED becomes 1, and any other name becomes
            // -1. The second switch acts only on that code.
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
                    // On OK the body must hold a data object with an integer result and a message
                    // string. If either field is missing, an exception is thrown and logged, and
                    // no dialog appears.
                    payload = new JSONObject(result).getJSONObject("data");

                    if (payload.has("result") && payload.getInt("result") == 1) {
                        Log.e(this.getClass().getName(), "Sent vote on server. Response code: " + getResponseStatus());
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragmentRef.get().getContext());
                    // Copied into a final local so the click listener can read it. A value of 1
                    // means the vote was accepted; any other value, such as 0, gives the
                    // not-submitted title and icon.
                    final int result_flag = payload.getInt("result");
                    if (payload.getInt("result") == 1) {
                        dialogBuilder.setTitle("Vote Submitted");
                        dialogBuilder.setIcon(R.drawable.ic_check_green_500_24dp);
                    } else {
                        dialogBuilder.setTitle("Vote Not Submitted");
                        dialogBuilder.setIcon(R.drawable.ic_cancel_red_900_24dp);
                    }
                    dialogBuilder.setMessage(
                                    payload.getString("message")
                    ).setCancelable(true).setNegativeButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only an accepted vote reloads the fragment's content. For a
                                    // rejected vote, pressing Ok just performs the dialog's
                                    // default dismissal.
                                    if (result_flag == 1) {
                                        fragmentRef.get().refreshAll();
                                        dialog.dismiss();
                                    }
                                }
                            }
                    );

                    dialogBuilder.create().show();
                    break;
                case 1:
                    fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(this.getClass().getName(), "Failure updating email address on server. Response code: " + getResponseStatus());
                    // Not cancelable, so the user must press Ok, and its listener adds nothing to
                    // the default dismissal.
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
            return submitVote((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        showVoteResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Kept in a field so showVoteResult can cancel it. It is built from the fragment's
        // context, so the fragment must still be reachable when the task starts.
        progressDialog = new ProgressDialog(fragmentRef.get().getContext());
        progressDialog.setMessage("Sending Suggestion...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
