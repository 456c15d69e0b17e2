/*
 * Requests aggregate wager statistics for the bet-history fragment's current filter and fills its
 * statistics labels. On the UI thread, onPreExecute copies the checked bet-type texts and league
 * ids into selectedTypes and leagueIds, then switches the refresh spinner on. requestStatistics
 * runs in the background and reads paging and date values from the fragment. It sends these values
 * and both lists as query parameters and stores the status name. handleResponse then fills the
 * labels, logs out, or shows an error dialog. The lists are only ever added to, so each request
 * needs a new task.
 */
package us.daltavo.daltavo.activity.main.fragment.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.activity.main.fragment.bethistory.BetHistoryFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class StatisticsTask extends AsyncTask {
    private WeakReference<BetHistoryFragment> fragmentRef;
    /**
     * Texts of the checked bet-type boxes, collected in onPreExecute and joined with commas into
     * type_list.
     */
    private ArrayList<String> selectedTypes;
    /**
     * Ids of the checked leagues, collected in onPreExecute and joined with commas into
     * league_list.
     */
    private ArrayList<Integer> leagueIds;
    /**
     * US-locale currency format used for every amount label; e.g. 1234.5 is shown as $1,234.50.
     */
    private NumberFormat currencyFormat;
    /**
     * Set in requestStatistics and read by handleResponse to choose its branch.
     */
    private String responseStatus;

    public StatisticsTask(BetHistoryFragment fragment) {
        this.fragmentRef = new WeakReference<BetHistoryFragment>(fragment);
        this.selectedTypes = new ArrayList<String>();
        this.leagueIds = new ArrayList<Integer>();
        this.currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    }

    /**
     * The color comes from the sign alone: fb_green above zero, fb_red below and fb_blue for
     * exactly zero. The text goes through the currency format, so -12.5 shows in red as a negative
     * dollar amount.
     */
    private void setColoredCurrency(TextView textView, double value) {
        if (value > 0) {
            textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getContext(), R.color.fb_green));
        } else if (value < 0) {
            textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getContext(), R.color.fb_red));
        } else {
            textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getContext(), R.color.fb_blue));
        }

        textView.setText(this.currencyFormat.format(value));
    }

    /**
     * Same sign coloring, but the text is the double's own string plus a percent sign, with no
     * rounding. For example, 12.5 shows 12.5%, 10 shows 10.0%, and NaN is neither above nor below
     * zero, so it shows NaN% in blue.
     */
    private void setColoredPercent(TextView textView, double value) {
        if (value > 0) {
            textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getContext(), R.color.fb_green));
        } else if (value < 0) {
            textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getContext(), R.color.fb_red));
        } else {
            textView.setTextColor(ContextCompat.getColor(fragmentRef.get().getContext(), R.color.fb_blue));
        }

        textView.setText(value + "%");
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * The query uses the fragment's page size, item count and dates as they are at request time,
     * together with the lists collected earlier in onPreExecute.
     */
    protected String requestStatistics(String... params) {
        String response = "";
        // Preset so that an exception before the status is read, such as a failed connection,
        // leads to the default dialog branch.
        setResponseStatus("NOT_CONNECTED");
        try {
            String url = "https://app-server.example/api/v2/users/history/statistics";
            HttpRequest request = new HttpRequest(url);

            // -1 marks an unset page size or item count, and the parameter is then left out of the
            // query.
            if (this.fragmentRef.get().getPageSize() != -1) {
                request = request.addQueryParam("limit", Integer.toString(this.fragmentRef.get().getPageSize()));
            }

            if (this.fragmentRef.get().getTotalItems() != -1) {
                // The offset is the fragment's total item count; e.g. a count of 20 sends
                // offset=20.
                request = request.addQueryParam("offset", Integer.toString(this.fragmentRef.get().getTotalItems()));
            }

            if (this.fragmentRef.get().getStartDate() != null) {
                // Both bounds use the format from Utils.createUtcDateFormat; a null date leaves
                // that bound out.
                request = request.addQueryParam("range_start", Utils.createUtcDateFormat().format(this.fragmentRef.get().getStartDate()));
            }

            if (this.fragmentRef.get().getEndDate() != null) {
                request = request.addQueryParam("range_end", Utils.createUtcDateFormat().format(this.fragmentRef.get().getEndDate()));
            }

            StringBuffer leagues = new StringBuffer("");

            // Commas go only between ids, with none at the end; e.g. [3, 7, 12] gives 3,7,12, and
            // an empty list gives an empty string.
            for (int i = 0; i < this.leagueIds.size(); i++) {
                leagues.append(Integer.toString(this.leagueIds.get(i)));

                if (i < this.leagueIds.size() - 1) {
                    leagues.append(",");
                }
            }

            // Unlike the paging and date parameters, league_list is added even when it is empty.
            request = request.addQueryParam("league_list", leagues.toString());

            StringBuffer betTypes = new StringBuffer("");

            // Joined the same way as the leagues, so the type texts are sent exactly as the boxes
            // show them.
            for (int i = 0; i < this.selectedTypes.size(); i++) {
                betTypes.append(this.selectedTypes.get(i));

                if (i < this.selectedTypes.size() - 1) {
                    betTypes.append(",");
                }
            }

            request = request.addQueryParam("type_list", betTypes.toString());

            // The request is sent only here, after every parameter has been added.
            request = request.get();

            String status = request.getStatusName();
            // Stored before the body is read, so a failure while reading leaves the server's
            // status with an empty body.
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

            // NOT_CONNECTED, left by a request that got no answer, ends in the default dialog.
            switch (getResponseStatus()) {
                case "OK":
                    JSONObject jsonObject = new JSONObject(response);
                    // Every value is read from data.stats_result before any label changes. A
                    // missing key or a non-numeric value therefore throws JSONException with all
                    // labels untouched, and the outer catch only logs it.
                    int wagersPlaced = jsonObject.getJSONObject("data").getJSONObject("stats_result").getInt("wagers_placed");
                    int wagersWon = jsonObject.getJSONObject("data").getJSONObject("stats_result").getInt("wagers_won");
                    int wagersLost = jsonObject.getJSONObject("data").getJSONObject("stats_result").getInt("wagers_lost");
                    int wagersPushed = jsonObject.getJSONObject("data").getJSONObject("stats_result").getInt("wagers_pushed");
                    double averageRisked = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("average_risked");
                    double averagePayout = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("average_payout");
                    double averageNet = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("average_net");
                    double averageRoi = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("average_roi");
                    double maxRisked = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("max_risked");
                    double maxPayout = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("max_payout");
                    double maxNet = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("max_net");
                    double maxRoi = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("max_roi");
                    double totalRisked = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("total_risked");
                    double totalPayout = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("total_payout");
                    double totalNet = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("total_net");
                    double totalRoi = jsonObject.getJSONObject("data").getJSONObject("stats_result").getDouble("total_roi");

                    // Counts are shown as plain integers; risk and payout amounts use the currency
                    // format without coloring.
                    this.fragmentRef.get().getWagersPlacedLabel().setText(Integer.toString(wagersPlaced));
                    this.fragmentRef.get().getWagersWonLabel().setText(Integer.toString(wagersWon));
                    this.fragmentRef.get().getWagersLostLabel().setText(Integer.toString(wagersLost));
                    this.fragmentRef.get().getWagersPushedLabel().setText(Integer.toString(wagersPushed));
                    this.fragmentRef.get().getMaxRiskLabel().setText(currencyFormat.format(maxRisked));
                    this.fragmentRef.get().getAverageRiskLabel().setText(currencyFormat.format(averageRisked));
                    this.fragmentRef.get().getTotalRiskLabel().setText(currencyFormat.format(totalRisked));
                    this.fragmentRef.get().getMaxPayoutLabel().setText(currencyFormat.format(maxPayout));
                    this.fragmentRef.get().getAveragePayoutLabel().setText(currencyFormat.format(averagePayout));
                    this.fragmentRef.get().getTotalPayoutLabel().setText(currencyFormat.format(totalPayout));

                    // Net amounts and ROI values go through the helpers, so their color shows
                    // their sign.
                    setColoredCurrency(this.fragmentRef.get().getAverageNetLabel(), averageNet);
                    setColoredCurrency(this.fragmentRef.get().getTotalNetLabel(), totalNet);
                    setColoredCurrency(this.fragmentRef.get().getMaxNetLabel(), maxNet);
                    setColoredPercent(this.fragmentRef.get().getAverageRoiLabel(), averageRoi);
                    setColoredPercent(this.fragmentRef.get().getMaxRoiLabel(), maxRoi);
                    setColoredPercent(this.fragmentRef.get().getTotalRoiLabel(), totalRoi);

                    // The card fades in only once every label holds the new values.
                    this.fragmentRef.get().getStatsCard().startAnimation(new FadeInAnimation(this.fragmentRef.get().getStatsCard()));

                    break;
                case "UNAUTHORIZED":
                    // A rejected session logs out and leaves the labels as they were.
                    this.fragmentRef.get().getSession().logout();
                    break;
                default:
                    Log.e(getClass().getName(), "Unable to connect to server.");

                    try {
                        // Built with the support library's AlertDialog inside its own try, so a
                        // dialog failure is logged here.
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
        return requestStatistics((String[])objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs on the UI thread, so handleResponse may update views.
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
