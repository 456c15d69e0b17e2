/*
 * Fetches a page of straight wagers for the bet-history fragment's current filter and appends them
 * to the fragment's wager adapter. On the UI thread, onPreExecute copies the checked bet-type
 * texts and league ids into two lists and switches the refresh spinner on. requestWagers runs in
 * the background and builds the query from the fragment's paging and date values and those lists.
 * It sends the request and records the status name. handleResponse appends the wagers on OK, logs
 * out on UNAUTHORIZED, and shows an error dialog for any other status.
 */
package us.daltavo.daltavo.activity.main.fragment.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.bethistory.BetHistoryFragment;
import us.daltavo.daltavo.model.StraightWager;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class WagerHistoryTask extends AsyncTask {
    private WeakReference<BetHistoryFragment> fragmentRef;
    /**
     * Texts of the checked bet-type boxes, collected in onPreExecute and joined into type_list.
     */
    private ArrayList<String> selectedTypes;
    /**
     * Ids of the checked leagues, collected in onPreExecute and joined into league_list.
     */
    private ArrayList<Integer> leagueIds;
    private NumberFormat currencyFormat;
    /**
     * Set in requestWagers and read by handleResponse to choose its branch.
     */
    private String responseStatus;

    public WagerHistoryTask(BetHistoryFragment fragment) {
        this.fragmentRef = new WeakReference<BetHistoryFragment>(fragment);
        this.selectedTypes = new ArrayList<String>();
        this.leagueIds = new ArrayList<Integer>();
        this.currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    protected String requestWagers(String... params) {
        String response = "";
        // Preset so that an exception before any status is read, such as a failed connection,
        // leaves the status on the default dialog branch, and the empty body is never parsed.
        setResponseStatus("NOT_CONNECTED");
        try {
            String url = "https://app-server.example/api/v2/users/history/wagers";
            HttpRequest request = new HttpRequest(url);

            // limit and offset page through the history: a page size of 25 and an item count of 50
            // send limit=25 and offset=50. -1 leaves either parameter out.
            if (this.fragmentRef.get().getPageSize() != -1) {
                request = request.addQueryParam("limit", Integer.toString(this.fragmentRef.get().getPageSize()));
            }

            if (this.fragmentRef.get().getTotalItems() != -1) {
                request = request.addQueryParam("offset", Integer.toString(this.fragmentRef.get().getTotalItems()));
            }

            // Both bounds use the format from Utils.createUtcDateFormat; a null date leaves that
            // bound out.
            if (this.fragmentRef.get().getStartDate() != null) {
                request = request.addQueryParam("range_start", Utils.createUtcDateFormat().format(this.fragmentRef.get().getStartDate()));
            }

            if (this.fragmentRef.get().getEndDate() != null) {
                request = request.addQueryParam("range_end", Utils.createUtcDateFormat().format(this.fragmentRef.get().getEndDate()));
            }

            StringBuffer leagues = new StringBuffer("");

            // Commas go only between ids; e.g. [4, 9] gives 4,9, and an empty list gives an empty
            // string.
            for (int i = 0; i < this.leagueIds.size(); i++) {
                leagues.append(Integer.toString(this.leagueIds.get(i)));

                if (i < this.leagueIds.size() - 1) {
                    leagues.append(",");
                }
            }

            // Added even when empty, unlike the paging and date parameters.
            request = request.addQueryParam("league_list", leagues.toString());

            StringBuffer betTypes = new StringBuffer("");

            for (int i = 0; i < this.selectedTypes.size(); i++) {
                betTypes.append(this.selectedTypes.get(i));

                if (i < this.selectedTypes.size() - 1) {
                    betTypes.append(",");
                }
            }

            request = request.addQueryParam("type_list", betTypes.toString());

            // The request is sent only here, after every parameter is in place.
            request = request.get();

            String status = request.getStatusName();
            // Stored before the body is read, so a read failure leaves the server's status with an
            // empty body.
            setResponseStatus(status);

            response = request.readBody();

            Log.e(getClass().getName(), "Response status: " + status);
            Log.e(getClass().getName(), "Response: " + response);
        } catch (Exception e) {
            // The empty response is returned, and the status stays NOT_CONNECTED unless the server
            // had answered before the failure.
            Log.e(getClass().getName(), "Error: " + e.toString());
        }

        return response;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * The branch comes from responseStatus; the body is parsed only for OK.
     */
    protected void handleResponse(String response) {
        try {
            this.fragmentRef.get().getSwipeRefresh().setRefreshing(false);

            switch (getResponseStatus()) {
                case "OK":
                    JSONObject jsonObject = new JSONObject(response);
                    // The wagers come from data.straight_wagers; any other shape throws before the
                    // adapter is touched, and the outer catch logs it.
                    JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("straight_wagers");

                    // The adapter's list is never cleared here, so each OK response adds its
                    // wagers after the rows already shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // If StraightWager.fromJson fails for one element, the wagers before it
                        // stay in the list, but notifyDataSetChanged is not reached.
                        StraightWager straightWager = StraightWager.fromJson(jsonArray.getJSONObject(i));
                        this.fragmentRef.get().getWagerAdapter().getWagers().add(straightWager);
                    }

                    // A single notification after the loop, so the list updates once for the whole
                    // page.
                    this.fragmentRef.get().getWagerAdapter().notifyDataSetChanged();

                    break;
                case "UNAUTHORIZED":
                    // A rejected session logs out and leaves the list as it was.
                    this.fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(getClass().getName(), "Unable to connect to server.");

                    try {
                        // Dialog failures are caught and logged here, apart from the outer catch.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragmentRef.get().getActivity());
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
        // The body, empty after a failure, is passed on to onPostExecute.
        return requestWagers((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread, so handleResponse may change the adapter and views.
        handleResponse((String)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Each checked box adds its label text as it is shown; those texts become type_list.
        if (!this.fragmentRef.get().getOptionCheckBoxes().isEmpty()) {
            for (int i = 0; i < this.fragmentRef.get().getOptionCheckBoxes().size(); i++) {
                if (this.fragmentRef.get().getOptionCheckBoxes().get(i).isChecked()) {
                    this.selectedTypes.add(this.fragmentRef.get().getOptionCheckBoxes().get(i).getText().toString());
                }
            }
        }

        // If the fragment has no league boxes yet, leagueIds stays empty and league_list goes out
        // as an empty string.
        if (!this.fragmentRef.get().getLeagueCheckBoxes().isEmpty()) {
            for (int i = 0; i < this.fragmentRef.get().getLeagueCheckBoxes().size(); i++) {
                if (this.fragmentRef.get().getLeagueCheckBoxes().get(i).isChecked()) {
                    this.leagueIds.add(this.fragmentRef.get().getLeagueCheckBoxes().get(i).getLeague().getLeagueId());
                }
            }
        }

        // The spinner is switched on through post, so it runs later from the UI thread's queue;
        // run checks again because the fragment or its swipe view may be gone by then.
        if (this.fragmentRef.get() != null) {
            this.fragmentRef.get().getSwipeRefresh().post(new Runnable() {
                @Override
                public void run() {
                    if (fragmentRef.get() != null && fragmentRef.get().getSwipeRefresh() != null) {
                        fragmentRef.get().getSwipeRefresh().setRefreshing(true);
                    }
                }
            });
        }
    }
}
