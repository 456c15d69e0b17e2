/*
 * Fetches one page of a leaderboard and appends it to the fragment's results adapter. onPreExecute
 * runs on the UI thread and reads the fragment's spinners into the board id, bet type, league id
 * and month or year fields. doInBackground builds a GET request from those fields plus the
 * fragment's page size and offset, and onPostExecute parses the body according to the status
 * recorded during the request. responseStatus is the only value passed from the background step to
 * the result step apart from the body itself.
 */
package us.daltavo.daltavo.activity.main.fragment.leaderboard.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.leaderboards.LeaderboardsFragment;
import us.daltavo.daltavo.model.LeaderboardEntry;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

/**
 * Network task to retrieve leaderboard entries from the API
 */
public class LeaderboardTask extends AsyncTask {
    /**
     * Held weakly so a pending task does not keep the fragment alive; each use calls get() again,
     * and a null there is caught by the surrounding try blocks.
     */
    private WeakReference<LeaderboardsFragment> fragment;
    private NumberFormat currencyFormat;

    // Response status
    private String responseStatus;

    // Request params
    private String betType = "All";
    private int leagueId = 0;
    /**
     * Defaults stay in effect when the spinners map to nothing: board 1, with zero months and zero
     * year meaning those parameters are left out.
     */
    private int leaderboardId = 1;
    private int months = 0;
    private int year = 0;

    public LeaderboardTask(LeaderboardsFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
        this.currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Runs on the background thread. The status starts as "NOT_CONNECTED", so if anything throws
     * before a response arrives, parseResponse takes its default branch with an empty body.
     */
    protected String request(String... strings) {
        String body = "";
        this.setResponseStatus("NOT_CONNECTED");

        try

        {
            HttpRequest request = new HttpRequest("https://app.example/api/v2/leaderboards/" + this.leaderboardId);

            // A page size of -1 means no limit parameter; a page size of 25 adds limit=25.
            if (fragment.get().getPageSize() != -1)
                request = request.addQueryParam("limit", Integer.toString(fragment.get().getPageSize()));

            // The offset is sent unchanged, so after the first 100 entries it sends offset=100.
            if (fragment.get().getOffset() != -1)
                request = request.addQueryParam("offset", Integer.toString(fragment.get().getOffset()));

            // Board 1 never sends type or league filters; every other board sends both, with
            // league_id 0 when no league was resolved.
            if (this.leaderboardId != 1)
                request = request.addQueryParam("type", this.betType).addQueryParam("league_id", Integer.toString(this.leagueId));

            if (this.months != 0)
                request = request.addQueryParam("months", Integer.toString(this.months));

            if (this.year != 0)
                request = request.addQueryParam("year", Integer.toString(this.year));

            // The status is read and stored before the body, so parseResponse sees the server's
            // status name, for example "OK" or "UNAUTHORIZED".
            request = request.get();

            String status = request.getStatusName();
            this.setResponseStatus(status);
            body = request.readBody();

            Log.e(this.getClass().getName(), "Response status: " + status);
            Log.e(this.getClass().getName(), "Response: " + body);
        } catch (Exception e)

        {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }
        return body;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Runs on the UI thread with the body from request. The refresh indicator is stopped first, so
     * it stops on every status; if the fragment is already gone, that first call throws, the outer
     * catch logs the exception, and nothing else runs.
     */
    protected void parseResponse(String body) {
        try {
            // Disable loading indicator
            fragment.get().getSwipeRefresh().setRefreshing(false);

            switch (this.getResponseStatus()) {
                case "OK":
                    // Get leaderboard data
                    JSONObject data = new JSONObject(body).getJSONObject("data");
                    JSONArray leaderboard = data.getJSONArray("leaders");

                    for (int i = 0; i < leaderboard.length(); i++) {
                        // Build leaderboard entry from data
                        JSONObject entryData = leaderboard.getJSONObject(i);
                        // Each entry object gets the board name under "type" before fromJson. The
                        // adapter later matches that value, for example "Win Rate", to choose how
                        // to format the detail.
                        entryData.put("type", data.getString("board"));

                        LeaderboardEntry entry = LeaderboardEntry.fromJson(entryData);
                        // Rows are appended, never replaced, so successive offset pages
                        // accumulate; this task never clears the list.
                        fragment.get().getResultsAdapter().getEntries().add(entry);
                    }

                    // A single full refresh after the loop, instead of one notification per entry.
                    fragment.get().getResultsAdapter().notifyDataSetChanged();
                    break;
                case "UNAUTHORIZED":
                    // Session is no longer authorized
                    fragment.get().getSession().logout();
                    break;
                // Any other status, including "NOT_CONNECTED" after a failed request, shows a
                // non-cancelable alert whose only button simply dismisses it.
                default:
                    Log.e(this.getClass().getName(), "Unable to connect to server.");

                    try {
                        // Display connection error dialog
                        new android.support.v7.app.AlertDialog.Builder(fragment.get().getActivity()).setTitle("Cannot connect to server")
                                .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@app.example")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                    } catch (Exception e) {
                        // A failure to build or show the dialog is logged here, so it does not
                        // also reach the outer handler.
                        Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
                    }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The execute arguments are cast and passed through, but request builds its URL only from
        // the fields and the fragment.
        return request((String[])objects);
    }

    @Override
    protected void onPostExecute(Object body) {
        parseResponse((String)body);
    }

    @Override
    protected void onPreExecute() {
        // If the fragment has been collected, nothing below runs and the request uses the default
        // field values.
        super.onPreExecute();

        if (fragment.get() != null) {
            // Enable loading indicator
            if (fragment.get() != null && fragment.get().getSwipeRefresh() != null) {
                // post queues the change on the view's message queue instead of applying it
                // immediately.
                fragment.get().getSwipeRefresh().post(new Runnable() {
                    @Override public void run() {
                        fragment.get().getSwipeRefresh().setRefreshing(true);
                    }
                });
            }

            // Get selected board
            if (fragment.get().getBoardOptions().get(fragment.get().getBoardSpinner().getSelectedItem().toString()) != null) {
                // The selected board name is looked up in the board options map; a name with no
                // entry leaves leaderboardId at its default of 1.
                leaderboardId = fragment.get().getBoardOptions().get(fragment.get().getBoardSpinner().getSelectedItem().toString()).getId();
            }

            // Check if time range selected
            if (fragment.get().getRangeSpinner().getSelectedItem().toString() != null) {
                // Map selected range to months or year
                if (fragment.get().getRangeSpinner().getSelectedItem().toString().equalsIgnoreCase("1 Month")) {
                    months = 1;
                } else if (fragment.get().getRangeSpinner().getSelectedItem().toString().equalsIgnoreCase("3 Months")) {
                    months = 3;
                } else if (fragment.get().getRangeSpinner().getSelectedItem().toString().equalsIgnoreCase("6 Months")) {
                    months = 6;
                } else if (fragment.get().getRangeSpinner().getSelectedItem().toString().equalsIgnoreCase("YTD")) {
                    months = 12;
                } else if (fragment.get().getRangeSpinner().getSelectedItem().toString().equalsIgnoreCase("Year 2016")) {
                    year = 2016;
                } else if (fragment.get().getRangeSpinner().getSelectedItem().toString().equalsIgnoreCase("Year 2017")) {
                    year = 2017;
                }
            }

            // Get bet type/league if current networth is not selected
            if (!fragment.get().getBoardSpinner().getSelectedItem().toString().equalsIgnoreCase("Current Networth")) {
                // The "All Types" label is rewritten to "All", the same value as the field's
                // default.
                betType = fragment.get().getBetTypeSpinner().getSelectedItem().toString().replace("All Types", "All");

                // Get selected league once leagues are loaded
                if (fragment.get().getLeagueAdapter().getCount() > 1 && fragment.get().getLeagueSpinner().getSelectedItem() != null) {
                    leagueId = fragment.get().getLeaguesByName().get(fragment.get().getLeagueSpinner().getSelectedItem().toString()).getLeagueId();
                }
            }
        }
    }
}
