/*
 * Loads the account's settings from the server and fills the settings fragment's controls.
 * onPreExecute turns on the pull-to-refresh spinner and fades the three cards out if they are
 * showing. doInBackground GETs the settings and records the status name. handleResponse stops the
 * spinner. On OK it sets the notification boxes from the server values, ticks the radio for the
 * stored theme, fills the email field and fades the cards back in. UNAUTHORIZED logs out, and any
 * other status shows a connection error dialog.
 */
package us.daltavo.daltavo.activity.main.fragment.settings.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.settings.SettingsFragment;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.animation.FadeOutAnimation;
import us.daltavo.daltavo.model.ThemePreferences;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

public class LoadSettingsTask extends AsyncTask<String, Integer, String> {

    private WeakReference<SettingsFragment> fragmentRef;

    /**
     * A separate instance from the fragment's; the theme radio is set from this stored preference,
     * not from the server response.
     */
    private ThemePreferences themePrefs;

    private String responseCode;

    public LoadSettingsTask(SettingsFragment fragment){
        fragmentRef = new WeakReference<>(fragment);
        themePrefs = new ThemePreferences();
    }
    
    protected String fetchSettings(String... params) {
        String result = "";
        // Preset so that a request that throws before a status is read ends in the default dialog.
        setResponseCode("NOT_CONNECTED");

        try {
            String userId = fragmentRef.get().getSession().getUserDetails().get("user_id");

            // A plain GET with no body; the status and body are read in the two steps below.
            HttpRequest request = new HttpRequest("https://api.example/api/v2/users/account/settings/all").get();

            String status = request.getStatusName();
            setResponseCode(status);

            result = request.readBody();

            Log.e(this.getClass().getName(), "Response status: " + status);
            Log.e(this.getClass().getName(), "Response: " + result);

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.toString());
        }
        return result;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return this.responseCode;
    }

    protected void handleResponse(String response){
        try {
            // The spinner is stopped before the switch, so it stops in every branch, including the
            // failure dialog.
            fragmentRef.get().getSwipeRefresh().setRefreshing(false);
            switch (getResponseCode()) {
                default:
                    Log.e(this.getClass().getName(), "Unable to connect to server.");
                    // This inner try keeps a failure to show the dialog, such as a detached
                    // fragment, to a logged error.
                    try {
                        final AlertDialog dialog = new AlertDialog.Builder(fragmentRef.get().getActivity())
                                .setTitle("Cannot connect to server")
                                .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@company.example")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })

                                .create();
                        dialog.show();
                    }
                    catch(Exception e){
                        Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
                    }

                    break;
                case "OK":
                    JSONObject jsonResponse = new JSONObject(response);

                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                    JSONObject jsonSettings = jsonData.getJSONObject("notification_settings");

                    // Any nonzero value ticks the box: 0 unticks it, and 1 or 2 tick it. The two
                    // checks below work the same way.
                    if(jsonSettings.getInt("wager_results") == 0){
                        fragmentRef.get().getWagersCheck().setChecked(false);
                    }
                    else{
                        fragmentRef.get().getWagersCheck().setChecked(true);
                    }

                    if(jsonSettings.getInt("general_news") == 0){
                        fragmentRef.get().getGeneralNewsCheck().setChecked(false);
                    }
                    else{
                        fragmentRef.get().getGeneralNewsCheck().setChecked(true);
                    }

                    if(jsonSettings.getInt("promotional") == 0){
                        fragmentRef.get().getPromotionalCheck().setChecked(false);
                    }
                    else{
                        fragmentRef.get().getPromotionalCheck().setChecked(true);
                    }

                    // These are three separate ifs; a stored theme that matches none of the names
                    // leaves every radio as it was.
                    if(themePrefs.getTheme().equalsIgnoreCase("Pro")){
                        fragmentRef.get().getThemeProRadio().setChecked(true);
                    }
                    if(themePrefs.getTheme().equalsIgnoreCase("Classic")){
                        fragmentRef.get().getThemeClassicRadio().setChecked(true);
                    }
                    if(themePrefs.getTheme().equalsIgnoreCase("Dark")){
                        fragmentRef.get().getThemeDarkRadio().setChecked(true);
                    }

                    // Each successful load replaces whatever is in the email field with the
                    // server's value, so edits not yet saved are lost.
                    fragmentRef.get().getEmailEdit().setText(jsonData.getString("email"));

                    // The cards fade back in only in the OK branch.
                    fragmentRef.get().getPushCard().startAnimation(new FadeInAnimation(fragmentRef.get().getPushCard()));
                    fragmentRef.get().getAccountCard().startAnimation(new FadeInAnimation(fragmentRef.get().getAccountCard()));
                    fragmentRef.get().getThemeCard().startAnimation(new FadeInAnimation(fragmentRef.get().getThemeCard()));

                    break;
                case "UNAUTHORIZED":
                    fragmentRef.get().getSession().logout();
                    break;
            }
        }
        catch(Exception e){
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // This check covers only the start; the posted Runnable checks again because it runs
        // later, when the fragment may be gone.
        if(fragmentRef.get() != null) {
            // Posting defers setRefreshing(true) to a later pass of the view's message queue, not
            // the current call.
            fragmentRef.get().getSwipeRefresh().post(new Runnable() {
                @Override
                public void run() {
                    if (fragmentRef.get() != null) {
                        if (fragmentRef.get().getSwipeRefresh() != null) {
                            fragmentRef.get().getSwipeRefresh().setRefreshing(true);
                        }
                    }
                }
            });

            // The push card's visibility decides for all three cards, which fade out together.
            if (fragmentRef.get().getPushCard().getVisibility() == View.VISIBLE){
                fragmentRef.get().getPushCard().startAnimation(new FadeOutAnimation(fragmentRef.get().getPushCard()));
                fragmentRef.get().getAccountCard().startAnimation(new FadeOutAnimation(fragmentRef.get().getAccountCard()));
                fragmentRef.get().getThemeCard().startAnimation(new FadeOutAnimation(fragmentRef.get().getThemeCard()));
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // The params go unused; the request is built entirely inside fetchSettings.
        return fetchSettings(params);
    }

    @Override
    protected void onPostExecute(String s) {
        handleResponse(s);
    }
}
