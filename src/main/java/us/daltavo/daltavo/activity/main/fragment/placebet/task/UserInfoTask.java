/*
 * Reads the logged-in user's id from the session and requests that user's record. The reply
 * becomes an HTML bankroll and bets-remaining line on the fragment's label. fetchUser runs on the
 * background thread and leaves a status that handleResult switches on, on the UI thread. An OK
 * reply also stores the subscription type in the session manager. UNAUTHORIZED logs out, and
 * anything else opens a blocking error dialog.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.util.HttpRequest;
import us.daltavo.daltavo.util.Utils;

/**
 * Shows bankroll and daily bet counts for the user id in the session's user data. The account and
 * league cards are hidden while it loads and faded back in on success.
 */
public class UserInfoTask extends AsyncTask<String, String, String>
{
    /**
     * Weak, so the task does not keep the fragment alive; every use reads it again.
     */
    private WeakReference<PlaceBetFragment> fragmentRef;
    private String status;

    public UserInfoTask(PlaceBetFragment fragment)
    {
        fragmentRef = new WeakReference<PlaceBetFragment>(fragment);
    }

    @Override
    protected String doInBackground(String... parameter)
    {
        return fetchUser(parameter);
    }

    public String getResponseStatus()
    {
        return status;
    }

    protected String fetchUser(String... parameters)
    {
        String result = "";
        // Preset so that a failure before any status is read still leaves a value the switch can
        // match.
        setStatus("NOT_CONNECTED");

        try
        {
            // A cleared fragment throws here, leaving status NOT_CONNECTED and the result empty.
            String id = fragmentRef.get().getSessionManager().getUserDetails().get("user_id");
            // The raw body is returned as is and parsed later, in handleResult.
            HttpRequest request = new HttpRequest("https://sportsapp.example/api/v2/users/" + id).get();
            String statusCode = request.getStatusName();
            setStatus(statusCode);
            result = request.readBody();
            Log.e(getClass().getName(), "Response status: " + statusCode);
            Log.e(getClass().getName(), "Response: " + result);
        }

        catch (Exception e)
        {
            Log.e(getClass().getName(), "Error: " + e.toString());
        }

        return result;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if (fragmentRef.get() != null && fragmentRef.get().getRefreshLayout() != null)
            fragmentRef.get().getRefreshLayout().post(new Runnable()
            {
                @Override
                public void run()
                {
                    fragmentRef.get().getRefreshLayout().setRefreshing(true);
                }
            });

        // The fade-out runs only when the account card is visible, so a repeat load while the
        // cards are already hidden does not animate them again.
        if (fragmentRef.get().getAccountInfoCard().getVisibility() == View.VISIBLE)
        {
            // One animation instance drives both cards, so they fade together over the same 350
            // ms, and its end listener hides both.
            AlphaAnimation accountAnim = new AlphaAnimation(1.0f, 0.0f);
            accountAnim.setDuration(350L);
            accountAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Without these calls the cards would be drawn opaque again once the animation
                    // ends, since the animation does not keep its final state.
                    fragmentRef.get().getAccountInfoCard().setVisibility(View.INVISIBLE);
                    fragmentRef.get().getLeagueSelectionCard().setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            fragmentRef.get().getAccountInfoCard().startAnimation(accountAnim);
            fragmentRef.get().getLeagueSelectionCard().startAnimation(accountAnim);
        }
    }

    @Override
    protected void onPostExecute(String json)
    {
        handleResult(json);
    }

    protected void handleResult(String result)
    {
        try
        {
            // Stopped before the switch, so the spinner stops for OK, UNAUTHORIZED and failure
            // alike.
            fragmentRef.get().getRefreshLayout().setRefreshing(false);

            // NOT_CONNECTED, left by a request that got no answer, ends in the default dialog.
            switch (getResponseStatus())
            {
                case "OK":
                    JSONObject jsonObject = new JSONObject(result).getJSONObject("data");
                    BigDecimal bankroll = new BigDecimal(jsonObject.getDouble("bankroll"));
                    BigDecimal atRisk = new BigDecimal(jsonObject.getDouble("at_risk"));
                    // The US currency formatter rounds to two places, so a bankroll of 1234.5
                    // becomes $1,234.50.
                    String formattedBankroll = NumberFormat.getCurrencyInstance(Locale.US).format(bankroll);
                    // Saved before the count fields are read, so a reply missing remaining_bets
                    // still updates the subscription type but leaves the label unchanged.
                    fragmentRef.get().getSessionManager().setSubscriptionType(jsonObject.getString("subscription_type"));
                    int remainingBets = jsonObject.getInt("remaining_bets");
                    int betLimit = jsonObject.getInt("bet_limit");
                    StringBuilder builder = new StringBuilder();
                    builder.append("Bankroll: <font color='#4CAF50'>" + formattedBankroll + "</font><br>");
                    builder.append("Bets Remaining Today: ");

                    // Zero or a negative count opens a red font tag, anything above zero a blue
                    // one. The tag is closed only after the limit.
                    if (remainingBets > 0)
                        builder.append("<font color='#0091EA'>");

                    else
                        builder.append("<font color='red'>");

                    // Values of 999999999 or more are shown as unlimited
                    if (remainingBets >= 999999999)
                        builder.append("∞");

                    else
                        builder.append(remainingBets);

                    // The slash closes its own black tag, so the limit is drawn in the outer
                    // color. With 3 remaining of 10, both 3 and 10 are blue and the slash is
                    // black.
                    builder.append("<font color='black'>/</font>");

                    if (betLimit >= 999999999)
                        builder.append("∞");

                    else
                        builder.append(betLimit);

                    builder.append("</font>");
                    fragmentRef.get().getBankrollLabel().setText(Utils.fromHtml(builder.toString()));

                    // The mirror of the fade-out: 0 to 1 over 350 ms, after which both cards are
                    // set visible so they stay shown.
                    AlphaAnimation accountAnim = new AlphaAnimation(0.0f, 1.0f);
                    accountAnim.setDuration(350L);
                    accountAnim.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            fragmentRef.get().getAccountInfoCard().setVisibility(View.VISIBLE);
                            fragmentRef.get().getLeagueSelectionCard().setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    fragmentRef.get().getAccountInfoCard().startAnimation(accountAnim);
                    fragmentRef.get().getLeagueSelectionCard().startAnimation(accountAnim);

                    break;

                case "UNAUTHORIZED":
                    fragmentRef.get().getSessionManager().logout();
                    break;

                default:
                    // The inner try keeps a failure to build or show the dialog from skipping the
                    // log line below.
                    try
                    {
                        AlertDialog errorDialog = new AlertDialog.Builder(fragmentRef.get().getActivity()).setTitle("Cannot connect to server")
                                .setMessage("Please check your internet connection and try again. If the problem persists, please contact support@sportsapp.example")
                                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .create();
                        errorDialog.show();
                    }

                    catch (Exception e)
                    {
                        Log.e(getClass().getName(), Utils.stackTraceToString(e));
                    }

                    Log.e(getClass().getName(), "Unable to connect to server.");
            }
        }

        catch (Exception e)
        {
            // Catches parse errors in an OK reply, such as a missing data field. A failure before
            // setText leaves the label's previous text.
            Log.e(getClass().getName(), "Error: " + Utils.stackTraceToString(e));
        }
    }
}
