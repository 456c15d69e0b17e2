/*
 * Builds a card for one contest that lists its moneyline, spread and total lines as radio buttons,
 * shows the straight wagers already placed, and offers a collapsible panel for entering a stake
 * and submitting a wager. The constructor builds the whole view tree at once: buildView lays out
 * the lines table and wager list, then buildBetPanel fills the hidden wager panel, then a
 * countdown to the contest start begins. A tap on a line goes through LineClickListener, which
 * records the selection on the card, opens the panel and fires RiskTextWatcher again so the payout
 * label is recomputed. The place-bet button then asks for confirmation and runs PlaceWagerTask.
 * When the countdown ends the card fades out and removes itself from its parent, and the helper
 * classes reach the card, line and button only through weak references.
 */
package us.daltavo.daltavo.activity.main.fragment.contest.wager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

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
 * Card view for one contest; it is also the click listener for its own place-bet and cancel
 * buttons, which onClick tells apart by view id.
 */
public class ContestWagerCard extends CardView implements View.OnClickListener {
    /**
     * Whether wagerPanel is showing; only toggleExpanded changes it, which keeps it in step with
     * the panel's visibility. It starts false because the panel is built GONE.
     */
    private boolean expanded = false;
    /**
     * Fades a view from fully opaque to fully transparent and then detaches it from its parent, so
     * the view leaves the layout instead of staying behind as an invisible gap.
     */
    private static class FadeOutAnimation extends AlphaAnimation {
        private WeakReference<View> viewRef;

        public FadeOutAnimation(View target) {
            super(1.0f, 0.0f);
            setDuration(350);

            viewRef = new WeakReference<View>(target);
            // The listener reaches the target through its own weak reference, so neither the
            // animation nor the listener keeps the view alive.
            setAnimationListener(new RemoveViewListener(viewRef.get()));
        }

        /**
         * Removes the animated view from its parent once the fade ends; start and repeat events
         * need no action.
         */
        private static class RemoveViewListener implements Animation.AnimationListener {
            private WeakReference<View> viewRef;

            public RemoveViewListener(View target) {
                viewRef = new WeakReference<View>(target);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both checks are needed because the view may have been collected, or already
                // detached, by the time the fade ends; in either case nothing is removed.
                if (viewRef.get() != null) {
                    if (viewRef.get().getParent() != null) {
                        ((ViewGroup) viewRef.get().getParent()).removeView(viewRef.get());
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        }
    }

    /**
     * Counts down to the contest start and then fades the card out. The 200 ms ticks do no UI
     * work; they only stop the timer early once the card has been garbage collected, so an
     * orphaned timer does not run to the end.
     */
    private static class FadeOutTimer extends CountDownTimer {
        private WeakReference<ContestWagerCard> cardRef;

        public FadeOutTimer(long millisInFuture, long countDownInterval, ContestWagerCard card) {
            super(millisInFuture, countDownInterval);
            cardRef = new WeakReference<ContestWagerCard>(card);
        }

        @Override
        public void onFinish() {
            try {
                // A collected card leaves nothing to animate, so the timer is stopped instead.
                if (cardRef.get() == null) {
                    this.cancel();
                }
                else {
                    // The fade's listener detaches the card from its parent, so the card leaves
                    // the list when the contest starts.
                    cardRef.get().startAnimation(new FadeOutAnimation(cardRef.get()));
                }
            }
            catch (Exception ex) {
                // Failures while starting the fade are logged rather than thrown out of the timer
                // callback.
                Log.e(this.getClass().getName(), Utils.stackTraceToString(ex));
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (cardRef.get() == null) {
                this.cancel();
            }
        }
    }

    /**
     * Listens for text changes on the riskAmount edit text field. Updates
     * UI accordingly
     */
    private static class RiskTextWatcher implements TextWatcher {
        /**
         * Last currency string written into the risk field, for example "$12.34".
         */
        String lastFormattedRisk = "";
        /**
         * Payout computed for lastRiskAmount at the selected line's odds, rounded to 2 decimals.
         */
        double lastPayout = 0;
        /**
         * Stake in dollars from the last reformat, that is the digit string divided by 100.
         */
        double lastRiskAmount = 0;
        private WeakReference<ContestWagerCard> cardRef;

        public RiskTextWatcher(ContestWagerCard card) {
            cardRef = new WeakReference<ContestWagerCard>(card);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Reformats the risk field as a dollar amount on every edit and recomputes the to-win
         * label from the selected line's odds. All the work happens here rather than in
         * afterTextChanged, and any exception is logged so a bad edit cannot crash the text
         * callback.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The watcher holds the card weakly; once the card is gone, edits are ignored.
                if (cardRef.get() != null) {
                    // Empty text, "$0.00" or a lone "." all count as no stake: the label resets
                    // and the field text is left alone. Clearing the field after a wager or on
                    // cancel ends up here.
                    if (cardRef.get().editTextRiskAmount.getText().toString().trim().equalsIgnoreCase("")
                            || cardRef.get().editTextRiskAmount.getText().toString().equalsIgnoreCase("$0.00")
                            || cardRef.get().editTextRiskAmount.getText().toString().equalsIgnoreCase(".")) {
                        // In this branch the place-bet button's enabled state is not touched.
                        cardRef.get().labelToWinAmount.setText(Utils.fromHtml("<font color='#4CAF50'>$0.00</font> (No risk entered)"));
                    }
                    else {
                        // The listener is detached before the setText below and reattached after
                        // it; otherwise writing the formatted text would fire onTextChanged again
                        // and reformat its own output.
                        cardRef.get().editTextRiskAmount.removeTextChangedListener(this);
                        // Every digit is treated as a cent, so everything but digits is stripped
                        // before parsing, and no digits at all count as 0. Typing 1, 2, 3, 4 gives
                        // "1234", shown as $12.34; one more 5 makes "$12.345", which becomes 12345
                        // and is shown as $123.45.
                        String cleanString = s.toString().replaceAll("[^0-9]", "");
                        double parsed = cleanString.isEmpty() ? 0 : Double.parseDouble(cleanString);
                        // US currency formatting gives a dollar sign and thousands separators
                        // whatever the device locale, so 123456 cents becomes "$1,234.56".
                        String formatted = NumberFormat.getCurrencyInstance(Locale.US).format((parsed / 100));
                        lastFormattedRisk = formatted;
                        cardRef.get().editTextRiskAmount.setText(formatted);
                        // The cursor is moved to the end so the next digit typed is appended.
                        cardRef.get().editTextRiskAmount.setSelection(formatted.length());
                        cardRef.get().editTextRiskAmount.addTextChangedListener(this);
                        lastRiskAmount = (parsed / 100.00);
                        // Without a selected line there are no odds, so only the field is
                        // reformatted and the to-win label keeps its previous text.
                        if (cardRef.get().getSelectedLine() != null) {
                            int interest = cardRef.get().getSelectedLine().getInterest();
                            // American odds: a positive interest is what a 100 stake wins. With
                            // +150 and $20.00 at risk, the payout is 1.50 × 20 = $30.00.
                            if (interest > 0) { // Positive odds
                                lastPayout = Utils.roundTo((interest / 100.00) * lastRiskAmount, 2);
                                String payoutCurrency = NumberFormat.getCurrencyInstance(Locale.US).format(lastPayout);
                                cardRef.get().labelToWinAmount
                                        .setText(Utils.fromHtml("<font color='#4CAF50'><b><u>"
                                                + payoutCurrency
                                                + "</b></u></font> ("
                                                + cardRef.get().editTextRiskAmount.getText().toString()
                                                + " @ "
                                                + Utils.ensurePlusPrefix(Integer.toString(cardRef.get().getSelectedLine().getInterest()))
                                                + " odds)"));
                            }
                            else { // Negative odds
                                // A negative interest is the stake needed to win 100, so the
                                // payout is the risk divided by |interest|/100. With −150 and
                                // $30.00 at risk, 30 / −1.5 × −1 = $20.00. An interest of exactly
                                // 0 also takes this branch.
                                lastPayout = Utils.roundTo((lastRiskAmount / (interest / 100.00) * -1), 2);
                                String payoutCurrency = NumberFormat.getCurrencyInstance(Locale.US).format(lastPayout);
                                cardRef.get().labelToWinAmount
                                        .setText(Utils.fromHtml("<font color='#4CAF50'><b><u>"
                                                + payoutCurrency
                                                + "</b></u></font> ("
                                                + cardRef.get().editTextRiskAmount.getText().toString()
                                                + " @ "
                                                + Utils.ensurePlusPrefix(Integer.toString(cardRef.get().getSelectedLine().getInterest()))
                                                + " odds)"));
                            }
                        }
                        // The button is built disabled in buildBetPanel and is enabled here once a
                        // non-empty stake is entered while a line is selected.
                        if (!cardRef.get().placeBetButton.isEnabled()) {
                            if (cardRef.get().getSelectedLine() != null) {
                                cardRef.get().placeBetButton.setEnabled(true);
                            }
                        }

                    }
                }
            }
            catch (Exception ex) {
                Log.e(this.getClass().getName(), Utils.stackTraceToString(ex));
            }
        }

    }

    /**
     * Handles a tap on one line's radio button. It records the line and button as the card's
     * selection, unchecks the other buttons, opens the wager panel and refreshes the payout and
     * selected-line labels. The radio buttons are not in a RadioGroup, so this unchecking is what
     * keeps at most one of them checked.
     */
    private static class LineClickListener implements View.OnClickListener {
        private WeakReference<ContestWagerCard> cardRef;
        private WeakReference<BettingLine> lineRef;
        private WeakReference<RadioButton> buttonRef;

        public LineClickListener(BettingLine line, RadioButton button, ContestWagerCard card) {
            cardRef = new WeakReference<ContestWagerCard>(card);
            lineRef = new WeakReference<BettingLine>(line);
            buttonRef = new WeakReference<RadioButton>(button);
        }

        @Override
        public void onClick(View v) {
            try {
                cardRef.get().setSelectedLine(lineRef.get());
                cardRef.get().setSelectedLineButton(buttonRef.get());
                // Buttons are compared by id, and getNewViewId gives each button its own id within
                // the card, so only the tapped button stays checked.
                for (int i = 0; i < cardRef.get().getLineButtons().size(); i++) {
                    if (cardRef.get().getLineButtons().get(i).getId() != cardRef.get().getSelectedLineButton().getId()) {
                        cardRef.get().getLineButtons().get(i).setChecked(false);
                    }
                }
                // setExpanded only toggles when the panel is closed, so tapping a second line
                // while the panel is open leaves it open.
                cardRef.get().setExpanded(true);
                // Writing the field's own text back fires RiskTextWatcher, which recomputes the
                // to-win label with the newly selected line's odds. It must come after
                // setSelectedLine above, or the watcher would still see the old line.
                cardRef.get().getEditTextRiskAmount().setText(cardRef.get().getEditTextRiskAmount().getText().toString());
                // Only the part of the description before the first "(" is shown, so "A (B)"
                // appears as "A ". A description without "(" is shown whole.
                cardRef.get().getLabelSelectedBet()
                        .setText(Utils.fromHtml("<font color='#0091EA'>" + lineRef.get().getDescription().split("\\(")[0] + "</font>"));
            }
            catch (Exception ex) {
                // Any failure in the steps above, such as a weak reference that has already been
                // cleared, is logged and the rest of the tap is skipped.
                Log.e(this.getClass().getName(), Utils.stackTraceToString(ex));
            }
        }
    }

    /**
     * The card holds its fragment and contest weakly, so it does not keep them alive; getFragment
     * and getContest return null once they have been collected.
     */
    private WeakReference<PlaceBetFragment> fragmentRef;
    private WeakReference<Contest> contestRef;
    /**
     * Line chosen through LineClickListener; it is null until the first tap. RiskTextWatcher and
     * the place-bet check both read it.
     */
    private BettingLine selectedLine;
    private RadioButton selectedLineButton;
    /**
     * The bitmaps behind these buttons are recycled in onViewRemoved; buildView and buildBetPanel
     * add nothing to this list.
     */
    private ArrayList<ImageButton> imageButtons;
    /**
     * Every line radio button built in buildView, in the order they were built; LineClickListener
     * walks this list to uncheck the ones not selected.
     */
    private ArrayList<RadioButton> lineButtons;
    private LinearLayout topRow;
    /**
     * Holds the stake field, the payout and selected-line labels and the two buttons; it is built
     * GONE and shown or hidden only through toggleExpanded.
     */
    private RelativeLayout wagerPanel;
    private TextView labelSelectedBet;
    private TextView labelToWinAmount;
    private EditText editTextRiskAmount;
    private Button placeBetButton;
    private Button cancelButton;

    /**
     * Replaced on each startCountdown call.
     */
    private CountDownTimer startsInCountdown;

    private LinearLayout wagerDetailsLayout;
    /**
     * Last PlaceWagerTask started from the confirm dialog; onViewRemoved cancels it.
     */
    private AsyncTask placeBetTask;

    /**
     * Seed for getNewViewId, so the first id handed out is 2.
     */
    private int viewIdCounter = 1;

    /**
     * Everything is built inside the constructor, so the fragment must already have a context and
     * the contest must be complete. buildView reads the start time, teams, lines and wagers
     * straight away.
     */
    public ContestWagerCard(PlaceBetFragment fragment, Contest contest) {
        super(fragment.getContext(), null, 0);
        fragmentRef = new WeakReference<PlaceBetFragment>(fragment);
        contestRef = new WeakReference<Contest>(contest);
        lineButtons = new ArrayList<RadioButton>();
        imageButtons = new ArrayList<ImageButton>();
        // Both lists must exist before buildView runs, because it adds the line buttons to
        // lineButtons.
        buildView();
    }

    private void showWagerPanel() {
        wagerPanel.setVisibility(View.VISIBLE);
    }

    private void hideWagerPanel() {
        wagerPanel.setVisibility(View.GONE);
    }

    /**
     * The counter is incremented before it is returned, so ids run 2, 3, 4 and so on. They only
     * need to be distinct within this card, and the RelativeLayout BELOW rules and the id checks
     * in onClick and LineClickListener depend on that.
     */
    private int getNewViewId() {
        viewIdCounter++;
        return viewIdCounter;
    }

    /**
     * Builds the card's content from top to bottom: a row with the start time and a two-row lines
     * table, then the placed straight wagers, then the hidden wager panel that buildBetPanel
     * fills. It ends by starting the countdown to the contest start and attaching the pane to the
     * card.
     */
    public void buildView() {
        this.setVisibility(View.INVISIBLE);
        Utils.applyCardTheme(this);

        // Build Out
        // CardView > (
        // RelativeLayout > (
        // LinearLayout > (
        // TextView,
        // TableLayout > (
        // TableRow (VISITING),
        // TableRow (HOME)
        // )
        // ),
        // LinearLayout (Placed wagers),
        // WagerPanel > (
        // EditText (Amount to risk),
        // Button (Place bet),
        // Button (Cancel)
        // )
        // )
        // )

        SimpleDateFormat sdf = new SimpleDateFormat("EEE\nMMM d\n'at'\nh:mm a\nz");

        TableLayout linesTable = new TableLayout(this.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        linesTable.setLayoutParams(lp);

        TextView timeTv = new TextView(this.getContext());
        // The pattern's newlines put weekday, date, "at", time and zone on separate lines to fit
        // the 50 dp column; it uses the default locale and time zone.
        timeTv.setText(sdf.format(getContest().getStartsAt()));
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        timeTv.setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(50), LinearLayout.LayoutParams.MATCH_PARENT));
        timeTv.setPadding(Utils.dpToPx(3), 0, 0, 0);
        timeTv.setGravity(Gravity.CENTER);

        // The visiting row holds the visiting moneyline, the visiting spread and total OVER, while
        // the home row holds the home moneyline, the home spread and total UNDER. Each column is
        // therefore one market, after a 65 dp team-name cell.
        TableRow visitingRow = new TableRow(this.getContext());
        visitingRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TableRow homeRow = new TableRow(this.getContext());
        homeRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView teamLabel = new TextView(this.getContext());
        teamLabel.setText(getContest().getVisiting().getName());
        teamLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        TableRow.LayoutParams trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
        trlp.gravity = Gravity.CENTER;
        teamLabel.setLayoutParams(trlp);
        teamLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        teamLabel.setTextColor(Color.BLACK);
        visitingRow.addView(teamLabel);

        teamLabel = new TextView(this.getContext());
        teamLabel.setText(getContest().getHome().getName());
        teamLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
        trlp.gravity = Gravity.CENTER;
        teamLabel.setLayoutParams(trlp);
        teamLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        teamLabel.setTextColor(Color.BLACK);
        homeRow.addView(teamLabel);

        // Each market slot gets either an "N/A" label or a radio button, so both rows always have
        // four cells and the columns stay lined up.
        if (getContest().findLine("MONEYLINE", "VISITING") == null) {
            TextView lblNa = new TextView(this.getContext());
            lblNa.setText("N/A");
            lblNa.setTextColor(Color.BLACK);
            lblNa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
            trlp.gravity = Gravity.CENTER;
            lblNa.setLayoutParams(trlp);
            lblNa.setGravity(Gravity.CENTER_HORIZONTAL);
            lblNa.setPadding(0, 5, 0, 5);
            visitingRow.addView(lblNa);
        }
        else {
            RadioButton visMl = new RadioButton(this.getContext());
            visMl.setText("Win\n("
                    + Utils.ensurePlusPrefix(Integer.toString(getContest().findLine("MONEYLINE", "VISITING").getInterest())) + ")");
            visMl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            visMl.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(70), LayoutParams.WRAP_CONTENT));
            visMl.setPadding(0, 5, 0, 5);
            visMl.setGravity(Gravity.TOP);
            // The id is set before the button is added to lineButtons, because LineClickListener
            // compares these ids to find the tapped button.
            visMl.setId(getNewViewId());
            lineButtons.add(visMl);
            visMl.setOnClickListener(new LineClickListener(getContest().findLine("MONEYLINE", "VISITING"), visMl, this));
            visitingRow.addView(visMl);
            // On API 16 and lower this replaces the padding set above, leaving 30 dp on the left
            // and 0 on the other sides.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                visMl.setPadding(Utils.dpToPx(30), 0, 0, 0);
            }
        }

        if (getContest().findLine("MONEYLINE", "HOME") == null) {
            TextView lblNa = new TextView(this.getContext());
            lblNa.setText("N/A");
            lblNa.setTextColor(Color.BLACK);
            lblNa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
            trlp.gravity = Gravity.CENTER;
            lblNa.setLayoutParams(trlp);
            lblNa.setGravity(Gravity.CENTER_HORIZONTAL);
            lblNa.setPadding(0, 5, 0, 5);
            homeRow.addView(lblNa);
        }
        else {
            RadioButton homeMl = new RadioButton(this.getContext());
            homeMl.setText("Win\n(" + Utils.ensurePlusPrefix(Integer.toString(getContest().findLine("MONEYLINE", "HOME").getInterest())) + ")");
            homeMl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            homeMl.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(70), LayoutParams.WRAP_CONTENT));
            homeMl.setPadding(0, 5, 0, 5);
            homeMl.setGravity(Gravity.TOP);
            homeMl.setId(getNewViewId());
            lineButtons.add(homeMl);
            homeMl.setOnClickListener(new LineClickListener(getContest().findLine("MONEYLINE", "HOME"), homeMl, this));
            homeRow.addView(homeMl);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                homeMl.setPadding(Utils.dpToPx(30), 0, 0, 0);
            }
        }

        if (getContest().findLine("SPREAD", "VISITING") == null) {
            TextView lblNa = new TextView(this.getContext());
            lblNa.setText("N/A");
            lblNa.setTextColor(Color.BLACK);
            lblNa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
            trlp.gravity = Gravity.CENTER;
            lblNa.setLayoutParams(trlp);
            lblNa.setGravity(Gravity.CENTER_HORIZONTAL);
            lblNa.setPadding(0, 5, 0, 5);
            visitingRow.addView(lblNa);
        }
        else {
            RadioButton visSp = new RadioButton(this.getContext());
            // The ".0" is stripped so whole numbers show without decimals: −3.0 shows as "-3",
            // while −3.5 keeps its decimal. The interest follows in parentheses on a second line.
            visSp.setText(Utils.ensurePlusPrefix(Double.toString(getContest().findLine("SPREAD", "VISITING").getFactor()).replaceAll("\\.0", ""))
                    + "\n(" + Utils.ensurePlusPrefix(Integer.toString(getContest().findLine("SPREAD", "VISITING").getInterest())) + ")");
            visSp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            visSp.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT));
            visSp.setPadding(0, 5, 0, 5);
            visSp.setGravity(Gravity.TOP);
            visSp.setId(getNewViewId());
            lineButtons.add(visSp);
            visSp.setOnClickListener(new LineClickListener(getContest().findLine("SPREAD", "VISITING"), visSp, this));
            visitingRow.addView(visSp);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                visSp.setPadding(Utils.dpToPx(30), 0, 0, 0);
            }
        }

        if (getContest().findLine("SPREAD", "HOME") == null) {
            TextView lblNa = new TextView(this.getContext());
            lblNa.setText("N/A");
            lblNa.setTextColor(Color.BLACK);
            lblNa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
            trlp.gravity = Gravity.CENTER;
            lblNa.setLayoutParams(trlp);
            lblNa.setGravity(Gravity.CENTER_HORIZONTAL);
            lblNa.setPadding(0, 5, 0, 5);
            homeRow.addView(lblNa);
        }
        else {
            RadioButton homeSp = new RadioButton(this.getContext());
            homeSp.setText(Utils.ensurePlusPrefix(Double.toString(getContest().findLine("SPREAD", "HOME").getFactor()).replaceAll("\\.0", ""))
                    + "\n(" + Utils.ensurePlusPrefix(Integer.toString(getContest().findLine("SPREAD", "HOME").getInterest())) + ")");
            homeSp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            homeSp.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT));
            homeSp.setPadding(0, 5, 0, 5);
            homeSp.setGravity(Gravity.TOP);
            homeSp.setId(getNewViewId());
            lineButtons.add(homeSp);
            homeSp.setOnClickListener(new LineClickListener(getContest().findLine("SPREAD", "HOME"), homeSp, this));
            homeRow.addView(homeSp);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                homeSp.setPadding(Utils.dpToPx(30), 0, 0, 0);
            }
        }

        if (getContest().findLine("TOTAL", "OVER") == null) {
            TextView lblNa = new TextView(this.getContext());
            lblNa.setText("N/A");
            lblNa.setTextColor(Color.BLACK);
            lblNa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
            trlp.gravity = Gravity.CENTER;
            lblNa.setLayoutParams(trlp);
            lblNa.setGravity(Gravity.CENTER_HORIZONTAL);
            lblNa.setPadding(0, 5, 0, 5);
            visitingRow.addView(lblNa);
        }
        else {
            RadioButton visTot = new RadioButton(this.getContext());
            // Total buttons are labelled "OV" or "UN" followed by the factor; only the interest
            // goes through ensurePlusPrefix.
            visTot.setText("OV " + Double.toString(getContest().findLine("TOTAL", "OVER").getFactor()).replaceAll("\\.0", "") + "\n("
                    + Utils.ensurePlusPrefix(Integer.toString(getContest().findLine("TOTAL", "OVER").getInterest())) + ")");
            visTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            // Total buttons are 75 dp wide, wider than the 70 dp moneyline and 65 dp spread
            // buttons, to make room for the prefix.
            visTot.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(75), LayoutParams.WRAP_CONTENT));
            visTot.setPadding(0, 5, 0, 5);
            visTot.setGravity(Gravity.TOP);
            visTot.setId(getNewViewId());
            lineButtons.add(visTot);
            visTot.setOnClickListener(new LineClickListener(getContest().findLine("TOTAL", "OVER"), visTot, this));
            visitingRow.addView(visTot);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                visTot.setPadding(Utils.dpToPx(30), 0, 0, 0);
            }
        }

        if (getContest().findLine("TOTAL", "UNDER") == null) {
            TextView lblNa = new TextView(this.getContext());
            lblNa.setText("N/A");
            lblNa.setTextColor(Color.BLACK);
            lblNa.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            trlp = new TableRow.LayoutParams(Utils.dpToPx(65), LayoutParams.WRAP_CONTENT);
            trlp.gravity = Gravity.CENTER;
            lblNa.setLayoutParams(trlp);
            lblNa.setGravity(Gravity.CENTER_HORIZONTAL);
            lblNa.setPadding(0, 5, 0, 5);
            homeRow.addView(lblNa);
        }
        else {
            RadioButton homeTot = new RadioButton(this.getContext());
            homeTot.setText("UN " + Double.toString(getContest().findLine("TOTAL", "UNDER").getFactor()).replaceAll("\\.0", "") + "\n("
                    + Utils.ensurePlusPrefix(Integer.toString(getContest().findLine("TOTAL", "UNDER").getInterest())) + ")");
            homeTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            homeTot.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(75), LayoutParams.WRAP_CONTENT));
            homeTot.setPadding(0, 5, 0, 5);
            homeTot.setGravity(Gravity.TOP);
            homeTot.setId(getNewViewId());
            lineButtons.add(homeTot);
            homeTot.setOnClickListener(new LineClickListener(getContest().findLine("TOTAL", "UNDER"), homeTot, this));
            homeRow.addView(homeTot);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                homeTot.setPadding(Utils.dpToPx(30), 0, 0, 0);
            }
        }

        linesTable.addView(visitingRow);
        linesTable.addView(homeRow);
        linesTable.setPadding(0, Utils.dpToPx(10), 0, Utils.dpToPx(10));

        topRow = new LinearLayout(this.getContext());
        RelativeLayout.LayoutParams topRowLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topRowLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topRow.setLayoutParams(topRowLp);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.addView(timeTv);
        topRow.addView(linesTable);

        RelativeLayout pane = new RelativeLayout(this.getContext());
        pane.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The id must be set before wagerDetailsLayout's BELOW rule reads topRow.getId() a few lines
        // down.
        topRow.setId(getNewViewId());

        // Lists the wagers already placed on this contest; it sits below topRow and above
        // wagerPanel in the RelativeLayout.
        wagerDetailsLayout = new LinearLayout(this.getContext());
        wagerDetailsLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        wagerDetailsLayout.setOrientation(LinearLayout.VERTICAL);
        wagerDetailsLayout.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) wagerDetailsLayout.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
        ((RelativeLayout.LayoutParams) wagerDetailsLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, topRow.getId());
        ((RelativeLayout.LayoutParams) wagerDetailsLayout.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(0));

        // Display all the wagers we have on this game
        if (getContest().getWagers().size() > 0) {
            ((RelativeLayout.LayoutParams) wagerDetailsLayout.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(10));
            // The first label gets no top margin and each later one gets 5 dp, so the gap falls
            // only between labels.
            boolean firstWager = true;
            for (int i = 0; i < getContest().getWagers().size(); i++) {
                // Only wagers whose category is "Straight Wager", in any case, are shown; the cast
                // to Wager on the next line is reached only for those.
                if (getContest().getWagers().get(i).getCategory().equalsIgnoreCase("Straight Wager")) {
                    Wager wager = (Wager) getContest().getWagers().get(i);
                    TextView label = new TextView(this.getContext());
                    label.setLayoutParams(Layouts.matchWidthLinear);
                    if (firstWager) {
                        ((LinearLayout.LayoutParams) label.getLayoutParams()).setMargins(Utils.dpToPx(0), 0, Utils.dpToPx(0), Utils.dpToPx(0));
                        firstWager = false;
                    }
                    else {
                        ((LinearLayout.LayoutParams) label.getLayoutParams()).setMargins(Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(0));
                    }
                    label.setGravity(Gravity.CENTER);
                    // Each label shows a symbol built from a code point and the line description,
                    // then on a second line the stake and the potential win as currency.
                    label.setText(Strings.codePointToString(128344) + " "
                            + wager.getLine().getDescription() + "\n"
                            + "Risking " + Utils.formatCurrency(wager.getRisking())
                            + " to win " + Utils.formatCurrency(wager.getPotentialWin()));
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                    wagerDetailsLayout.addView(label);
                }
            }
        }

        // The panel stays hidden until setExpanded(true) opens it; its BELOW rule needs the id of
        // wagerDetailsLayout, which is set above.
        wagerPanel = new RelativeLayout(this.getContext());
        RelativeLayout.LayoutParams wagerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wagerPanel.setLayoutParams(wagerLp);
        wagerPanel.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) wagerPanel.getLayoutParams()).addRule(RelativeLayout.BELOW, wagerDetailsLayout.getId());
        ((RelativeLayout.LayoutParams) wagerPanel.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(2), Utils.dpToPx(5), Utils.dpToPx(0));
        wagerPanel.setVisibility(View.GONE);

        // Placement comes from the BELOW rules, not from the order the views are added.
        pane.addView(topRow);
        pane.addView(wagerDetailsLayout);
        pane.addView(wagerPanel);

        // buildBetPanel must run after wagerPanel and wagerDetailsLayout exist, because it adds
        // views into the first and refers to the id of the second.
        buildBetPanel();
        // The timer's length is the time left until the contest starts, so the card fades out at
        // that moment.
        startCountdown(getContest().getMillisUntilStart());

        this.addView(pane);
    }

    /**
     * This replaces the timer returned by getStartsInCountdown and starts it. Its 200 ms tick only
     * checks that the card is still alive; when it ends the card fades out.
     */
    public void startCountdown(long ttl) {
        // If the contest has already started (ttl of 0 or less), CountDownTimer calls onFinish at
        // once and the card fades out straight away.
        startsInCountdown = new FadeOutTimer(ttl, 200, this).start();
    }

    /**
     * Brings the panel to the requested state. A call asking for the state it is already in does
     * nothing, so callers can call it freely.
     */
    public void setExpanded(boolean state) {
        if (state && !expanded) {
            toggleExpanded();
        }
        else if (!state && expanded) {
            toggleExpanded();
        }
        // Do nothing
    }

    /**
     * Builds the wager panel's three label rows (stake, to-win and selected line) and the
     * place-bet and cancel buttons. Each row splits its width 2.5 to 7.5 by weight, so the caption
     * takes a quarter and the value three quarters.
     */
    public void buildBetPanel() {
        LinearLayout amountToRisk = new LinearLayout(this.getContext());
        RelativeLayout.LayoutParams riskLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        amountToRisk.setLayoutParams(riskLp);
        amountToRisk.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) amountToRisk.getLayoutParams()).addRule(RelativeLayout.BELOW, wagerDetailsLayout.getId());
        ((RelativeLayout.LayoutParams) amountToRisk.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));
        amountToRisk.setOrientation(LinearLayout.HORIZONTAL);

        TextView label = new TextView(this.getContext());
        label.setText("Risking ");
        label.setGravity(Gravity.LEFT);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        label.setId(getNewViewId());
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.5f));
        ((LinearLayout.LayoutParams) label.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

        editTextRiskAmount = new EditText(this.getContext());
        editTextRiskAmount.setId(getNewViewId());
        editTextRiskAmount.setHint("$1.00 minimum");
        editTextRiskAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        editTextRiskAmount.setEms(10);
        // The raw input type brings up a numeric keypad without limiting what the field can hold;
        // RiskTextWatcher keeps only the digits in any case.
        editTextRiskAmount.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editTextRiskAmount.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 7.5f));
        editTextRiskAmount.setSingleLine(true);

        amountToRisk.addView(label);
        amountToRisk.addView(editTextRiskAmount);

        LinearLayout amountToWin = new LinearLayout(this.getContext());
        RelativeLayout.LayoutParams winLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        amountToWin.setLayoutParams(winLp);
        amountToWin.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) amountToWin.getLayoutParams()).addRule(RelativeLayout.BELOW, amountToRisk.getId());
        ((RelativeLayout.LayoutParams) amountToWin.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));
        amountToWin.setOrientation(LinearLayout.HORIZONTAL);

        TextView lblWinLabel = new TextView(this.getContext());
        lblWinLabel.setText("To win ");
        lblWinLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        lblWinLabel.setGravity(Gravity.LEFT);
        lblWinLabel.setId(getNewViewId());
        lblWinLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.5f));
        ((LinearLayout.LayoutParams) lblWinLabel.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

        labelToWinAmount = new TextView(this.getContext());
        labelToWinAmount.setId(getNewViewId());
        labelToWinAmount.setText(Utils.fromHtml("<font color='#4CAF50'>$0.00</font> (No bet selected)"));
        labelToWinAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        labelToWinAmount.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 7.5f));

        // The watcher is attached only after labelToWinAmount exists, because it writes into that
        // label.
        editTextRiskAmount.addTextChangedListener(new RiskTextWatcher(this));

        amountToWin.addView(lblWinLabel);
        amountToWin.addView(labelToWinAmount);

        LinearLayout selectedBetLayout = new LinearLayout(this.getContext());
        RelativeLayout.LayoutParams selLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        selectedBetLayout.setLayoutParams(selLp);
        selectedBetLayout.setId(getNewViewId());
        ((RelativeLayout.LayoutParams) selectedBetLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, amountToWin.getId());
        ((RelativeLayout.LayoutParams) selectedBetLayout.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(5));
        selectedBetLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView selectedLineLabel = new TextView(this.getContext());
        selectedLineLabel.setText("Line pick ");
        selectedLineLabel.setGravity(Gravity.LEFT);
        selectedLineLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        selectedLineLabel.setId(getNewViewId());
        selectedLineLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.5f));
        ((LinearLayout.LayoutParams) selectedLineLabel.getLayoutParams()).setMargins(Utils.dpToPx(5), Utils.dpToPx(0), Utils.dpToPx(5), Utils.dpToPx(5));

        labelSelectedBet = new TextView(this.getContext());
        labelSelectedBet.setId(getNewViewId());
        labelSelectedBet.setText(Utils.fromHtml("<font color='#0091EA'>No bet selected</font>"));
        labelSelectedBet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        labelSelectedBet.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 7.5f));

        selectedBetLayout.addView(selectedLineLabel);
        selectedBetLayout.addView(labelSelectedBet);

        // Rows are placed by BELOW rules: to-win under stake, selected line under to-win, and both
        // buttons under the selected-line row.
        wagerPanel.addView(amountToRisk);
        wagerPanel.addView(amountToWin);
        wagerPanel.addView(selectedBetLayout);

        placeBetButton = new Button(this.getContext());
        placeBetButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_circle_green_500_24dp, 0, 0, 0);
        placeBetButton.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        placeBetButton.setId(getNewViewId());
        placeBetButton.setText("PLACE BET");
        placeBetButton.setOnClickListener(this);
        // The button stays disabled until RiskTextWatcher sees a stake while a line is selected;
        // onClick checks both again before it acts.
        placeBetButton.setEnabled(false);

        // Apply ripple effect
        int[] attrs = new int[] { R.attr.selectableItemBackground };
        // The theme's selectableItemBackground is resolved so the flat button shows the platform's
        // touch feedback; the TypedArray is recycled once the resource id has been read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        placeBetButton.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        ((RelativeLayout.LayoutParams) placeBetButton.getLayoutParams()).addRule(RelativeLayout.BELOW, selectedBetLayout.getId());
        ((RelativeLayout.LayoutParams) placeBetButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ((RelativeLayout.LayoutParams) placeBetButton.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(0));

        // Built like placeBetButton but always enabled; it sits at the right end of the same row,
        // while place-bet is at the left.
        cancelButton = new Button(this.getContext());
        cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_red_900_24dp, 0, 0, 0);
        cancelButton.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        cancelButton.setId(getNewViewId());
        cancelButton.setText("CANCEL");
        cancelButton.setOnClickListener(this);

        // Apply ripple effect
        int[] attrs2 = new int[] { R.attr.selectableItemBackground };
        TypedArray typedArray2 = getContext().obtainStyledAttributes(attrs2);
        int backgroundResource2 = typedArray2.getResourceId(0, 0);
        cancelButton.setBackgroundResource(backgroundResource2);
        typedArray2.recycle();

        ((RelativeLayout.LayoutParams) cancelButton.getLayoutParams()).addRule(RelativeLayout.BELOW, selectedBetLayout.getId());
        ((RelativeLayout.LayoutParams) cancelButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) cancelButton.getLayoutParams()).setMargins(Utils.dpToPx(10), Utils.dpToPx(0), Utils.dpToPx(10), Utils.dpToPx(0));

        wagerPanel.addView(placeBetButton);
        wagerPanel.addView(cancelButton);
    }

    /**
     * Flips the panel's visibility and the expanded flag together; callers that want a fixed state
     * should use setExpanded instead.
     */
    public void toggleExpanded() {
        if (expanded) {
            hideWagerPanel();
        }
        else {
            showWagerPanel();
        }
        expanded = !expanded;
    }

    /**
     * Returns null once the contest behind the weak reference has been collected.
     */
    public Contest getContest() {
        return contestRef.get();
    }

    public EditText getEditTextRiskAmount() {
        return editTextRiskAmount;
    }

    public PlaceBetFragment getFragment() {
        return fragmentRef.get();
    }

    public TextView getLabelSelectedBet() {
        return labelSelectedBet;
    }

    public TextView getLabelToWinAmount() {
        return labelToWinAmount;
    }

    public ArrayList<RadioButton> getLineButtons() {
        return lineButtons;
    }

    public BettingLine getSelectedLine() {
        return selectedLine;
    }

    public RadioButton getSelectedLineButton() {
        return selectedLineButton;
    }

    public CountDownTimer getStartsInCountdown() {
        return startsInCountdown;
    }

    /**
     * Place-bet and cancel are told apart by id, and since the ids differ, at most one branch
     * runs.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == placeBetButton.getId()) {
            if (getSelectedLine() != null) {
                // The text checked here is the formatted text that RiskTextWatcher wrote into the
                // field.
                if (!editTextRiskAmount.getText().toString().equalsIgnoreCase("")) {
                    InputMethodManager imm = (InputMethodManager) fragmentRef.get().getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the dialog opens so it does not cover the
                    // dialog.
                    imm.hideSoftInputFromWindow(editTextRiskAmount.getWindowToken(), 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragmentRef.get().getActivity());
                    // The confirm message repeats the stake text and the selected-line label.
                    builder.setTitle("Confirm Wager")
                            .setMessage(
                                    "Are you sure you want to risk " + editTextRiskAmount.getText().toString() + " on "
                                            + labelSelectedBet.getText().toString().trim() + "?")
                            .setIcon(R.drawable.ic_add_circle_green_500_24dp).setCancelable(true)
                            .setPositiveButton("Yes, Submit My Wager", new DialogInterface.OnClickListener() {
                                // Runs on confirm. The formatted stake is turned back into dollars
                                // by dropping "$", "," and "." and dividing by 100, so "$1,234.56"
                                // becomes 123456 and then 1234.56. This depends on the field
                                // holding the two-decimal format that RiskTextWatcher writes.
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Create the wager
                                    Wager wager = new Wager(Double.parseDouble(editTextRiskAmount.getText().toString()
                                            .replaceAll("[$,.]", "")) / 100, getSelectedLine(), getContest());
                                    // The task is kept so onViewRemoved can cancel it if the card
                                    // goes away while the task runs.
                                    placeBetTask = new PlaceWagerTask(fragmentRef.get(), wager).execute();
                                    // Clearing the field fires RiskTextWatcher, which resets the
                                    // to-win label to no risk.
                                    editTextRiskAmount.setText("");
                                }
                            })
                            .setNegativeButton("No, Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Do Nothing
                                }
                            }).create().show();
                }
            }
        }
        // Cancel hides the keyboard, clears the stake (which resets the to-win label through
        // RiskTextWatcher) and collapses the panel. The selected line and its checked button stay
        // as they were.
        if (v.getId() == cancelButton.getId()) {
            InputMethodManager imm = (InputMethodManager) fragmentRef.get().getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextRiskAmount.getWindowToken(), 0);
            editTextRiskAmount.setText("");
            setExpanded(false);
        }

    }

    /**
     * Runs whenever a child view is removed from the card. It cancels a running wager task,
     * recycles the image buttons' bitmaps, then removes every remaining child before passing the
     * call on.
     */
    @Override
    public void onViewRemoved(View child) {
        if (placeBetTask != null) {
            placeBetTask.cancel(true);
        }
        for (int i = 0; i < imageButtons.size(); i++) {
            if (imageButtons.get(i) != null) {
                try {
                    ((BitmapDrawable) imageButtons.get(i).getDrawable()).getBitmap().recycle();
                }
                catch (Exception ex) {
                    // If a button's drawable is not a BitmapDrawable, the cast fails; this is
                    // logged and the loop moves on to the next button.
                    Log.e(this.getClass().getName(), Utils.stackTraceToString(ex));
                }
            }
        }
        this.removeAllViews();
        super.onViewRemoved(child);
    }

    /**
     * Setter used by LineClickListener; it does not refresh any label or check a button itself.
     */
    public void setSelectedLine(BettingLine line) {
        this.selectedLine = line;
    }

    public void setSelectedLineButton(RadioButton button) {
        this.selectedLineButton = button;
    }

}
