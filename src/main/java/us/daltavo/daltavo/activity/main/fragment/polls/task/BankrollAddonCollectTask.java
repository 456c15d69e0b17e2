/*
 * Sends the request that collects the daily bankroll add-on, then updates the collect button and,
 * on success, shows the server's message. doInBackground POSTs an empty JSON object and stores the
 * status name, while the refresh indicator is turned on before the request and off afterwards. On
 * OK the response's seconds_until_available sets the button the same way as the availability
 * check. When result is 1, a dialog shows the server's message, and its Continue button asks the
 * fragment to refresh everything. UNAUTHORIZED logs out; other statuses are only logged.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.home.BankrollAddonCountdownTimer;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class BankrollAddonCollectTask extends AsyncTask<String, String, String> {
    private WeakReference<MainFragment> weakFragment;
    private String status;
    public BankrollAddonCollectTask(MainFragment fragment){
        weakFragment = new WeakReference<MainFragment>(fragment);
    }
    public String getRequestStatus() {
        return status;
    }

    protected String doInBackground(String ... aurl) {
        String responseString = "";
        try {
            // The body carries no fields, and unlike the check task no user id goes into the path.
            JSONObject PostParams = new JSONObject();

            HttpRequest request = new HttpRequest("https://wagerapp.example/api/v2/users/dailybankrolladdon/collect");
            // The header goes into the request's header map before post() and writeBody() are
            // called.
            request.getRequestHeaders().put("Content-Type", "application/json");
            request.post().writeBody(PostParams.toString());

            // The status and body are read only after the body has been written.
            String new_status = request.getStatusName();
            this.setRequestStatus(new_status);
            responseString = request.readBody();
            Log.e(getClass().getName(),"Response status: " + new_status);
            Log.e(getClass().getName(),"Response: " + responseString);
        } catch (Exception ex) {
            Log.e(getClass().getName(),"Error: " + ex.toString());
        }
        return responseString;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // Checked before posting, so a collected fragment or a missing swipe view means no
        // indicator is started.
        if(weakFragment.get() != null && weakFragment.get().getSwipeRefresh() != null) {
            weakFragment.get().getSwipeRefresh().post(new Runnable() {
                @Override
                public void run() {
                    weakFragment.get().getSwipeRefresh().setRefreshing(true);
                }
            });
        }
    }

    protected void onPostExecute(String result) {
        try {
            weakFragment.get().getSwipeRefresh().setRefreshing(false);

            switch (getRequestStatus()) {
                case "OK": {
                    weakFragment.get().getCollectBonusButton().setVisibility(View.VISIBLE);
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    long seconds_until_available = data.getLong("seconds_until_available");
                    // Positive means wait: the button is disabled and a countdown of seconds times
                    // 1000 starts, so 3600 becomes 3600000.
                    if (seconds_until_available > 0) {
                        weakFragment.get().getCollectBonusButton().setEnabled(false);
                        MainFragment.setBonusTimer(new BankrollAddonCountdownTimer(weakFragment.get(),seconds_until_available * 1000, 200));
                        MainFragment.getBonusTimer().start();
                    } else {
                        weakFragment.get().getCollectBonusButton().setEnabled(true);
                        // Same label as the check task, but here the text size is 15 dip.
                        weakFragment.get().getCollectBonusButton().setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                        weakFragment.get().getCollectBonusButton().setText(
                                "Collect Your \nDaily "+ weakFragment.get().getSession().getSubscriptionType() +"\nBankroll Add-on"
                        );
                        if(MainFragment.getBonusTimer() != null) {
                            MainFragment.getBonusTimer().cancel();
                        }
                    }
                    // Read after the button update, so a response without result still changes the
                    // button before the exception is caught and logged below.
                    int res = data.getInt("result");
                    // Only a result of 1 opens the dialog; any other value leaves just the button
                    // update.
                    if(res == 1){
                        // Cancelable, so back or an outside tap closes it without a refresh.
                        AlertDialog dialog = new AlertDialog.Builder(weakFragment.get().getActivity())
                                .setTitle("Daily Bonus")
                                .setMessage(data.getString("message"))
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(true)
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    // Only Continue calls the fragment's refreshAll(). Closing the
                                    // dialog with back or an outside tap does not.
                                    public void onClick(DialogInterface dialog, int which) {
                                        weakFragment.get().refreshAll();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
                break;
                case "UNAUTHORIZED": {
                    weakFragment.get().getSession().logout();
                }
                break;
                default: {
                    // No dialog here; a failed collect is only logged.
                    Log.e(getClass().getName(),"Unable to connect to server.");
                }
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(),Utils.stackTraceToString(ex));
        }
    }

    public void setRequestStatus(String status) {
        this.status = status;
    }
}
