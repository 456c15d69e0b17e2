/*
 * Loads every league from the API into the fragment's name-to-league map and its league spinner
 * adapter. While loading, the options card is hidden, and it fades back in after a successful
 * load. It follows the same three steps as the leaderboard task: onPreExecute starts the refresh
 * indicator and fades the card out, request performs the GET and records the status, and
 * parseResponse branches on that status. The short names it adds become the keys LeaderboardTask
 * later uses to resolve the selected league id.
 */
package us.daltavo.daltavo.activity.main.fragment.leaderboard.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.leaderboards.LeaderboardsFragment;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.model.League;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

/**
 * Network task to retrieve leagues from the API
 */
public class LeagueTask extends AsyncTask {
    /**
     * Weak so the task does not keep the fragment alive; every access calls get() again.
     */
    private WeakReference<LeaderboardsFragment> fragment;
    private String responseStatus;

    public LeagueTask(LeaderboardsFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Background step. "NOT_CONNECTED" stays as the status if the request throws, which sends
     * parseResponse to the connection-error branch.
     */
    protected String request(String... strings) {
        String body = "";
        this.setResponseStatus("NOT_CONNECTED");

        try

        {
            // No query parameters are added, so the whole league list comes back in one response.
            HttpRequest request = new HttpRequest("https://app.example/api/v2/leagues/all");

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

    protected void parseResponse(String body) {
        try {
            // Disable loading indicator
            fragment.get().getSwipeRefresh().setRefreshing(false);

            switch (this.getResponseStatus()) {
                case "OK":
                    // The body is expected to be an object whose "data" is an array of league
                    // objects.
                    JSONObject json = new JSONObject(body);
                    JSONArray data = json.getJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {
                        League league = League.fromJson(data.getJSONObject(i));
                        // Keyed by short name, so a repeated short name replaces the earlier map
                        // entry while the spinner still gains another item.
                        fragment.get().getLeaguesByName().put(league.getShortName(), league);
                        fragment.get().getLeagueAdapter().add(league.getShortName());
                    }

                    // One adapter refresh after all leagues are added.
                    fragment.get().getLeagueAdapter().notifyDataSetChanged();

                    // League options are revealed only when the board is not Current Networth,
                    // matching LeaderboardTask, which skips the bet type and league for that
                    // board.
                    if (!fragment.get().getBoardSpinner().getSelectedItem().toString().equalsIgnoreCase("Current Networth")) {
                        fragment.get().showLeagueOptions();
                    }

                    // Display leaderboard options
                    fragment.get().getOptionsCard().startAnimation(new FadeInAnimation(fragment.get().getOptionsCard()));
                    break;
                case "UNAUTHORIZED":
                    // Session is no longer authorized
                    fragment.get().getSession().logout();
                    break;
                // Covers every status other than OK and UNAUTHORIZED, including a request that
                // never connected.
                default:
                    Log.e(this.getClass().getName(), "Unable to connect to server.");

                    try {
                        // Display connection error dialog
                        new AlertDialog.Builder(fragment.get().getActivity())
                                .setTitle("Cannot connect to server")
                                .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@app.example")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                    } catch (Exception e) {
                        Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
                    }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The varargs are cast and forwarded, though request ignores them and always calls the
        // same endpoint.
        return request((String[])objects);
    }

    @Override
    protected void onPostExecute(Object body) {
        parseResponse((String)body);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // If the fragment has been collected, the indicator and card are left alone.
        if (fragment.get() != null) {
            // Enable loading indicator
            fragment.get().getSwipeRefresh().post(new Runnable() {
                @Override public void run() {
                    // Checked again inside the runnable because it runs later, when the fragment
                    // or its refresh view may be gone.
                    if (fragment.get() != null && fragment.get().getSwipeRefresh() != null) {
                        fragment.get().getSwipeRefresh().setRefreshing(true);
                    }
                }
            });

            // Hide leaderboard options
            if (fragment.get().getOptionsCard().getVisibility() == View.VISIBLE) {
                fragment.get().getOptionsCard().startAnimation(new FadeOutAnimation(fragment.get().getOptionsCard()));
            }
        }
    }
}
