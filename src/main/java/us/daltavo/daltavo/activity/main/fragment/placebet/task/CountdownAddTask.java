/*
 * Sleeps for a given number of milliseconds on a background thread, then on the UI thread builds a
 * WagerCard for one contest, appends it to the fragment's contest-card layout and starts the
 * card's countdown. The fragment and contest are held only through weak references, so the task
 * does not keep either alive while it sleeps. The card is built from whatever those references
 * still hold when the wait ends.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet.task;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.activity.main.fragment.contest.wager.WagerCard;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.model.Contest;
import us.daltavo.daltavo.util.Utils;

public class CountdownAddTask extends AsyncTask<String, String, String>
{
    private WeakReference<Contest> contestRef;
    private WeakReference<PlaceBetFragment> fragmentRef;
    private long delay;

    public CountdownAddTask() {}

    public CountdownAddTask(PlaceBetFragment fragment, Contest contest, long delay)
    {
        fragmentRef = new WeakReference<PlaceBetFragment>(fragment);
        contestRef = new WeakReference<Contest>(contest);
        this.delay = delay;
    }

    @Override
    protected String doInBackground(String... parameter)
    {
        return pause(parameter);
    }

    /**
     * Always returns an empty string. An interrupt or a negative delay, which makes Thread.sleep
     * throw IllegalArgumentException, is swallowed, and the task just ends early.
     */
    protected String pause(String... parameters)
    {
        String result = "";

        try
        {
            Thread.sleep(delay);
        }

        catch (Exception e) {}

        return result;
    }

    @Override
    protected void onPostExecute(String json)
    {
        showView(json);
    }

    protected void showView(String json)
    {
        try
        {
            final WagerCard wagerCard = new WagerCard(fragmentRef.get(), contestRef.get());

            LinearLayout.LayoutParams lParm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lParm.setMargins(Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5));
            wagerCard.setLayoutParams(lParm);
            fragmentRef.get().getContestCardsLayout().addView(wagerCard);

            // A delay of exactly 125 ms shows the card at once; any other delay, for example 250,
            // attaches a FadeInAnimation instead.
            if (delay == 125)
                wagerCard.setVisibility(View.VISIBLE);

            else
                wagerCard.setAnimation(new FadeInAnimation(wagerCard));

            // The countdown starts only after the card is in the layout, and not at all if any
            // earlier step threw.
            wagerCard.getStartsInCountdown().start();
        }

        catch (Exception e)
        {
            Log.e(getClass().getName(), Utils.stackTraceToString(e));
        }

        super.onPostExecute(json);
    }
}
