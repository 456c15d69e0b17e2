/*
 * Fetches the server's Android version info and, depending on it, may show one of three dialogs.
 * doInBackground GETs the info and stores the status name, while onPreExecute posts the refresh
 * indicator on and onPostExecute turns it off. On OK, minimum_build and current_build are compared
 * with this release's build number. A higher minimum forces an update dialog that cannot be
 * dismissed, a higher current build offers an optional one, and otherwise a false status.available
 * shows a maintenance dialog. UNAUTHORIZED logs out; other statuses are only logged.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.task;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class VersionCheckTask extends AsyncTask<String, String, String> {
    private WeakReference<MainFragment> weakFragment;
    private String status;
    public VersionCheckTask(MainFragment fragment){
        weakFragment = new WeakReference<MainFragment>(fragment);
    }

    public String getRequestStatus() {
        return status;
    }

    protected String doInBackground(String ... aurl) {
        String responseString = "";
        try {
            // No user id is sent; the request is the same for every user.
            HttpRequest request = new HttpRequest("https://wagerapp.example/api/v2/version/info/android").get();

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
        // Guarded so a collected fragment or a missing swipe view starts no indicator.
        if (weakFragment.get() != null && weakFragment.get().getSwipeRefresh() != null) {
            weakFragment.get().getSwipeRefresh().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable, since the fragment can be collected
                    // before it runs.
                    if (weakFragment.get() != null && weakFragment.get().getSwipeRefresh() != null) {
                        weakFragment.get().getSwipeRefresh().setRefreshing(true);
                    }
                }
            });
        }
    }

    protected void onPostExecute(String result) {
        try {
            weakFragment.get().getSwipeRefresh().setRefreshing(false);

            switch (getRequestStatus()) {
                case "OK": {
                    // Shown before any parsing, so the collect button becomes visible even if the
                    // fields below are missing.
                    weakFragment.get().getCollectBonusButton().setVisibility(View.VISIBLE);
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    // Read up front, so a response without status throws here and no dialog
                    // appears, even when an update is required.
                    JSONObject status = data.getJSONObject("status");
                    // Order of checks: minimum, then current, then maintenance. Minimum 51 forces
                    // the update whatever the current build is; minimum 48 with current 52 offers
                    // the optional update; minimum 48 with current 50 leads only to the
                    // maintenance check.
                    int minimum_build = data.getInt("minimum_build");
                    // 50 is the build number of this release
                    if(minimum_build > 50) {
                        // Not cancelable, so back and outside taps do not close it. Only the
                        // button does, after opening the store listing where a store app is
                        // installed.
                        AlertDialog dialog = new AlertDialog.Builder(weakFragment.get().getActivity())
                                .setTitle("Update Needed")
                                .setMessage("You are using an outdated version of Wager App which is no longer compatible with our servers. Please update to continue using Wager App.")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A market: URI, opened by the installed store app on the
                                        // listing for this package id. Without a store app nothing
                                        // opens, and that is only logged.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wagerapp"));
                                        try {
                                            weakFragment.get().getActivity().startActivity(intent);
                                        } catch (ActivityNotFoundException ex) {
                                            Log.e(getClass().getName(),"Error: " + ex.toString());
                                        }
                                    }
                                })
                                .create();
                        dialog.show();
                    } else if (data.getInt("current_build") > 50) {
                        // Cancelable: back, an outside tap or Cancel close it and the app carries
                        // on.
                        AlertDialog dialog = new AlertDialog.Builder(weakFragment.get().getActivity())
                                .setTitle("Update Available")
                                .setMessage("There is an update available for Wager App! Trust us, staying up to date is totally worth it.")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(true)
                                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the same store listing as the forced update
                                        // dialog.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wagerapp"));
                                        try {
                                            weakFragment.get().getActivity().startActivity(intent);
                                        } catch (ActivityNotFoundException ex) {
                                            Log.e(getClass().getName(),"Error: " + ex.toString());
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dialog.show();
                    } else {
                        // Reached only when no update dialog is shown, so maintenance is not
                        // checked while an update is pending.
                        boolean available = status.getBoolean("available");
                        if(!available) {
                            // Built with no buttons and not cancelable, so nothing in the dialog
                            // itself closes it.
                            AlertDialog dialog = new AlertDialog.Builder(weakFragment.get().getActivity())
                                    .setTitle("Down For Maintenance")
                                    .setMessage(status.getString("explanation"))
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .create();
                            dialog.show();
                        }
                    }
                }
                break;
                case "UNAUTHORIZED": {
                    weakFragment.get().getSession().logout();
                }
                break;
                default: {
                    // A failed version check is only logged and shows no dialog.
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
