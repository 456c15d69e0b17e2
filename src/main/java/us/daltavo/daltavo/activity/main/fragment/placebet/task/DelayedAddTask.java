/*
 * Sleeps for the given delay on a background thread, then on the UI thread builds a
 * ContestWagerCard for one contest and appends it to the fragment's contest-card layout. The card
 * gets full width, wrapped height and an 8 dp top margin. The fragment and contest are held by
 * weak references and are read only when the card is built.
 */
package us.daltavo.daltavo.activity.main.fragment.placebet.task;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.activity.main.fragment.contest.wager.ContestWagerCard;
import us.daltavo.daltavo.animation.FadeInAnimation;
import us.daltavo.daltavo.model.Contest;
import us.daltavo.daltavo.util.Utils;

public class DelayedAddTask extends AsyncTask<String, String, String>
{
    private WeakReference<Contest> contestRef;
    private WeakReference<PlaceBetFragment> fragmentRef;
    private long delay;

    public DelayedAddTask(PlaceBetFragment fragment, Contest contest, long delay)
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
     * Returns an empty string whatever happens. An interrupt or a negative delay ends the sleep
     * early, and the exception is dropped.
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
            // Any exception from here on, including one raised by a reference cleared during the
            // sleep, is caught below and logged, so a failure before addView leaves the layout
            // unchanged.
            ContestWagerCard wagerCard = new ContestWagerCard(fragmentRef.get(), contestRef.get());

            LinearLayout.LayoutParams lParm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lParm.setMargins(Utils.dpToPx(0), Utils.dpToPx(8), Utils.dpToPx(0), Utils.dpToPx(0));
            wagerCard.setLayoutParams(lParm);
            fragmentRef.get().getContestCardsLayout().addView(wagerCard);

            // A delay of exactly 125 ms makes the card visible immediately; every other value
            // fades it in.
            if (delay == 125)
                wagerCard.setVisibility(View.VISIBLE);

            else
                wagerCard.setAnimation(new FadeInAnimation(wagerCard));
        }

        catch (Exception e)
        {
            Log.e(getClass().getName(), Utils.stackTraceToString(e));
        }

        super.onPostExecute(json);
    }
}
