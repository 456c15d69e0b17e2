/*
 * Loads the user's profile and shows the username, bankroll, amount at risk and subscription type
 * in the fragment's bankroll label. onPreExecute posts the refresh indicator on and, if the label
 * is showing, fades out the label and its icon. doInBackground GETs the user record by the
 * session's user id and stores the status name. On OK, onPostExecute formats both amounts as US
 * dollars, saves the subscription type to the session for the collect button's text, renders the
 * lines as colored HTML and fades the label and icon back in. UNAUTHORIZED logs out; other
 * statuses log and show a connection dialog that only its button closes.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class BankrollProfileTask extends AsyncTask<String, String, String> {
    private WeakReference<MainFragment> weakFragment;
    private String status;
    public BankrollProfileTask(MainFragment fragment){
        weakFragment = new WeakReference<MainFragment>(fragment);
    }

    public String getRequestStatus() {
        return status;
    }

    protected String doInBackground(String ... aurl) {
        String responseString = "";
        try {
            // The session is read from the background thread, and its user_id becomes the last
            // path segment.
            HashMap<String,String> info = weakFragment.get().getSession().getUserDetails();
            String UserID = info.get("user_id");
            HttpRequest request = new HttpRequest("https://wagerapp.example/api/v2/users/" + UserID).get();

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
        if(weakFragment.get() != null && weakFragment.get().getSwipeRefresh() != null) {
            weakFragment.get().getSwipeRefresh().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable, since the fragment can be collected
                    // between posting and running.
                    if(weakFragment.get() != null && weakFragment.get().getSwipeRefresh() != null) {
                        weakFragment.get().getSwipeRefresh().setRefreshing(true);
                    }
                }
            });
            // Label and icon fade out together, and only when the label is visible; the icon's own
            // visibility is not checked.
            if(weakFragment.get().getBankrollLabel().getVisibility() == View.VISIBLE) {
                weakFragment.get().getBankrollLabel().startAnimation(new FadeOutAnimation(weakFragment.get().getBankrollLabel()));
                weakFragment.get().getBankrollIconView().startAnimation(new FadeOutAnimation(weakFragment.get().getBankrollIconView()));
            }
        }
    }

    protected void onPostExecute(String result) {
        try {
            weakFragment.get().getSwipeRefresh().setRefreshing(false);

            switch (getRequestStatus()) {
                case "OK": {
                    JSONObject user = new JSONObject(result).getJSONObject("data");
                    // Built from a double, so the BigDecimal holds the exact binary value; 0.1
                    // becomes 0.1000000000000000055..., and the formatter rounds it to $0.10.
                    BigDecimal bank_roll = new BigDecimal(user.getDouble("bankroll"));
                    BigDecimal at_risk = new BigDecimal(user.getDouble("at_risk"));
                    // Locale.US gives a dollar sign and comma grouping whatever the device locale
                    // is, so 1234.5 prints as $1,234.50.
                    NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                    String at_risk_formatted = formatter.format(at_risk);
                    String bank_roll_formatted = formatter.format(bank_roll);
                    String subscription_type = user.getString("subscription_type");
                    // Saved before the label is built; the collect and check tasks read it back
                    // through getSubscriptionType for the button text.
                    weakFragment.get().getSession().setSubscriptionType(subscription_type);
                    // Four lines joined by <br>, each in its own font color; the username comes
                    // from the session, not from this response.
                    StringBuffer bankroll = new StringBuffer()
                            .append("<font color='#424242'>" + weakFragment.get().getSession().getUserDetails().get("username") + "</font><br>")
                            .append("<font color='#4CAF50'>" + bank_roll_formatted + "</font><br>")
                            .append("<font color='red'>Risk: " + at_risk_formatted + "</font><br>")
                            .append("<font color='#0091EA'>Account: " + subscription_type + "</font>");
                    // The markup is passed through Utils.fromHtml before it is set on the label,
                    // and then the label and icon fade in again.
                    weakFragment.get().getBankrollLabel().setText(Utils.fromHtml(bankroll.toString()));
                    weakFragment.get().getBankrollLabel().startAnimation(new FadeInAnimation(weakFragment.get().getBankrollLabel()));
                    weakFragment.get().getBankrollIconView().startAnimation(new FadeInAnimation(weakFragment.get().getBankrollIconView()));
                }
                break;
                case "UNAUTHORIZED": {
                    weakFragment.get().getSession().logout();
                }
                break;
                default: {
                    Log.e(getClass().getName(),"Unable to connect to server.");
                    // Own try so a failure while building or showing the dialog is only logged.
                    try {
                        AlertDialog dialog = new AlertDialog.Builder(weakFragment.get().getActivity())
                                .setTitle("Cannot connect to server")
                                .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@wagerapp.example")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    // Empty listener: the button just closes a dialog that back
                                    // and outside taps cannot close.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        dialog.show();
                    } catch (Exception ex) {
                        Log.e(getClass().getName(),Utils.stackTraceToString(ex));
                    }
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
