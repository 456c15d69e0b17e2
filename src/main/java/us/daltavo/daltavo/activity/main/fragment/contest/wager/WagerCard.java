/*
 * Builds, entirely in code, a card that shows one two-sided contest and lets the user pick a
 * betting line, enter an amount to risk and submit a wager. buildCard lays out the start time,
 * countdown, team names and any existing straight wagers, then calls populateLineOptions and
 * buildWagerPanel to fill a hidden panel that the expand button shows and hides. Clicking a line
 * stores it on the card through LineClickListener, and RiskTextWatcher reformats the typed amount
 * as currency and recomputes the payout from that line's odds. Confirming the dialog in onClick
 * hands a new Wager to PlaceWagerTask, while onViewRemoved cancels the timer and task and releases
 * drawables. The nested static classes hold the card or its views only through weak references.
 */
package us.daltavo.daltavo.activity.main.fragment.contest.wager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.placebet.PlaceBetFragment;
import us.daltavo.daltavo.activity.main.fragment.placebet.task.PlaceWagerTask;
import us.daltavo.daltavo.model.BettingLine;
import us.daltavo.daltavo.model.Contest;
import us.daltavo.daltavo.model.Wager;
import us.daltavo.daltavo.util.Layouts;
import us.daltavo.daltavo.util.Strings;
import us.daltavo.daltavo.util.Utils;

/**
 * A wager card (which is essentially just a CardView).
 */
public class WagerCard extends CardView implements View.OnClickListener
{
    /**
     * Source of ids for the views built here, because RelativeLayout rules such as BELOW and
     * LEFT_OF name their anchor by id. The counter is bumped before use, so the first id handed
     * out is 2.
     */
    private int viewIdCounter = 1;
    /**
     * Held weakly. onClick goes through it to reach the activity for the keyboard service and the
     * confirmation dialog, and passes it to PlaceWagerTask.
     */
    private WeakReference<PlaceBetFragment> fragmentRef; //the place bet fragment
    /**
     * Held weakly, so getContest returns null once this is cleared in onViewRemoved or the contest
     * is collected. buildCard and populateLineOptions call methods on getContest's result
     * directly.
     */
    private WeakReference<Contest> contestRef; //the contest/game for which to place the wager

    private RelativeLayout wagerPanel;
    private ImageButton expandButton;
    /**
     * True while the wager panel is visible. Only toggleExpanded flips it, and it does so after
     * expandPanel or collapsePanel has run.
     */
    private boolean expanded = false;
    private RadioGroup lineOptions;
    private RadioButton selectedLineButton;
    /**
     * Stays null until a line's radio button is clicked. RiskTextWatcher computes a payout and
     * enables the place bet button only when it is set, and onClick requires it before showing the
     * confirmation dialog.
     */
    private BettingLine selectedLine;
    private EditText riskInput;
    private TextView selectedBetLabel;
    private TextView headerLabel;
    private TextView countdownLabel;
    private TextView toWinLabel;
    private RelativeLayout teamsLayout;
    private LinearLayout wagerDetailsLayout;

    private Button placeBetButton;
    private Button cancelButton;

    /**
     * Stored by startCountdown so that onViewRemoved can cancel it.
     */
    private CountDownTimer startsInCountdown;

    /**
     * Latest PlaceWagerTask started from the confirmation dialog, kept as a raw AsyncTask.
     * onViewRemoved cancels it with interruption when it is set.
     */
    private AsyncTask placeBetTask;

    /**
     * Image buttons whose bitmaps onViewRemoved tries to recycle: the expand button, plus one help
     * button for each line type.
     */
    private ArrayList<ImageButton> imageButtons;

    /**
     * Constructor
     * @param fragment Fragment for which to place a wager
     * @param contest Contest/game for which to place a wager
     */
    public WagerCard(PlaceBetFragment fragment, Contest contest)
    {
        // The fragment's context becomes the card's context. The card is built at once, so the
        // contest must already hold its contestants, lines and wagers.
        super(fragment.getContext(), null, 0);

        this.fragmentRef = new WeakReference<PlaceBetFragment>(fragment);
        this.contestRef = new WeakReference<Contest>(contest);
        this.imageButtons = new ArrayList<ImageButton>();
        // Runs last because buildCard reads the contest through contestRef and appends to
        // imageButtons.
        buildCard();
    }

    /**
     * Exposes the wager panel (which allows the user to confirm and submit the wager).
     */
    private void expandPanel()
    {
        // Making the panel visible is not enough. While collapsed, the expand button is anchored
        // below the details layout, the same spot the panel now takes. Fresh layout params
        // re-anchor the button below the panel and keep the same height and margins.
        this.wagerPanel.setVisibility(View.VISIBLE);

        this.expandButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(24)));
        ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
        ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).addRule(RelativeLayout.BELOW, this.wagerPanel.getId());
        ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));

        //set button image
        this.expandButton.setImageResource(R.drawable.ic_expand_less_light_blue_700_24dp);

        //set the ripple effect
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        // Reads the theme's selectableItemBackground resource id, or 0 if the theme lacks it, and
        // uses it as the button's touch-feedback background. The TypedArray goes back to the
        // framework through recycle once it has been read.
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = ta.getResourceId(0, 0);
        this.expandButton.setBackgroundResource(backgroundResource);
        ta.recycle();
    }

    /**
     * Hides the wager panel.
     */
    private void collapsePanel()
    {
        // GONE removes the panel from layout entirely, unlike INVISIBLE. The button is therefore
        // moved back directly under the wager details, and the card shrinks by the panel's height.
        this.wagerPanel.setVisibility(View.GONE);

        //resize and position expand/collapse icon
        this.expandButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(24)));
        ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
        ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).addRule(RelativeLayout.BELOW, this.wagerDetailsLayout.getId());
        ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));

        //set icon button
        this.expandButton.setImageResource(R.drawable.ic_expand_more_light_blue_700_24dp);

        //set the ripple effect
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        // Repeats the theme lookup from expandPanel, so the button has the same feedback
        // background in both states.
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = ta.getResourceId(0, 0);
        this.expandButton.setBackgroundResource(backgroundResource);
        ta.recycle();
    }

    /**
     * Increments and returns the local counter for getting an ID value for a new UI element
     * @return New ID value for a new UI element
     */
    private int getNewViewId()
    {
        // The counter grows before it is returned, so ids run 2, 3, 4 and so on and never repeat
        // within one card. They are unique only among this card's own views.
        this.viewIdCounter++;
        return this.viewIdCounter;
    }

    /**
     * Builds and displays the UI of this wager card.
     */
    public void buildCard()
    {
        // The card is hidden while its child views are created and attached.
        this.setVisibility(View.INVISIBLE);

        // Card styling comes from Utils.applyCardTheme and is applied before any children are
        // added.
        Utils.applyCardTheme(this);

        RelativeLayout pane = new RelativeLayout(getContext());
        pane.setLayoutParams(Layouts.matchWidthFrame);

        // Only contests with exactly two contestants get content. For any other count the pane is
        // attached empty and no countdown timer is created.
        if (this.getContest().getContestants().size() == 2)
        {
            // The pattern yields weekday, month, day, a literal "at", a 12-hour time and the zone,
            // using the device's default locale and time zone. If the contest has no start time,
            // the header text stays empty.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d 'at' h:mm a z");
            String safeStartsAt = "";
            if (this.getContest().getStartsAt() != null) {
                safeStartsAt = "<b><font color='#4CAF50'>" + dateFormat.format(this.getContest().getStartsAt()) + "</font></b>";
            }

            // The contestants map must contain both the "VISITING" and "HOME" keys, because
            // getName is called directly on each lookup.
            String visitingName = this.getContest().getContestants().get("VISITING").getName();
            String homeName = this.getContest().getContestants().get("HOME").getName();
            // These HTML fragments go through Utils.fromHtml. The names and title are placed
            // inside a font tag exactly as stored.
            String safeVisitingTeam = "<font color='black'>" + visitingName + "</font>";
            String safeHomeTeam = "<font color='black'>" + homeName + "</font>";
            String safeTitle = "<font color='black'>" + this.getContest().getTitle() + "</font>";

            // The header row holds only the formatted start time and is pinned to the top of the
            // pane. Each later row is chained below the previous one by id: countdown, teams,
            // wager details, then panel and button.
            headerLabel = new TextView(getContext());
            headerLabel.setText(Utils.fromHtml(safeStartsAt));
            headerLabel.setGravity(Gravity.CENTER);
            headerLabel.setId(getNewViewId());
            headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            headerLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) headerLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) headerLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((RelativeLayout.LayoutParams) headerLabel.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(10), Utils.dpToPx(2));

            // Starts empty; StartsInCountdown's callbacks write the remaining time into it. Placed
            // directly under the header.
            countdownLabel = new TextView(getContext());
            countdownLabel.setText("");
            countdownLabel.setGravity(Gravity.CENTER);
            countdownLabel.setId(getNewViewId());
            countdownLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            countdownLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) countdownLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) countdownLabel.getLayoutParams()).addRule(RelativeLayout.BELOW, headerLabel.getId());
            ((RelativeLayout.LayoutParams) countdownLabel.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));

            // Holds the separator in its center and, when the title is a plain matchup, one team
            // name on each side of it.
            this.teamsLayout = new RelativeLayout(getContext());
            this.teamsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            this.teamsLayout.setId(getNewViewId());
            ((RelativeLayout.LayoutParams) this.teamsLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, countdownLabel.getId());
            ((RelativeLayout.LayoutParams) this.teamsLayout.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

            TextView title = new TextView(getContext());
            // The separator label is created first and given an id, because both team labels
            // position themselves LEFT_OF and RIGHT_OF that id.
            title.setText(this.getContest().getSeparator());
            title.setGravity(Gravity.CENTER);
            title.setId(getNewViewId());
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) title.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout.LayoutParams) title.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

            teamsLayout.addView(title);

            // A title that is just the two names joined by the separator with single spaces (case
            // ignored) becomes separate team labels around the separator. With visiting "Lions",
            // separator "@", home "Bears" and title "lions @ bears", the else branch runs and
            // shows Lions on the left and Bears on the right. Any other title replaces the
            // separator text with the whole title, one size larger.
            if (!this.getContest().getTitle().equalsIgnoreCase(visitingName + " " + this.getContest().getSeparator() + " " + homeName))
            {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                title.setText(Utils.fromHtml(safeTitle));
            }
            else
            {
                TextView visitingTeam = new TextView(getContext());
                visitingTeam.setText(Utils.fromHtml(safeVisitingTeam));
                visitingTeam.setGravity(Gravity.CENTER);
                visitingTeam.setId(getNewViewId());
                visitingTeam.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                // Each team label has a fixed 140dp width, so the separator stays centered
                // whatever the lengths of the names.
                visitingTeam.setLayoutParams(new RelativeLayout.LayoutParams(Utils.dpToPx(140), RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout.LayoutParams) visitingTeam.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, title.getId());
                ((RelativeLayout.LayoutParams) visitingTeam.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                ((RelativeLayout.LayoutParams) visitingTeam.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(2));

                TextView homeTeam = new TextView(getContext());
                homeTeam.setText(Utils.fromHtml(safeHomeTeam));
                homeTeam.setGravity(Gravity.CENTER);
                homeTeam.setId(getNewViewId());
                homeTeam.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                homeTeam.setLayoutParams(new RelativeLayout.LayoutParams(Utils.dpToPx(140), RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout.LayoutParams) homeTeam.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, title.getId());
                ((RelativeLayout.LayoutParams) homeTeam.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                ((RelativeLayout.LayoutParams) homeTeam.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(2));

                // Home is added before visiting. The order does not matter, because each label
                // places itself from the separator's id.
                teamsLayout.addView(homeTeam);
                teamsLayout.addView(visitingTeam);
            }

            // Vertical list with one label per existing straight wager. It stays empty when there
            // are none, but still anchors the wager panel and the expand button.
            this.wagerDetailsLayout = new LinearLayout(getContext());
            this.wagerDetailsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            this.wagerDetailsLayout.setOrientation(LinearLayout.VERTICAL);
            this.wagerDetailsLayout.setId(getNewViewId());
            ((RelativeLayout.LayoutParams) this.wagerDetailsLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) this.wagerDetailsLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, this.teamsLayout.getId());
            ((RelativeLayout.LayoutParams) this.wagerDetailsLayout.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(0));

            //if there's an active wager...
            if (this.getContest().getWagers().size() > 0)
            {
                //...for each wager...
                for (int i = 0; i < this.getContest().getWagers().size(); i++)
                {
                    //...if it's a straight wager bet...
                    if (this.getContest().getWagers().get(i).getCategory().equalsIgnoreCase("Straight Wager"))
                    {
                        //get the wager...
                        Wager currentWager = (Wager) this.getContest().getWagers().get(i);
                        //...create a label and populate wager details...
                        TextView selectionParticulars = new TextView(getContext());
                        selectionParticulars.setLayoutParams(Layouts.matchWidthLinear);
                        ((LinearLayout.LayoutParams) selectionParticulars.getLayoutParams()).setMargins(Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(0));
                        selectionParticulars.setGravity(Gravity.CENTER);
                        // Each label shows the symbol from Strings.codePointToString, the line's
                        // description, and then "Risking X to win Y" with both amounts formatted
                        // by Utils.formatCurrency. Only wagers whose category equals "Straight
                        // Wager" (case ignored) get a label, and each is cast to Wager first.
                        selectionParticulars.setText(Strings.codePointToString(128344) + " " + currentWager.getLine().getDescription() + "\nRisking " + Utils.formatCurrency(currentWager.getRisking()) + " to win " + Utils.formatCurrency(currentWager.getPotentialWin()));
                        selectionParticulars.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        //...and add this to the wager details layout
                        wagerDetailsLayout.addView(selectionParticulars);
                    }
                }
            }

            // The expand button is registered in imageButtons for cleanup in onViewRemoved. It
            // starts anchored below the details layout with the expand-more icon, matching the
            // collapsed state.
            expandButton = new ImageButton(getContext());
            imageButtons.add(this.expandButton);
            this.expandButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(24)));
            ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).addRule(RelativeLayout.BELOW, this.wagerDetailsLayout.getId());
            ((RelativeLayout.LayoutParams) this.expandButton.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));
            //set button image
            this.expandButton.setImageResource(R.drawable.ic_expand_more_light_blue_700_24dp);
            //set the ripple effect
            int[] attrs = new int[] { R.attr.selectableItemBackground };
            TypedArray ta = getContext().obtainStyledAttributes(attrs);
            int backgroundResource = ta.getResourceId(0, 0);
            this.expandButton.setBackgroundResource(backgroundResource);
            ta.recycle();
            // The id is required because onClick tells the expand, place bet and cancel buttons
            // apart by comparing view ids.
            this.expandButton.setId(getNewViewId());
            this.expandButton.setOnClickListener(this);

            // The panel starts GONE, matching expanded being false. Its children are the line
            // options group and the rows and buttons added by buildWagerPanel.
            wagerPanel = new RelativeLayout(getContext());
            wagerPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            wagerPanel.setId(getNewViewId());
            ((RelativeLayout.LayoutParams) wagerPanel.getLayoutParams()).addRule(RelativeLayout.BELOW, this.wagerDetailsLayout.getId());
            ((RelativeLayout.LayoutParams) wagerPanel.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(2));
            wagerPanel.setVisibility(View.GONE);

            //add line options layout
            this.lineOptions = new RadioGroup(getContext());
            this.lineOptions.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            this.lineOptions.setId(getNewViewId());
            ((RelativeLayout.LayoutParams) this.lineOptions.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((RelativeLayout.LayoutParams) this.lineOptions.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));
            this.lineOptions.setOrientation(RadioGroup.VERTICAL);
            // Call order matters. populateLineOptions needs lineOptions to exist, and
            // buildWagerPanel needs both lineOptions and wagerPanel, because it anchors the risk
            // row below lineOptions and adds its rows to wagerPanel.
            this.populateLineOptions();

            this.buildWagerPanel();

            // Views are attached only after all ids and rules are set. RelativeLayout resolves the
            // rules when it lays out, so the order of these addView calls does not change where
            // the views sit.
            pane.addView(headerLabel);
            pane.addView(countdownLabel);
            wagerPanel.addView(lineOptions);
            pane.addView(teamsLayout);
            pane.addView(this.wagerDetailsLayout);
            pane.addView(wagerPanel);
            pane.addView(expandButton);

            // The contest's getMillisUntilStart sets the countdown length. Each call to
            // startCountdown builds and stores a new timer object.
            this.startCountdown(this.getContest().getMillisUntilStart());
        }

        // The pane is attached in every case. For contests without exactly two contestants it has
        // no children.
        this.addView(pane);
    }

    /**
     * A countdown until the contest/game starts.
     */
    private static class StartsInCountdown extends CountDownTimer
    {
        /**
         * Held weakly so a pending timer does not keep a removed card in memory. Each callback
         * cancels the timer once the card has been collected.
         */
        private WeakReference<WagerCard> cardRef;
        /**
         * Constructor
         * @param millisInFuture Number of milliseconds in the future from the call to start() until the countdown is done and onFinish() is called.
         * @param countDownInterval Interval along the way to receive onTick(long) callbacks.
         * @param wagerCard WagerCard to update with the countdown
         */
        public StartsInCountdown(long millisInFuture, long countDownInterval, WagerCard wagerCard)
        {
            super(millisInFuture, countDownInterval);
            this.cardRef = new WeakReference<WagerCard>(wagerCard);
        }

        /**
         * Fires when the countdown finishes
         */
        @Override
        public void onFinish()
        {
            try
            {
                // If the card is gone, the timer cancels itself. Otherwise the countdown text is
                // cleared and the card fades out; FadeOutAnimation's listener then removes it from
                // its parent. Any exception is logged instead of escaping the timer callback.
                if (cardRef.get() == null) this.cancel();
                else
                {
                    cardRef.get().countdownLabel.setText("");
                    //fade the card out
                    cardRef.get().startAnimation(new FadeOutAnimation(cardRef.get()));
                }
            }
            catch (Exception ex) { Log.e(this.getClass().getName(), Utils.stackTraceToString(ex)); }
        }

        /**
         * Refreshes the countdown
         * @param millisUntilFinished Number of milliseconds until the countdown has finished.
         */
        @Override
        public void onTick(long millisUntilFinished)
        {
            try
            {
                if (cardRef.get() == null) this.cancel();
                else
                {
                    StringBuilder countdownStringBuilder = new StringBuilder("Starts in: ");

                    // Each unit is the remainder left after the next larger unit: hours are total
                    // hours minus whole days in hours, and so on. For 3,725,000 ms this gives 0
                    // days, 1 hour, 2 minutes and 5 seconds.
                    long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

                    // Each unit uses a singular or plural word and is skipped when zero. Minutes
                    // appear only when there are no days, and seconds only when there are no days
                    // and no hours. So 3,725,000 ms reads "Starts in: 1 hour 2 minutes ", and
                    // 90,061,000 ms (1 day, 1 hour, 1 minute, 1 second) reads "Starts in: 1 day 1
                    // hour ".
                    if (days > 1) countdownStringBuilder.append(days + " days ");
                    else if (days == 1) countdownStringBuilder.append(days + " day ");

                    if ((hours > 1)) countdownStringBuilder.append(hours + " hours ");
                    else if (hours == 1) countdownStringBuilder.append(hours + " hour ");

                    if (minutes > 1 && days == 0) countdownStringBuilder.append(minutes + " minutes ");
                    else if (minutes == 1 && days == 0) countdownStringBuilder.append(minutes + " minute ");

                    if (seconds > 1 && days == 0 && hours == 0) countdownStringBuilder.append(seconds + " seconds");
                    else if (seconds == 1 && days == 0 && hours == 0) countdownStringBuilder.append(seconds + " second");

                    // In the final second every unit rounds to zero and the text would be just
                    // "Starts in: ". With 800 ms left, for example, it is replaced by "Starting
                    // now..".
                    if (millisUntilFinished < 1000)
                    {
                        countdownStringBuilder.delete(0, countdownStringBuilder.length());
                        countdownStringBuilder.append("Starting now..");
                    }

                    // The weak reference is checked again, since it could have been cleared while
                    // the text was being built.
                    if (cardRef.get() == null) this.cancel();
                    else cardRef.get().countdownLabel.setText(countdownStringBuilder.toString());
                }
            }
            catch(Exception ex) { Log.e(this.getClass().getName(), Utils.stackTraceToString(ex)); }
        }
    }

    /**
     * Fades a view out and removes it from the view hierarchy when the fade completes.
     */
    private static class FadeOutAnimation extends AlphaAnimation
    {
        /**
         * Kept weakly and used only to hand the view to the removal listener.
         */
        private WeakReference<View> viewRef;
        /**
         * Constructor
         * @param view View to fade out
         */
        public FadeOutAnimation(View view)
        {
            // Opacity goes from fully opaque to fully transparent over 350 ms.
            super(1.0f, 0.0f);
            this.setDuration(350);
            this.viewRef = new WeakReference<View>(view);
            //add listener to remove the view when the fade out completes
            setAnimationListener(new RemoveViewListener(this.viewRef.get()));
        }

        /**
         * Removes a view from the view hierarchy when an animation completes.
         */
        private static class RemoveViewListener implements AnimationListener
        {
            /**
             * Holds the view weakly, so a finished or abandoned animation does not keep it in
             * memory.
             */
            private WeakReference<View> viewRef;
            /**
             * Constructor
             * @param view View to remove
             */
            public RemoveViewListener(View view)
            {
                this.viewRef = new WeakReference<View>(view);
            }

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Does nothing if the view was collected or is already detached. Otherwise the
                // view is removed from its parent, which must be a ViewGroup for the cast to
                // succeed.
                if (viewRef.get() == null || viewRef.get().getParent() == null) { }
                else ((ViewGroup) this.viewRef.get().getParent()).removeView(this.viewRef.get());
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        }
    }

    /**
     * Starts counting down until the contest/game starts.
     * @param millisUntilStart Number of milliseconds until the contest/game starts--this determines the length of the countdown
     */
    public void startCountdown(long millisUntilStart)
    {
        // The tick interval is 200 ms, shorter than the one-second resolution of the displayed
        // text, so the shown seconds stay near the true remainder. The timer is stored so
        // onViewRemoved can cancel it.
        this.startsInCountdown = new StartsInCountdown(millisUntilStart, 200, this);
    }

    /**
     * Expands the panel if it's collapsed or collapses it if it's expanded.
     */
    public void toggleExpanded()
    {
        // The flag is flipped after the panel has changed, so it always describes the state just
        // applied.
        if (this.expanded) collapsePanel();
        else expandPanel();
        this.expanded = !this.expanded;
    }

    /**
     * Adds the appropriate lines to the wager panel.
     */
    public void populateLineOptions()
    {
        //get lines for contest and group them by type
        HashMap<String,ArrayList<BettingLine>> typeToLines = new HashMap<String, ArrayList<BettingLine>>();
        // Lines are grouped by getType in a HashMap, keeping the contest's order within each type.
        for (int i = 0; i < this.getContest().getLines().size(); i++)
        {
            BettingLine currentLine = this.getContest().getLines().get(i);
            if (typeToLines.get(currentLine.getType()) == null) typeToLines.put(currentLine.getType(),new ArrayList<BettingLine>());
            typeToLines.get(currentLine.getType()).add(currentLine);
        }

        //get keys and sort them alphabetically
        ArrayList<String> keys = new ArrayList<String>(typeToLines.keySet());
        // HashMap order is arbitrary, so the type keys are sorted in natural String order (case
        // sensitive) to make the section order stable.
        Collections.sort(keys);

        for (int i = 0; i < keys.size(); i++)
        {
            String currentKey = keys.get(i);

            // The section title is the type in lowercase with its first character uppercased and a
            // space appended, so "MONEYLINE" becomes "Moneyline ". Each type must be non-empty,
            // because its first character is read.
            StringBuilder sectionTitle = new StringBuilder(keys.get(i).toLowerCase());
            sectionTitle.setCharAt(0, Character.toUpperCase(sectionTitle.charAt(0)));
            sectionTitle.append(" ");

            // Each type gets a header row added to the RadioGroup as an ordinary child. It is not
            // a RadioButton, so it takes no part in the group's single selection.
            RelativeLayout labelLayout = new RelativeLayout(getContext());
            labelLayout.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            ((RadioGroup.LayoutParams) labelLayout.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
            labelLayout.setId(getNewViewId());

            TextView header = new TextView(getContext());
            header.setText(sectionTitle.toString());
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            header.setId(getNewViewId());
            header.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) header.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // The help button is registered for cleanup, sized 24dp beside the header and set
            // INVISIBLE, which still reserves its space in the row.
            ImageButton helpButton = new ImageButton(getContext());
            imageButtons.add(helpButton);
            helpButton.setBackgroundColor(Color.TRANSPARENT);
            helpButton.setBackgroundResource(R.drawable.ic_help_light_blue_a700_48dp);
            helpButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            helpButton.setId(getNewViewId());
            helpButton.setLayoutParams(new RelativeLayout.LayoutParams(Utils.dpToPx(24), Utils.dpToPx(24)));
            BettingLine.getHelpText(currentKey);
            ((RelativeLayout.LayoutParams) helpButton.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, header.getId());
            helpButton.setVisibility(View.INVISIBLE);

            labelLayout.addView(header);
            labelLayout.addView(helpButton);

            lineOptions.addView(labelLayout);

            // The line buttons come straight after their section header. Because they are direct
            // children of lineOptions, checking one unchecks all the others across every section.
            for (int j = 0; j < typeToLines.get(keys.get(i)).size(); j++)
            {
                final BettingLine currentLine = typeToLines.get(keys.get(i)).get(j);
                RadioButton lineButton = new RadioButton(getContext());
                lineButton.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                lineButton.setId(getNewViewId());
                lineButton.setText(currentLine.getDescription());
                lineButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // Each button has its own listener carrying its line, so the choice is recorded on
                // the card rather than read back from the RadioGroup.
                lineButton.setOnClickListener(new LineClickListener(currentLine, lineButton, this));

                lineOptions.addView(lineButton);
            }
        }
    }

    /**
     * OnClickListener for betting line radio buttons.
     */
    private static class LineClickListener implements OnClickListener
    {
        /**
         * All three references are weak. If one has been cleared, the click stops at the first
         * step that fails, and the exception is caught and logged.
         */
        private WeakReference<WagerCard> cardRef;
        private WeakReference<BettingLine> lineRef;
        private WeakReference<RadioButton> buttonRef;

        /**
         * Constructor
         * @param line Betting line associated with this radio button
         * @param button Radio button associated with this listener
         * @param wagerCard WagerCard being updated
         */
        public LineClickListener(BettingLine line, RadioButton button, WagerCard wagerCard)
        {
            this.cardRef = new WeakReference<WagerCard>(wagerCard);
            this.lineRef = new WeakReference<BettingLine>(line);
            this.buttonRef = new WeakReference<RadioButton>(button);
        }

        /**
         * Fires when the button associated with this listener is clicked
         * @param v View associated with this listener
         */
        @Override
        public void onClick(View v)
        {
            try
            {
                // The line is stored before the risk text is rewritten, because the watcher reads
                // getSelectedLine while recomputing.
                cardRef.get().setSelectedLine(lineRef.get());
                cardRef.get().setSelectedLineButton(buttonRef.get());
                // Writing the field's own text back into it fires RiskTextWatcher. The watcher
                // recomputes the to-win amount for the new line's odds and may enable the place
                // bet button.
                cardRef.get().getEditTextRiskAmount().setText(cardRef.get().getEditTextRiskAmount().getText().toString());
                // Only the text before the first "(" is shown, so "Lions -3.5 (-110)" becomes
                // "Lions -3.5 ". A description with no "(" is shown whole.
                cardRef.get().getLabelSelectedBet().setText(Utils.fromHtml("<font color='#0091EA'>" + lineRef.get().getDescription().split("\\(")[0] + "</font>"));
            }
            catch (Exception ex) { Log.e(this.getClass().getName(), Utils.stackTraceToString(ex)); }
        }
    }

    /**
     * Builds the wager panel.
     */
    public void buildWagerPanel()
    {
        // Rows stack inside the panel by id: risk below lineOptions, to-win below risk, and
        // selected bet below to-win. Both buttons go below the selected bet row.
        LinearLayout riskAmountLayout = new LinearLayout(getContext());
        riskAmountLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        riskAmountLayout.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) riskAmountLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, lineOptions.getId());
        ((RelativeLayout.LayoutParams) riskAmountLayout.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(10), Utils.dpToPx(5));
        riskAmountLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelRiskAmount = new TextView(getContext());
        labelRiskAmount.setText("Risking ");
        labelRiskAmount.setGravity(Gravity.LEFT);
        labelRiskAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        labelRiskAmount.setId(getNewViewId());
        // Zero width with weights 2.5 and 7.5 splits each row between label and value in a 1:3
        // ratio of the row width.
        labelRiskAmount.setLayoutParams(new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, 2.5f));
        ((LinearLayout.LayoutParams) labelRiskAmount.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

        this.riskInput = new EditText(getContext());
        this.riskInput.setId(getNewViewId());
        this.riskInput.setHint("$1.00 minimum");
        this.riskInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.riskInput.setEms(10);
        // Asks for a numeric keyboard with a decimal key. The characters that end up in the field
        // are normalized by RiskTextWatcher, not restricted here.
        this.riskInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.riskInput.setLayoutParams(new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, 7.5f));
        this.riskInput.setSingleLine(true);

        riskAmountLayout.addView(labelRiskAmount);
        riskAmountLayout.addView(this.riskInput);

        LinearLayout toWinLayout = new LinearLayout(getContext());
        toWinLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        toWinLayout.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) toWinLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, riskAmountLayout.getId());
        ((RelativeLayout.LayoutParams) toWinLayout.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(10), Utils.dpToPx(5));
        toWinLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelToWinAmount = new TextView(getContext());
        labelToWinAmount.setText("To win ");
        labelToWinAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        labelToWinAmount.setGravity(Gravity.LEFT);
        labelToWinAmount.setId(getNewViewId());
        labelToWinAmount.setLayoutParams(new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, 2.5f));
        ((LinearLayout.LayoutParams) labelToWinAmount.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

        this.toWinLabel = new TextView(getContext());
        this.toWinLabel.setId(getNewViewId());
        // Placeholder until the first edit of the risk field, when RiskTextWatcher replaces it.
        this.toWinLabel.setText(Utils.fromHtml("<font color='#4CAF50'>$0.00</font> (No bet selected)"));
        this.toWinLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.toWinLabel.setLayoutParams(new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, 7.5f));

        // Attached only after toWinLabel exists, because the watcher writes to that label on every
        // change.
        this.riskInput.addTextChangedListener(new RiskTextWatcher(this));

        toWinLayout.addView(labelToWinAmount);
        toWinLayout.addView(this.toWinLabel);

        //add selected bet labels
        LinearLayout selectedBetLayout = new LinearLayout(getContext());
        selectedBetLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        selectedBetLayout.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) selectedBetLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, toWinLayout.getId());
        ((RelativeLayout.LayoutParams) selectedBetLayout.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(5), Utils.dpToPx(10), Utils.dpToPx(5));
        selectedBetLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelSelectedBet = new TextView(this.getContext());
        labelSelectedBet.setText("Line pick ");
        labelSelectedBet.setGravity(Gravity.LEFT);
        labelSelectedBet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        labelSelectedBet.setId(getNewViewId());
        labelSelectedBet.setLayoutParams(new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, 2.5f));
        ((LinearLayout.LayoutParams) labelSelectedBet.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

        this.selectedBetLabel = new TextView(this.getContext());
        this.selectedBetLabel.setId(getNewViewId());
        // LineClickListener replaces this text when a line is chosen. onClick quotes this label's
        // text in the confirmation message.
        this.selectedBetLabel.setText(Utils.fromHtml("<font color='#0091EA'>No bet selected</font>"));
        this.selectedBetLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        //set remaining leftover weight (75% width)
        this.selectedBetLabel.setLayoutParams(new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT, 7.5f));

        selectedBetLayout.addView(labelSelectedBet);
        selectedBetLayout.addView(this.selectedBetLabel);

        this.wagerPanel.addView(riskAmountLayout);
        this.wagerPanel.addView(toWinLayout);
        this.wagerPanel.addView(selectedBetLayout);

        this.placeBetButton = new Button(this.getContext());
        this.placeBetButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_circle_green_500_24dp, 0, 0, 0);
        this.placeBetButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.placeBetButton.setId(getNewViewId());
        this.placeBetButton.setText("PLACE BET");
        this.placeBetButton.setOnClickListener(this);
        // Starts disabled. RiskTextWatcher enables it once a line is selected and an amount other
        // than the no-risk cases is entered.
        this.placeBetButton.setEnabled(false);

        //set the ripple effect
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = ta.getResourceId(0, 0);
        this.placeBetButton.setBackgroundResource(backgroundResource);
        ta.recycle();

        ((RelativeLayout.LayoutParams) this.placeBetButton.getLayoutParams()).addRule(RelativeLayout.BELOW, selectedBetLayout.getId());
        ((RelativeLayout.LayoutParams) this.placeBetButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ((RelativeLayout.LayoutParams) this.placeBetButton.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(0));

        this.cancelButton = new Button(this.getContext());
        this.cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_red_900_24dp, 0, 0, 0);
        this.cancelButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.cancelButton.setId(getNewViewId());
        this.cancelButton.setText("CANCEL");
        this.cancelButton.setOnClickListener(this);

        //set the ripple effect
        attrs = new int[] { R.attr.selectableItemBackground };
        ta = getContext().obtainStyledAttributes(attrs);
        backgroundResource = ta.getResourceId(0, 0);
        this.cancelButton.setBackgroundResource(backgroundResource);
        ta.recycle();

        ((RelativeLayout.LayoutParams) this.cancelButton.getLayoutParams()).addRule(RelativeLayout.BELOW, selectedBetLayout.getId());
        ((RelativeLayout.LayoutParams) this.cancelButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) this.cancelButton.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(0));

        // The two buttons share the row under the selected bet, one aligned to each edge of the
        // panel.
        this.wagerPanel.addView(placeBetButton);
        this.wagerPanel.addView(cancelButton);
    }

    /**
     * Updates the "to win" total when the user risks an amount based on the betting line and odds.
     */
    private static class RiskTextWatcher implements TextWatcher
    {
        private WeakReference<WagerCard> cardRef;
        /**
         * lastText, lastAmount and winAmount hold the latest formatted text, the risk in dollars
         * and the computed payout. They are written on each real change.
         */
        String lastText = "";
        double lastAmount = 0.0;
        double winAmount = 0.0;
        /**
         * Constructor
         * @param wagerCard WagerCard to update with the "to win" amount
         */
        public RiskTextWatcher(WagerCard wagerCard)
        {
            this.cardRef = new WeakReference<WagerCard>(wagerCard);
        }

        /**
         * Fires before the text in the edit text changes
         * @param s Character sequence
         * @param start Int
         * @param count Int
         * @param after Int
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        /**
         * Fires when the text in the edit text changes
         * @param s Character sequence
         * @param start Int
         * @param before Int
         * @param count Int
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            try
            {
                // Nothing is done once the card has been collected.
                if (cardRef.get() == null) { }
                else
                {
                    // Empty or blank text, "$0.00" or a lone "." count as no risk. The label says
                    // so, and the field is left as typed without reformatting. That is also what
                    // clearing the field after a submit or cancel produces.
                    if (cardRef.get().riskInput.getText().toString().trim().equalsIgnoreCase("") || cardRef.get().riskInput.getText().toString().equalsIgnoreCase("$0.00") || cardRef.get().riskInput.getText().toString().equalsIgnoreCase("."))
                    {
                        cardRef.get().toWinLabel.setText(Utils.fromHtml("<font color='#4CAF50'>$0.00</font> (No risk entered)"));
                    }
                    else
                    {
                        //build formatted amount display
                        cardRef.get().riskInput.removeTextChangedListener(this);//stop listening for changes (this listener will pick up the value that we're about to set)
                        // The field is treated as a running count of cents: everything but digits
                        // is stripped, and the digits left (0 if none) are divided by 100. Typing
                        // "5" into an empty field gives "5", which becomes 0.05 and shows "$0.05".
                        // Typing "7" after it gives "$0.057", which becomes 57 and shows "$0.57".
                        // Deleting the last digit of "$0.57" gives "$0.5", which becomes 5 and
                        // shows "$0.05".
                        String cleanString = s.toString().replaceAll("[^0-9]", "");//keep only the digits
                        double parsed = cleanString.isEmpty() ? 0 : Double.parseDouble(cleanString);
                        // Formatting is fixed to Locale.US, so the "$" and "," written here are
                        // exactly the characters onClick later strips with the pattern "[$,.]".
                        String formatted = NumberFormat.getCurrencyInstance(Locale.US).format((parsed / 100));//examples: "$8.00", or "$19,212.08"
                        lastText = formatted;
                        cardRef.get().riskInput.setText(formatted);
                        // The cursor is moved to the end so the next digit is appended, which is
                        // what the cents-shifting scheme above relies on.
                        cardRef.get().riskInput.setSelection(formatted.length());
                        cardRef.get().riskInput.addTextChangedListener(this);//re-add listener
                        lastAmount = (parsed / 100);
                        //build our to win amount
                        if (cardRef.get().getSelectedLine() != null)
                        {
                            // The selected line's interest is its odds as a whole number, read
                            // again from the line each time the text changes.
                            int currentInterest = cardRef.get().getSelectedLine().getInterest();
                            //positive odds: risking 100 wins the odds value
                            if (currentInterest > 0)
                            {
                                // With odds +150 and $10.00 at risk: 150 / 100 * 10.00 = 15.00.
                                // The label reads "$15.00 ($10.00 @ +150 odds)", after rounding to
                                // two places with Utils.roundTo.
                                winAmount = Utils.roundTo(((currentInterest) / (double)100) * lastAmount, 2);
                                String formattedWinAmount = NumberFormat.getCurrencyInstance(Locale.US).format(winAmount);
                                cardRef.get().toWinLabel.setText(Utils.fromHtml("<font color='#4CAF50'><b><u>" + formattedWinAmount + "</b></u></font> (" + cardRef.get().riskInput.getText().toString() + " @ " + Utils.ensurePlusPrefix(Integer.toString(cardRef.get().getSelectedLine().getInterest())) + " odds)"));
                            }
                            else
                            {
                                // With odds -110 and $11.00 at risk: 11.00 / (-110 / 100) * -1 =
                                // 10.00. The label shows "$10.00", and Utils.ensurePlusPrefix
                                // formats the odds shown in brackets.
                                winAmount = Utils.roundTo(lastAmount / (currentInterest / (double) 100) * -1, 2);//negative odds: risking the odds value wins 100
                                String formattedWinAmount = NumberFormat.getCurrencyInstance(Locale.US).format(winAmount);
                                cardRef.get().toWinLabel.setText(Utils.fromHtml("<font color='#4CAF50'><b><u>" + formattedWinAmount + "</b></u></font> (" + cardRef.get().riskInput.getText().toString() + " @ " + Utils.ensurePlusPrefix(Integer.toString(cardRef.get().getSelectedLine().getInterest())) + " odds)"));
                            }
                        }

                        // Enabling happens only here, and only with a line selected, so an amount
                        // entered before any line is picked leaves the button disabled until a
                        // line click rewrites the text.
                        if (!cardRef.get().placeBetButton.isEnabled() && cardRef.get().getSelectedLine() != null) cardRef.get().placeBetButton.setEnabled(true);
                    }
                }
            }
            catch (Exception ex) { Log.e(this.getClass().getName(), Utils.stackTraceToString(ex)); }
        }

        /**
         * Fires after the text in the edit text changes.
         * @param s Character sequence
         */
        @Override
        public void afterTextChanged(Editable s) { }
    }

    /**
     * Fires when the button associated with this listener is clicked
     * @param v View
     */
    @Override
    public void onClick(View v)
    {
        //expand button clicked
        if (v.getId() == this.expandButton.getId()) this.toggleExpanded();

        //place bet button clicked with a line selected and a risk amount entered
        if (v.getId() == this.placeBetButton.getId() && this.getSelectedLine() != null && !riskInput.getText().toString().equalsIgnoreCase(""))
        {
            //hide the soft keyboard
            InputMethodManager inputManager = (InputMethodManager) this.fragmentRef.get().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard using the risk field's window token, before the confirmation
            // dialog is built and shown.
            inputManager.hideSoftInputFromWindow(this.riskInput.getWindowToken(), 0);
            //confirm that the user wants to submit
            android.support.v7.app.AlertDialog confirmSubmitAlertDialog = new android.support.v7.app.AlertDialog.Builder(this.fragmentRef.get().getActivity())
                    .setTitle("Confirm Wager")
                    .setMessage("Are you sure you want to risk " + riskInput.getText().toString() + " on " + selectedBetLabel.getText().toString().trim() + "?")
                    .setIcon(R.drawable.ic_add_circle_green_500_24dp)
                    .setCancelable(true)
                    .setPositiveButton("Yes, Submit My Wager", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The amount is recovered by stripping "$", "," and "." and dividing by
                        // 100, so "$1,234.56" becomes 123456 / 100 = 1234.56. This relies on the
                        // field holding the two-decimal form that RiskTextWatcher writes.
                        Wager wager = new Wager(Double.parseDouble(riskInput.getText().toString().replaceAll("[$,.]","")) / 100, getSelectedLine(), getContest());
                        // The task starts at once and is kept in placeBetTask so onViewRemoved can
                        // cancel it. Clearing the field afterwards fires RiskTextWatcher, which
                        // shows the no-risk text.
                        placeBetTask = new PlaceWagerTask(fragmentRef.get(), wager).execute();
                        riskInput.setText("");
                    }
                })
                    .setNegativeButton("No, Cancel", new DialogInterface.OnClickListener()
                {
                    // Choosing no closes the dialog and leaves the selected line and the amount
                    // unchanged.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create();
            // View ids are unique within the card, so at most one of the three id checks in this
            // method matches a given click.
            confirmSubmitAlertDialog.show();
        }
        //cancel button clicked
        if (v.getId() == this.cancelButton.getId())
        {
            //hide the soft keyboard
            InputMethodManager inputManager = (InputMethodManager) this.fragmentRef.get().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.riskInput.getWindowToken(), 0);
            // Cancel collapses the panel through toggleExpanded, so the expanded flag stays in
            // step with the panel. It then clears the amount, which resets the to-win label, but
            // keeps the selected line.
            this.toggleExpanded();
            this.riskInput.setText("");
        }
    }

    /**
     * Fires when the view is removed from the view hierarchy.
     * @param child View removed
     */
    @Override
    public void onViewRemoved(View child)
    {
        // ViewGroup calls this hook when a child is removed from this card. The contest reference
        // is cleared only inside this branch, that is, only while a timer is stored.
        if (this.getStartsInCountdown() != null)
        {
            this.getStartsInCountdown().cancel();
            this.startsInCountdown = null;
            this.contestRef.clear();//let this contest be garbage collected
        }

        for (int i = 0; i < imageButtons.size(); i++)
        {
            if (imageButtons.get(i) == null) { }
            else
            {
                try
                {
                    // Each image button's drawable is cast to BitmapDrawable and its bitmap
                    // recycled. A null or differently typed drawable throws; that is logged and
                    // the loop moves on to the next button.
                    BitmapDrawable imageDrawable = (BitmapDrawable) imageButtons.get(i).getDrawable();
                    Bitmap imageBitmap = imageDrawable.getBitmap();
                    imageBitmap.recycle();
                }
                catch (Exception ex)
                {
                    Log.e(this.getClass().getName(), Utils.stackTraceToString(ex));
                }
            }
        }

        //release compound drawables
        this.cancelButton.setCompoundDrawables(null,null,null,null);
        // Clearing the compound drawables detaches the icons set in buildWagerPanel from both
        // buttons.
        this.placeBetButton.setCompoundDrawables(null, null, null, null);

        //cancel the place wager task if it's still running
        if (placeBetTask != null) placeBetTask.cancel(true);

        // All of the card's children, including the pane, are removed before the call is passed to
        // the superclass.
        this.removeAllViews();

        super.onViewRemoved(child);
    }

    /**
     * Gets the countdown until the contest starts
     * @return Countdown until the contest starts
     */
    public CountDownTimer getStartsInCountdown()
    {
        // Null before startCountdown runs and again after onViewRemoved has cancelled the timer.
        return this.startsInCountdown;
    }

    /**
     * Returns null once contestRef is cleared in onViewRemoved or the contest is collected.
     */
    public Contest getContest() { return this.contestRef.get(); }

    /**
     * Gets the expanded state of the wager panel
     * @return Expanded state of the wager panel
     */
    public boolean getExpanded()
    {
        // True exactly while the wager panel is VISIBLE.
        return this.expanded;
    }

    /**
     * Gets the selected betting line
     * @return Selected betting line
     */
    public BettingLine getSelectedLine()
    {
        return this.selectedLine;
    }

    /**
     * Set together with the selected line by LineClickListener.
     */
    public RadioButton getSelectedLineButton() { return this.selectedLineButton; }

    /**
     * Gets the edit text for specifying a risk amount
     * @return Edit text for specifying a risk amount
     */
    public EditText getEditTextRiskAmount()
    {
        // LineClickListener rewrites this field's text to make RiskTextWatcher recompute.
        return this.riskInput;
    }

    /**
     * Gets the label displaying the amount to win
     * @return Label displaying the amount to win
     */
    public TextView getLabelToWinAmount()
    {
        return this.toWinLabel;
    }

    /**
     * Gets the label displaying the selected bet
     * @return Label displaying the selected bet
     */
    public TextView getLabelSelectedBet()
    {
        // LineClickListener writes the chosen line's description, cut at its first "(", into this
        // label.
        return this.selectedBetLabel;
    }

    /**
     * Gets the fragment from which the wager is placed
     * @return Fragment from which the wager is placed
     */
    public PlaceBetFragment getFragment() { return this.fragmentRef.get(); }

    /**
     * Sets the selected betting line
     * @param line New selected betting line
     */
    public void setSelectedLine(BettingLine line)
    {
        // Setting the line alone does not refresh the to-win label. LineClickListener follows it
        // by rewriting the risk text, which triggers RiskTextWatcher.
        this.selectedLine = line;
    }

    /**
     * Sets the selected radio button
     * @param button New selected radio button
     */
    public void setSelectedLineButton(RadioButton button)
    {
        this.selectedLineButton = button;
    }
}
