/*
 * Loads the current user's wagers over HTTP on a worker thread and shows each straight wager as a
 * card in the fragment's pending-bets layout. onPreExecute turns on the swipe-refresh spinner and
 * fades out a visible list. doInBackground calls fetchWagers, which presets the status to
 * NOT_CONNECTED, reads the user id from the session, and stores the real HTTP status name before
 * returning the body. onPostExecute passes the body to renderWagers. That method branches on the
 * stored status: it rebuilds the list, logs the user out, or shows a connection-error dialog.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.activity.main.fragment.polls.card.PendingWagerView;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.model.Wager;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class LoadWagersTask extends AsyncTask {

    private String responseStatus;
    /**
     * Held weakly; every access calls get() again, so it reads the fragment as it is at that
     * moment.
     */
    WeakReference<MainFragment> fragmentRef;

    public LoadWagersTask(MainFragment frag) {
        fragmentRef = new WeakReference<>(frag);
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    /**
     * Runs on the worker thread and does not read args. The NOT_CONNECTED preset means that if the
     * session lookup or the request throws first, renderWagers gets a known status and shows the
     * error dialog.
     */
    protected String fetchWagers(String... args) {

        String jsonString = "";
        setResponseStatus("NOT_CONNECTED");

        try {
            // Any exception here, including a cleared fragment reference, leaves the status
            // NOT_CONNECTED and returns an empty string.
            String userId = fragmentRef.get().getSession().getUserDetails().get("user_id");

            HttpRequest r = new HttpRequest("https://wagerhub.example/api/v2/wagers/user/" + userId + "/all").get();

            String responseStatus = r.getStatusName();
            setResponseStatus(responseStatus);
            jsonString = r.readBody();
            Log.e(this.getClass().getName(), "Response status: " + responseStatus);
            Log.e(this.getClass().getName(), "Response: " + jsonString);
        } catch(Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }

        return jsonString;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Runs on the UI thread. The spinner turned on in onPreExecute is stopped before any branch
     * runs. The outer catch logs any error with its full stack trace.
     */
    protected void renderWagers(String result) {
        try {
            fragmentRef.get().getSwipeRefresh().setRefreshing(false);

            // If the fetch threw before a status was set, the status is NOT_CONNECTED and ends in
            // the default dialog.
            switch(getResponseStatus()) {
                case "OK":
                    // The body must be an object whose data field is an array. Each element needs
                    // a category string, and straight wagers are also passed whole to
                    // Wager.fromJson.
                    JSONObject j = new JSONObject(result);
                    JSONArray payload = j.getJSONArray("data");

                    // Cleared before filling, so a reload replaces the list. An empty data array
                    // leaves the list empty, but it is still faded back in below.
                    fragmentRef.get().getPendingBetsLayout().removeAllViews();

                    int i;
                    if (payload.length() > 0) {
                        for (i = 0; i < payload.length(); i++) {
                            JSONObject obj = payload.getJSONObject(i);
                            String category = obj.getString("category");

                            // Matching ignores case, so "STRAIGHT WAGER" and "straight wager" both
                            // produce a card. Any other category is skipped.
                            if (category.equalsIgnoreCase("Straight Wager")) {
                                Wager w = Wager.fromJson(obj);
                                PendingWagerView v = new PendingWagerView(fragmentRef.get(), w);

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                );

                                params.setMargins(Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5));

                                v.setLayoutParams(params);
                                v.setVisibility(View.VISIBLE);
                                v.getStartsInCountdown().start();
                                fragmentRef.get().getPendingBetsLayout().addView(v);
                            } else if (category.equalsIgnoreCase("Parlay Wager")) {
                                // Parlay wagers are not displayed.
                            }
                        }
                    }

                    Log.e(this.getClass().getName(), result);
                    // Fades the list back in after it has been rebuilt, which undoes the fade-out
                    // from onPreExecute.
                    fragmentRef.get().getPendingBetsLayout().startAnimation(new FadeInAnimation(fragmentRef.get().getPendingBetsLayout()));
                    break;
                case "UNAUTHORIZED":
                    fragmentRef.get().getSession().logout();
                    break;
                default:
                    // Building and showing the dialog has its own try, so a failure here is logged
                    // with a stack trace inside this branch.
                    try {
                        // Not cancelable, so only the Ok button closes it. That button's listener
                        // adds nothing to the dialog's default dismissal.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragmentRef.get().getActivity())
                                .setTitle("Cannot connect to server")
                                .setMessage(
                                        "Please check your internet connection and try again. " +
                                                "If the problem persists, please contact support@wagerhub.example"
                                )
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton(
                                        "Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Do nothing.
                                            }
                                        }
                                );

                        dialogBuilder.create().show();

                    } catch (Exception e) {
                        Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
                    }
                    break;
            }
        } catch(Exception e) {
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchWagers((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        renderWagers((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Posted to the view's message queue, so setRefreshing(true) runs on a later pass of the
        // UI thread instead of immediately.
        fragmentRef.get().getSwipeRefresh().post(new Runnable() {
            @Override
            public void run() {
                fragmentRef.get().getSwipeRefresh().setRefreshing(true);
            }
        });

        // Fades out only a list that is currently visible. The matching fade-in happens in the OK
        // branch of renderWagers.
        if (fragmentRef.get().getPendingBetsLayout().getVisibility() == View.VISIBLE) {
            fragmentRef.get().getPendingBetsLayout().startAnimation(new FadeOutAnimation(fragmentRef.get().getPendingBetsLayout()));
        }
    }
}
