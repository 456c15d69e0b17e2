/*
 * Fetches the user's unseen notifications, lists them in the fragment's notifications layout and
 * then starts a task that marks them seen. It follows the same steps as the polls task: preset
 * status, GET, then a switch on the status name. On OK the layout is emptied and faded in, and one
 * WagerNotificationView is added per entry, each with its own fade-in. If there was at least one
 * entry, a MarkNotificationsSeenTask is executed and handed to the fragment as its pending task.
 * UNAUTHORIZED logs out; anything else shows a connection dialog that only its button closes.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.activity.main.fragment.polls.card.WagerNotificationView;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.model.Notification;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class UnseenNotificationsTask extends AsyncTask<String, String, String> {
    WeakReference<MainFragment> weakFragment;
    private String status;
    public UnseenNotificationsTask(MainFragment fragment){
        weakFragment = new WeakReference<MainFragment>(fragment);
    }

    public String getRequestStatus() {
        return status;
    }

    protected String doInBackground(String ... aurl) {
        String responseString = "";
        // Preset so the switch in onPostExecute gets a non-null status even when the request
        // throws before one is stored.
        setRequestStatus("NOT_CONNECTED");
        try {
            HttpRequest request = new HttpRequest("https://wagerapp.example/api/v2/users/notifications/unseen").get();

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

    public void setRequestStatus(String status) {
        this.status = status;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // Fades out only when the layout is visible.
        if(weakFragment.get() != null && weakFragment.get().getNotificationsLayout().getVisibility() == View.VISIBLE) {
            weakFragment.get().getNotificationsLayout().startAnimation(new FadeOutAnimation(weakFragment.get().getNotificationsLayout()));
        }
    }

    protected void onPostExecute(String result) {
        try {
            weakFragment.get().getSwipeRefresh().setRefreshing(false);
            // A request that failed before a status was stored leaves the preset NOT_CONNECTED,
            // which ends in default.
            switch (getRequestStatus()) {
                case "OK": {
                    JSONArray data = new JSONObject(result).getJSONArray("data");
                    // Cleared before refilling, so with an empty array the layout ends up empty
                    // but is still faded in.
                    weakFragment.get().getNotificationsLayout().removeAllViews();
                    // The layout fade starts before any rows are added; each row then runs its own
                    // fade-in.
                    weakFragment.get().getNotificationsLayout().startAnimation(new FadeInAnimation(weakFragment.get().getNotificationsLayout()));
                    Log.e(getClass().getName(),data.toString());
                    // With no entries no rows are added and no mark-seen request is sent.
                    if (data.length() > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            WagerNotificationView wagerNotificationView = new WagerNotificationView(weakFragment.get(),Notification.fromJson(data.getJSONObject(i)));
                            // Each row fills the width and wraps its height; the 5 dp top and
                            // bottom margins add up to 10 dp between two neighbouring rows.
                            wagerNotificationView.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            ));
                            ((LinearLayout.LayoutParams)wagerNotificationView.getLayoutParams()).setMargins(0,Utils.dpToPx(5),0,Utils.dpToPx(5));
                            weakFragment.get().getNotificationsLayout().addView(wagerNotificationView);
                            wagerNotificationView.startAnimation(new FadeInAnimation(wagerNotificationView));
                        }
                        // Started only after every row has been added; the AsyncTask that execute
                        // returns is stored through setPendingTask, and no arguments are passed.
                        weakFragment.get().setPendingTask(new MarkNotificationsSeenTask(weakFragment.get()).execute(new String[0]));
                    }
                    Log.e(getClass().getName(),result);
                }
                break;
                case "UNAUTHORIZED": {
                    weakFragment.get().getSession().logout();
                }
                break;
                default: {
                    // Own try so a failure while building or showing the dialog is only logged.
                    try {
                        AlertDialog dialog = new AlertDialog.Builder(weakFragment.get().getActivity())
                            .setTitle("Cannot connect to server")
                            .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@wagerapp.example")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                // Empty listener: the button only closes the non-cancelable
                                // dialog.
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
