/*
 * Asks the server for the date of the user's first wager and uses it to reset the bet-history
 * fragment's date range. The request runs in requestFirstWager on the background thread, which
 * keeps the HTTP status name in responseStatus and returns the body. onPostExecute hands that body
 * to handleResponse on the UI thread. handleResponse picks its branch from responseStatus: it
 * updates the dates, logs out, or shows a connection error dialog.
 */
package us.daltavo.daltavo.activity.main.fragment.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.bethistory.BetHistoryFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class FirstWagerTask extends AsyncTask {
    /**
     * Held weakly, so a pending task does not keep a closed fragment from being collected; after
     * that, get() returns null.
     */
    private WeakReference<BetHistoryFragment> fragmentRef;
    /**
     * Written during the request in the background and read afterwards in handleResponse to pick
     * the branch.
     */
    private String responseStatus;

    public FirstWagerTask(BetHistoryFragment fragment) {
        this.fragmentRef = new WeakReference<BetHistoryFragment>(fragment);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    protected String requestFirstWager(String... params) {
        String response = "";
        // Preset before anything can throw, so a failure before the status is read leaves a value
        // that falls to the default branch.
        setResponseStatus("NOT_CONNECTED");
        try {
            String url = "https://app-server.example/api/v2/users/history/wagers/first";
            HttpRequest request = new HttpRequest(url).get();
            // The status is stored before the body is read, so a failure while reading leaves OK
            // with an empty body; new JSONObject("") then throws and the outer catch only logs it.
            String status = request.getStatusName();
            setResponseStatus(status);
            response = request.readBody();

            Log.e(getClass().getName(), "Response status: " + status);
            Log.e(getClass().getName(), "Response: " + response);
        } catch (Exception e) {
            // On any failure the empty response is returned and the status stays NOT_CONNECTED
            // unless the server answered first.
            Log.e(getClass().getName(), "Error: " + e.toString());
        }

        return response;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * The branch comes from responseStatus; the body is parsed only in the OK case.
     */
    protected void handleResponse(String response) {
        try {
            // Runs first so the spinner stops whatever the outcome.
            this.fragmentRef.get().getSwipeRefresh().setRefreshing(false);

            // NOT_CONNECTED, left by a request that got no answer, ends in the default dialog.
            switch (getResponseStatus()) {
                case "OK":
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing data key makes getString throw JSONException, which the outer
                    // catch only logs, leaving the dates as they were.
                    String data = jsonObject.getString("data") + " GMT";

                    // Truncate the first wager's date to the start of its day
                    Calendar calendar = new GregorianCalendar();
                    // GregorianCalendar uses the device's default time zone, so the truncation is
                    // to local midnight; e.g. 03:30 GMT on day D, seen in a zone five hours behind
                    // GMT, is 22:30 on D-1 and becomes 00:00 on D-1.
                    calendar.setTime(Utils.createDisplayDateFormat().parse(data));
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // The lower bound and the start get the same midnight and the end is the
                    // moment the response is handled, so the range opens on the whole history.
                    this.fragmentRef.get().setMinStartDate(calendar.getTime());
                    this.fragmentRef.get().setStartDate(calendar.getTime());
                    this.fragmentRef.get().setEndDate(new Date());
                    this.fragmentRef.get().updateEndDateLabel();
                    this.fragmentRef.get().updateStartDateLabel();
                    break;
                case "UNAUTHORIZED":
                    // A rejected session ends the session and leaves the dates untouched.
                    this.fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(getClass().getName(), "Unable to connect to server.");

                    try {
                        // Its own try block, so a failure while building or showing the dialog is
                        // logged here rather than in the outer catch.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragmentRef.get().getActivity());
                        // Not cancelable, so the user has to press Ok; its listener adds nothing
                        // to the dismissal the dialog does itself.
                        builder.setTitle("Cannot connect to server")
                                .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@app-server.example")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // do nothing
                                            }
                                        }
                                );
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), Utils.stackTraceToString(e));
                    }

                    break;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The returned body, empty after a failure, becomes the argument of onPostExecute.
        return requestFirstWager((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResponse((String)o);
    }

    @Override
    protected void onPreExecute() {
        // Nothing is prepared here, so this task does not switch the refresh spinner on.
        super.onPreExecute();
    }
}
