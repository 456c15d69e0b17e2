/*
 * Asks the server whether the user's daily bankroll add-on can be collected yet and sets the
 * fragment's collect button from the answer. doInBackground reads the user id from the session,
 * sends a GET and stores the status name, while onPreExecute turns the refresh indicator on and
 * onPostExecute turns it off. On OK the button is shown and is either disabled behind a countdown
 * timer that MainFragment holds statically, or enabled with its collect label. UNAUTHORIZED logs
 * out; other statuses are only logged.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.home.BankrollAddonCountdownTimer;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class BankrollAddonCheckTask extends AsyncTask<String, String, String> {
    private WeakReference<MainFragment> weakFragment;
    private String status;
    public BankrollAddonCheckTask(MainFragment fragment){
        weakFragment = new WeakReference<MainFragment>(fragment);
    }
    public String getRequestStatus() {
        return status;
    }

    protected String doInBackground(String ... aurl) {
        String responseString = "";
        try {
            // The session is read on the background thread, and its user_id is placed straight
            // into the request path.
            HashMap<String,String> info = weakFragment.get().getSession().getUserDetails();
            String UserID = info.get("user_id");
            HttpRequest request = new HttpRequest("https://wagerapp.example/api/v2/users/" + UserID + "/dailybankrolladdon/checkavailable").get();

            String new_status = request.getStatusName();
            this.setRequestStatus(new_status);
            responseString = request.readBody();
            Log.e(getClass().getName(),"Response status: " + new_status);
            Log.e(getClass().getName(),"Response: " + responseString);
        } catch (Exception ex) {
            Log.e(getClass().getName(),"Error: " + Utils.stackTraceToString(ex));
        }
        return responseString;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // Posted to the swipe view's queue instead of called directly, so setRefreshing(true) runs
        // on a later pass of the UI thread.
        weakFragment.get().getSwipeRefresh().post(new Runnable() {
            @Override
            public void run() {
                weakFragment.get().getSwipeRefresh().setRefreshing(true);
            }
        });
    }

    protected void onPostExecute(String result) {
        try {
            weakFragment.get().getSwipeRefresh().setRefreshing(false);

            switch (getRequestStatus()) {
                case "OK": {
                    weakFragment.get().getCollectBonusButton().setVisibility(View.VISIBLE);
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    // Any positive value means the add-on is still waiting; zero or less means it
                    // can be collected now.
                    long seconds_until_available = data.getLong("seconds_until_available");
                    if (seconds_until_available > 0) {
                        // The old timer is cancelled before a new one replaces it, so only one
                        // countdown runs against the button.
                        if(MainFragment.getBonusTimer() != null) {
                            MainFragment.getBonusTimer().cancel();
                        }
                        weakFragment.get().getCollectBonusButton().setEnabled(false);
                        // Seconds are scaled by 1000 for the timer, so 90 becomes 90000; 200 is
                        // passed as its other argument.
                        MainFragment.setBonusTimer(new BankrollAddonCountdownTimer(weakFragment.get(),seconds_until_available * 1000, 200));
                        MainFragment.getBonusTimer().start();
                    } else {
                        weakFragment.get().getCollectBonusButton().setEnabled(true);
                        // The three-line label includes the subscription type held in the session,
                        // which BankrollProfileTask stores there.
                        weakFragment.get().getCollectBonusButton().setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                        weakFragment.get().getCollectBonusButton().setText(
                                "Collect Your \nDaily "+ weakFragment.get().getSession().getSubscriptionType() +"\nBankroll Add-on"
                        );
                        // Cancelled so that no countdown keeps running once the add-on is
                        // available.
                        if(MainFragment.getBonusTimer() != null) {
                            MainFragment.getBonusTimer().cancel();
                        }
                    }
                }
                break;
                case "UNAUTHORIZED": {
                    weakFragment.get().getSession().logout();
                }
                break;
                default: {
                    // Unlike the polls and profile tasks, a failed check shows no dialog.
                    Log.e(getClass().getName(),"Unable to connect to server.");
                }
            }
        } catch (Exception ex) {
            Log.e(getClass().getName(),"Error: " + Utils.stackTraceToString(ex));
        }
    }

    public void setRequestStatus(String status) {
        this.status = status;
    }
}
