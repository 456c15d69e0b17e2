/*
 * Builds a card that summarizes one pending straight wager: a title, the contest start time, a
 * live "Starts in" line, the teams or the contest title around the separator, the wager line, and
 * the amounts risked and to win. The constructor stores the fragment, wager and contest behind
 * weak references and then calls populate. For a two-contestant contest, populate chains its child
 * views in a RelativeLayout by generated ids and creates a StartsInTimer that writes into
 * startsInView. When any child is removed, onViewRemoved cancels that timer, clears the contest
 * reference and empties the card.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.card;

import android.os.CountDownTimer;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.model.Contest;
import us.daltavo.daltavo.model.Wager;
import us.daltavo.daltavo.util.Layouts;
import us.daltavo.daltavo.util.Utils;

/**
 * Every child view is built in code rather than inflated. The card holds its model objects only
 * through weak references, so populate has to run while the wager and its contest are still
 * reachable.
 */
public class PendingWagerView extends CardView implements View.OnClickListener
{
    //region CountDown TImer
    private static class StartsInTimer extends CountDownTimer {
        //region Fields
        private WeakReference<PendingWagerView> cardRef;
        //endregion

        //region CONSTRUCTOR
        public StartsInTimer(long millisInFuture, long countDownInterval, PendingWagerView card) {
            // Both arguments are in milliseconds: the first is the total span until onFinish, the
            // second the spacing between onTick calls.
            super(millisInFuture, countDownInterval);

            // The class is static and keeps the card only weakly, so a pending timer does not by
            // itself keep the card, or the context it was built from, reachable.
            cardRef = new WeakReference<>(card);
        }
        //endregion

        //region Methods
        @Override
        public void onFinish() {
            // Once the full span has elapsed, replaces the countdown text with a fixed message,
            // but only if the card still exists.
            if (cardRef.get() != null) {
                cardRef.get().startsInView.setText("This contest has started and your wager will be queued for processing when the results are submitted.");
            }
        }

        /**
         * Builds the text from the largest units down. For 90,061,000 ms it gives "Starts in: 1
         * day 1 hour ", and for 3,725,000 ms it gives "Starts in: 1 hour 2 minutes ".
         */
        @Override
        public void onTick(long millisUntilFinished) {
            StringBuilder stringBuilder = new StringBuilder();
            // Each unit is the total in that unit minus what the whole larger units already cover.
            // For 90,061,000 ms this gives days 1, hours 25-24=1, minutes 1501-1500=1 and seconds
            // 90061-90060=1.
            long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

            stringBuilder.append("Starts in: ");

            // A unit of zero adds nothing, a value of one uses the singular word, and larger
            // values use the plural.
            if (days > 1) {
                stringBuilder.append(days + " days ");
            } else if (days == 1) {
                stringBuilder.append(days + " day ");
            }

            if (hours > 1) {
                stringBuilder.append(hours + " hours ");
            } else if (hours == 1) {
                stringBuilder.append(hours + " hour ");
            }

            // Minutes appear only when less than a day remains, and seconds only when less than an
            // hour remains, which keeps the line short for distant starts.
            if (minutes > 1 && days == 0) {
                stringBuilder.append(minutes + " minutes ");
            } else if (minutes == 1 && days == 0) {
                stringBuilder.append(minutes + " minute ");
            }

            if (seconds > 1 && days == 0 && hours == 0) {
                stringBuilder.append(seconds + " seconds");
            } else if (seconds == 1 && days == 0 && hours == 0) {
                stringBuilder.append(seconds + " second");
            }

            // Below one second, every unit is zero and the builder would hold only the prefix, so
            // the whole text is replaced.
            if (millisUntilFinished < 1000) {
                stringBuilder.delete(0, stringBuilder.length());

                stringBuilder.append("Starting now..");
            }

            // If the card has been collected, cancel stops any further ticks.
            if (cardRef.get() != null) {
                cardRef.get().startsInView.setText(stringBuilder.toString());
            } else {
                cancel();
            }
        }
        //endregion
    }
    //endregion

    private WeakReference<MainFragment> fragmentRef;
    /**
     * Cleared in onViewRemoved. getContest hands out this same reference object, so its holders
     * also see null after removal.
     */
    private WeakReference<Contest> contestRef;
    private WeakReference<Wager> wagerRef;
    private RelativeLayout teamsLayout;
    private TextView titleView;
    private TextView detailsView;
    private TextView startsInView;
    /**
     * Null until startCountdown runs, and set back to null in onViewRemoved.
     */
    private CountDownTimer startsInCountdown;
    /**
     * Starts at 1 and is raised before each use, so the first generated id is 2.
     */
    private int viewIdCounter = 1;

    //region Constructor
    public PendingWagerView(MainFragment fragment, Wager wager) {
        // No attribute set and no default style, so the card's look comes only from the code in
        // populate.
        super(fragment.getContext(), null, 0);

        fragmentRef = new WeakReference<>(fragment);
        // The contest is read from the wager once, at construction.
        contestRef = new WeakReference<>(wager.getContest());
        wagerRef = new WeakReference<>(wager);

        // The whole view tree is built here, so the wager must already carry its contest, line and
        // amounts.
        populate();
    }
    //endregion

    //region Helpers
    /**
     * Get a new view id to set for the element.
     *
     * @return the new view id
     */
    private int getNewViewId()
    {
        // Ids are unique only within this one card. That is enough for the RelativeLayout rules,
        // which resolve ids among siblings.
        viewIdCounter++;

        return viewIdCounter;
    }
    //endregion

    //region Methods
    public void populate() {
        // The card starts hidden. Nothing in this class makes it visible again.
        setVisibility(View.INVISIBLE);

        Utils.resizeAllFonts(this);

        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setLayoutParams(Layouts.matchWidthFrame);

        titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        // The id must be set before any sibling adds a BELOW rule that refers to it.
        titleView.setId(getNewViewId());
        titleView.setText("Pending Wager");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(10), Utils.dpToPx(5));

        // Runs only when there are exactly two contestants. Otherwise an empty layout is added,
        // and detailsView, startsInView and the timer all stay null.
        if (contestRef.get().getContestants().size() == 2) {
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("EEE, MMM d 'at' h:mm a z");
            // Empty when the contest has no start time, which leaves detailsView blank. Otherwise
            // it holds the formatted time in bold green HTML, using the day name, month, day,
            // 12-hour time and time zone.
            String startDate = contestRef.get().getStartsAt() != null ? "<b><font color='#4CAF50'>" + serverDateFormat.format(contestRef.get().getStartsAt()) + "</font></b>" : "";
            // Contestants are keyed by side string.
            String visitingTeam = contestRef.get().getContestants().get("VISITING").getName();
            String homeTeam = contestRef.get().getContestants().get("HOME").getName();
            String visitingTeamTitle = "<font color='black'>" + visitingTeam + "</font>";
            String homeTeamTitle = "<font color='black'>" + homeTeam + "</font>";
            // Shown instead of the two team names when the title does not follow the "visiting
            // separator home" form.
            String unknownTitle = "<font color='black'>" + contestRef.get().getTitle() + "</font>";

            detailsView = new TextView(getContext());
            detailsView.setGravity(Gravity.CENTER);
            detailsView.setId(getNewViewId());
            detailsView.setText(Utils.fromHtml(startDate));
            detailsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            detailsView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) detailsView.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
            ((RelativeLayout.LayoutParams) detailsView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) detailsView.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(10), Utils.dpToPx(2));

            startsInView = new TextView(getContext());
            startsInView.setGravity(Gravity.CENTER);
            startsInView.setId(getNewViewId());
            // Left empty until the first tick of the timer writes the remaining time.
            startsInView.setText("");
            startsInView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            startsInView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) startsInView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) startsInView.getLayoutParams()).addRule(RelativeLayout.BELOW, detailsView.getId());
            ((RelativeLayout.LayoutParams) startsInView.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));

            // Team Versus team layout.
            teamsLayout = new RelativeLayout(getContext());
            // Full width, so the separator centred in it sits at the card's centre and the team
            // names can sit on either side.
            teamsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            teamsLayout.setId(getNewViewId());
            ((RelativeLayout.LayoutParams) teamsLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, startsInView.getId());
            ((RelativeLayout.LayoutParams) teamsLayout.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

            TextView vsTextView = new TextView(getContext());
            vsTextView.setGravity(Gravity.CENTER);
            vsTextView.setId(getNewViewId());
            // The separator starts as the middle text. The branch below may replace it with the
            // whole title.
            vsTextView.setText(contestRef.get().getSeparator());
            vsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            vsTextView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) vsTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout.LayoutParams) vsTextView.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

            teamsLayout.addView(vsTextView);

            // A title that isn't "visiting vs home" is shown as a whole instead of per team
            if (!contestRef.get().getTitle().equalsIgnoreCase(visitingTeam + " " + contestRef.get().getSeparator() + " " + homeTeam))
            {
                // The title takes the separator's place in the centre, and no team views are
                // created in this case.
                vsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                vsTextView.setText(Utils.fromHtml(unknownTitle));
            } else {
                // The match is case-insensitive. With visiting "A", separator "vs" and home "B", a
                // title of "a VS b" takes this branch, and the two names sit left and right of the
                // separator.
                TextView visitingTeamTitleView = new TextView(getContext());
                visitingTeamTitleView.setGravity(Gravity.CENTER);
                visitingTeamTitleView.setId(getNewViewId());
                visitingTeamTitleView.setText(Utils.fromHtml(visitingTeamTitle));
                visitingTeamTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                // The fixed 140dp width keeps both names the same width either side of the
                // separator. Longer names wrap.
                visitingTeamTitleView.setLayoutParams(new RelativeLayout.LayoutParams(Utils.dpToPx(140), RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout.LayoutParams) visitingTeamTitleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, vsTextView.getId());
                ((RelativeLayout.LayoutParams) visitingTeamTitleView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                ((RelativeLayout.LayoutParams) visitingTeamTitleView.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(2));

                TextView homeTeamTitleView = new TextView(getContext());
                homeTeamTitleView.setGravity(Gravity.CENTER);
                homeTeamTitleView.setId(getNewViewId());
                homeTeamTitleView.setText(Utils.fromHtml(homeTeamTitle));
                homeTeamTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                homeTeamTitleView.setLayoutParams(new RelativeLayout.LayoutParams(Utils.dpToPx(140), RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout.LayoutParams) homeTeamTitleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, vsTextView.getId());
                ((RelativeLayout.LayoutParams) homeTeamTitleView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                ((RelativeLayout.LayoutParams) homeTeamTitleView.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(2));

                // The order of addView does not matter here, because placement comes from the
                // LEFT_OF and RIGHT_OF rules.
                teamsLayout.addView(homeTeamTitleView);
                teamsLayout.addView(visitingTeamTitleView);
            }

            // Add wager type
            TextView wagerTypeView = new TextView(getContext());
            wagerTypeView.setGravity(Gravity.CENTER);
            wagerTypeView.setId(getNewViewId());
            wagerTypeView.setText(Utils.fromHtml(homeTeamTitle));
            // The <br> splits this into two lines: the fixed label, then the line description in
            // blue.
            wagerTypeView.setText(Utils.fromHtml("Straight Wager<br><font color='#0091EA'>" + wagerRef.get().getLine().getDescription() + "</font>"));
            wagerTypeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            wagerTypeView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) wagerTypeView.getLayoutParams()).addRule(RelativeLayout.BELOW, teamsLayout.getId());
            ((RelativeLayout.LayoutParams) wagerTypeView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) wagerTypeView.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(10));

            TextView riskView = new TextView(getContext());
            riskView.setGravity(Gravity.LEFT);
            riskView.setId(getNewViewId());
            // A US currency instance formats 1234.5 as "$1,234.50".
            riskView.setText(Utils.fromHtml("<font color='#000000'>Risking </font><font color='red'>" + NumberFormat.getCurrencyInstance(Locale.US).format(wagerRef.get().getRisking()) + "</font>"));

            // The text shrinks as the amount grows, to fit the 140dp width. For example, 250,000
            // gets 15dp, 5,000,000 gets 13dp, and anything below 100,000 gets 16dp.
            if (wagerRef.get().getRisking() >= 1000000000) {
                riskView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            } else if (wagerRef.get().getRisking() >= 100000000) {
                riskView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            } else if (wagerRef.get().getRisking() >= 1000000) {
                riskView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            } else if (wagerRef.get().getRisking() >= 100000) {
                riskView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            } else {
                riskView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }

            // Pinned to the left edge under the wager type, with the winnings view pinned right on
            // the same row.
            riskView.setLayoutParams(new RelativeLayout.LayoutParams(Utils.dpToPx(140), RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) riskView.getLayoutParams()).addRule(RelativeLayout.BELOW, wagerTypeView.getId());
            ((RelativeLayout.LayoutParams) riskView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ((RelativeLayout.LayoutParams) riskView.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(20));

            TextView winningsView = new TextView(getContext());
            winningsView.setGravity(Gravity.RIGHT);
            winningsView.setId(getNewViewId());
            winningsView.setText(Utils.fromHtml(homeTeamTitle));
            winningsView.setText(Utils.fromHtml("<font color='#000000'>To Win </font><font color='#4CAF50'>" + NumberFormat.getCurrencyInstance(Locale.US).format(wagerRef.get().getPotentialWin()) + "</font>"));

            // Uses the same size steps as the risk amount, so 2,000,000 to win gets 13dp.
            if (wagerRef.get().getPotentialWin() >= 1000000000) {
                winningsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            } else if (wagerRef.get().getPotentialWin() >= 100000000) {
                winningsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            } else if (wagerRef.get().getPotentialWin() >= 1000000) {
                winningsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            } else if (wagerRef.get().getPotentialWin() >= 100000) {
                winningsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            } else {
                winningsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }

            winningsView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) winningsView.getLayoutParams()).addRule(RelativeLayout.BELOW, wagerTypeView.getId());
            ((RelativeLayout.LayoutParams) winningsView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) winningsView.getLayoutParams()).setMargins(Utils.dpToPx(2), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(15));

            // All of these are siblings in one RelativeLayout, so their BELOW rules resolve
            // against each other's ids.
            layout.addView(titleView);
            layout.addView(detailsView);
            layout.addView(startsInView);
            layout.addView(teamsLayout);
            layout.addView(wagerTypeView);
            layout.addView(riskView);
            layout.addView(winningsView);

            // Uses the contest's remaining milliseconds at the time populate runs.
            startCountdown(contestRef.get().getMillisUntilStart());
        }

        // Added in every case, even when it holds no children.
        addView(layout);
    }

    /**
     * Ticks every 200 ms and is bound weakly to this card. Building a CountDownTimer does not
     * start it. The instance is kept for getStartsInCountdown and onViewRemoved.
     */
    public void startCountdown(long millisLeft) {
        startsInCountdown = new StartsInTimer(millisLeft, 200, this);
    }

    /**
     * Returns the reference itself rather than the contest, so callers see it cleared after
     * removal.
     */
    public WeakReference<Contest> getContest() {
        return contestRef;

    }

    public WeakReference<MainFragment> getFragment() {
        return fragmentRef;
    }

    public CountDownTimer getStartsInCountdown() {
        return startsInCountdown;
    }
    //endregion

    //region Overrides
    @Override
    public void onClick(View v) {

    }

    /**
     * Runs for every child removal. removeAllViews dispatches this method again for the remaining
     * children, and the null check limits the cancel and clear to the first call.
     */
    @Override
    public void onViewRemoved(View child) {
        if (getStartsInCountdown() != null) {
            getStartsInCountdown().cancel();
            startsInCountdown = null;
            // Once cleared, getContest().get() returns null for every holder of the reference.
            contestRef.clear();
        }

        // Removing any single child tears down the whole card.
        removeAllViews();

        super.onViewRemoved(child);
    }
    //endregion
}
