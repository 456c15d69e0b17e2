/*
 * Fetches the active polls in the background and rebuilds the fragment's polls layout from them on
 * the UI thread. onPreExecute fades the layout out if it is showing, doInBackground sends a GET
 * and keeps the HTTP status name in the status field, and onPostExecute switches on that name. OK
 * replaces every card with one PollCard per poll that parses and fades the layout back in.
 * UNAUTHORIZED logs the session out, and any other status shows a connection-error dialog that
 * only its button closes.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.activity.main.fragment.polls.card.PollCard;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.model.Poll;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class ActivePollsTask extends AsyncTask<String, String, String> {
    /**
     * Held weakly so a pending task does not keep the fragment alive; every use calls get() again,
     * which returns null once the fragment has been collected.
     */
    WeakReference<MainFragment> weakFragment;
    /**
     * Status name written in doInBackground and read by the switch in onPostExecute, which
     * AsyncTask runs after the background work has finished.
     */
    private String status;
    public ActivePollsTask(MainFragment fragment){
        weakFragment = new WeakReference<MainFragment>(fragment);
    }

    public String getRequestStatus() {
        return status;
    }

    protected String doInBackground(String ... aurl) {
        String responseString = "";
        // Preset before the request so the status is never null when onPostExecute switches on it,
        // even if the request throws.
        setRequestStatus("NOT_CONNECTED");
        try {
            HttpRequest request = new HttpRequest("https://wagerapp.example/api/v2/polls/active").get();

            String new_status = request.getStatusName();
            this.setRequestStatus(new_status);
            // If anything above throws, responseString keeps its initial value and that is what
            // onPostExecute receives.
            responseString = request.readBody();
            Log.e(getClass().getName(),"Response status: " + new_status);
            Log.e(getClass().getName(),"Response: " + responseString);
        } catch (Exception ex) {
            Log.e(getClass().getName(),"Error: " + ex.toString());
        }
        return responseString;
    }

    public void setRequestStatus(String status) {
        this.status = status;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // Fades out only a visible layout; on OK, onPostExecute fades the layout in whether or not
        // it was faded out here.
        if(weakFragment.get() != null && weakFragment.get().getPollsLayout().getVisibility() == View.VISIBLE) {
            weakFragment.get().getPollsLayout().startAnimation(new FadeOutAnimation(weakFragment.get().getPollsLayout()));
        }
    }

    protected void onPostExecute(String result) {
        try {
            // Stopping the indicator comes first so it ends in every branch; if the fragment is
            // gone, get() returns null and the outer catch only logs it.
            weakFragment.get().getSwipeRefresh().setRefreshing(false);
            // A request that failed before a status was stored leaves the preset NOT_CONNECTED,
            // which ends in default.
            switch (getRequestStatus()) {
                case "OK": {
                    JSONArray data = new JSONObject(result).getJSONArray("data");
                    // Old cards are removed before any are added, so repeated refreshes do not
                    // stack duplicate cards.
                    weakFragment.get().getPollsLayout().removeAllViews();
                    for (int i = 0; i < data.length(); i++) {
                        Poll poll = Poll.fromJson(data.getJSONObject(i));
                        // Entries for which Poll.fromJson returns null are skipped, so the card
                        // count can be lower than data.length().
                        if(poll != null) {
                            weakFragment.get().getPollsLayout().addView(new PollCard(weakFragment.get(),poll));
                            Log.e(getClass().getName(),"Poll found: " + poll.getTitle() + " : " + poll.getMessage());
                        }
                    }
                    weakFragment.get().getPollsLayout().startAnimation(new FadeInAnimation(weakFragment.get().getPollsLayout()));
                    Log.e(getClass().getName(),result);
                }
                break;
                case "UNAUTHORIZED": {
                    weakFragment.get().getSession().logout();
                }
                break;
                default: {
                    try {
                        // Own try so a failure while building or showing the dialog is logged here
                        // and does not reach the outer catch.
                        AlertDialog dialog = new AlertDialog.Builder(weakFragment.get().getActivity())
                            .setTitle("Cannot connect to server")
                            .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@wagerapp.example")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                // Empty listener: the button only closes the dialog, which back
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
}
