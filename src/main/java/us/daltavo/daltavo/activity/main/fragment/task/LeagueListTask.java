/*
 * Loads the full league list from the server and rebuilds the bet-history fragment's league filter
 * as a grid of check boxes, three per row. onPreExecute switches the refresh spinner on, and
 * doInBackground calls requestLeagues. requestLeagues stores the status name and returns the body,
 * which onPostExecute passes to handleResponse. On OK, handleResponse resets the bet-type boxes to
 * checked, replaces the league boxes and fades in the options card. Only then does it call the
 * fragment's refreshStats and refreshWagers.
 */
package us.daltavo.daltavo.activity.main.fragment.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.activity.main.fragment.bethistory.BetHistoryFragment;
import us.daltavo.daltavo.activity.main.fragment.wagerhistory.LeagueCheckBox;
import us.daltavo.daltavo.model.League;
import us.daltavo.daltavo.util.Utils;
import us.daltavo.daltavo.util.HttpRequest;

public class LeagueListTask extends AsyncTask {
    /**
     * Weak, so a pending task does not keep a closed fragment from being collected.
     */
    private WeakReference<BetHistoryFragment> fragmentRef;
    /**
     * Set by requestLeagues in the background and read by handleResponse to choose its branch.
     */
    private String responseStatus;

    public LeagueListTask(BetHistoryFragment fragment) {
        this.fragmentRef = new WeakReference<BetHistoryFragment>(fragment);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    protected String requestLeagues(String... params) {
        String response = "";
        // Preset so that a failure before any status is read falls to the default dialog branch.
        setResponseStatus("NOT_CONNECTED");
        try {
            String url = "https://app-server.example/api/v2/leagues/all";
            HttpRequest request = new HttpRequest(url).get();
            // Stored before the body is read, so a read failure leaves the server's status with an
            // empty body.
            String status = request.getStatusName();
            setResponseStatus(status);
            response = request.readBody();

            Log.e(getClass().getName(), "Response status: " + status);
            Log.e(getClass().getName(), "Response: " + response);
        } catch (Exception e) {
            // On failure the empty response is returned and the status stays NOT_CONNECTED unless
            // the server answered first.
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

            // A fragment that is already gone throws above, and the outer catch only logs it.
            switch (getResponseStatus()) {
                case "OK":
                    JSONObject jsonObject = new JSONObject(response);
                    // The data value has to be an array; any other shape throws here, before any
                    // view or list is changed.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    ArrayList<TableRow> tableRows = new ArrayList<TableRow>();

                    // The list is cleared and the table emptied before refilling, so a repeated
                    // load replaces the boxes instead of adding duplicates.
                    this.fragmentRef.get().getLeagueCheckBoxes().clear();
                    // All three bet-type boxes are reset to checked on every successful load.
                    this.fragmentRef.get().getMoneylineCheckBox().setChecked(true);
                    this.fragmentRef.get().getSpreadCheckBox().setChecked(true);
                    this.fragmentRef.get().getTotalCheckBox().setChecked(true);

                    this.fragmentRef.get().getLeagueTable().removeAllViews();

                    // Three league check boxes per table row
                    int row = 0;
                    int col = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        TableRow tableRow;
                        // tableRows holds only rows made in this call, and row advances after
                        // every third box, so a new row is made exactly when row equals
                        // tableRows.size(); e.g. with 7 leagues, i = 0, 3 and 6 create rows 0, 1
                        // and 2, and the last row holds one box.
                        if (tableRows.size() > row) {
                            tableRow = tableRows.get(row);
                        } else {
                            tableRow = new TableRow(this.fragmentRef.get().getContext());
                            TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(
                                    TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT);
                            // Padding of 2 dp on each side, converted to pixels for the current
                            // screen.
                            tableRow.setPadding(Utils.dpToPx(2), Utils.dpToPx(2), Utils.dpToPx(2), Utils.dpToPx(2));
                            tableRow.setLayoutParams(tableLayoutParams);

                            tableRows.add(tableRow);

                            // Each row joins the table as soon as it is made, so rows follow the
                            // order of the server's array.
                            this.fragmentRef.get().getLeagueTable().addView(tableRow);
                        }

                        // If League.fromJson fails for an element, the exception reaches the outer
                        // catch; boxes added so far stay, but the card animation and the refresh
                        // calls are skipped.
                        LeagueCheckBox leagueCheckBox = new LeagueCheckBox(this.fragmentRef.get().getContext(), League.fromJson(jsonArray.getJSONObject(i)));
                        leagueCheckBox.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                        tableRow.addView(leagueCheckBox);

                        // The statistics and wager tasks read this list in their onPreExecute to
                        // collect the checked league ids.
                        this.fragmentRef.get().getLeagueCheckBoxes().add(leagueCheckBox);
                        col++;

                        if (col == 3) {
                            row++;
                            col = 0;
                        }
                    }

                    // The options card fades in only after the whole grid is built.
                    this.fragmentRef.get().getOptionsCard().startAnimation(new FadeInAnimation(this.fragmentRef.get().getOptionsCard()));

                    // Reached only after the grid and the bet-type boxes are reset.
                    this.fragmentRef.get().refreshStats();
                    this.fragmentRef.get().refreshWagers();

                    break;
                case "UNAUTHORIZED":
                    // A rejected session logs out instead of touching the filter.
                    this.fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(getClass().getName(), "Unable to connect to server.");

                    try {
                        // Dialog failures are caught here and logged, apart from the outer catch.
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
        // The returned body, empty after a failure, is passed to onPostExecute.
        return requestLeagues((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResponse((String)o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Switched on through post, so it runs later from the UI thread's queue; run checks again
        // because the fragment or its swipe view may be gone by then.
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
