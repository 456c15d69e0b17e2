/*
 * Builds a card for one notification by inflating one of three layouts and filling in the views it
 * finds. A processed straight wager gets either the head-to-head layout, which shows Win, Lose or
 * Draw, or the standard layout, which shows numeric scores. Both then share the title, team names,
 * line, result and icon views. Any other notification type gets the basic layout with its title,
 * creation time and message. onViewRemoved lets go of the icon drawable before normal removal.
 */
package us.daltavo.daltavo.activity.main.fragment.polls.card;

import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.activity.main.fragment.home.MainFragment;
import us.daltavo.daltavo.model.Notification;
import us.daltavo.daltavo.model.StraightWager;
import us.daltavo.daltavo.util.Utils;

public class WagerNotificationView extends CardView {

    private WeakReference<MainFragment> fragmentRef;
    private WeakReference<Notification> notificationRef;

    private TextView titleView;
    private TextView createdAtView;
    private TextView messageView;
    private TextView homeTeamNameView;
    private TextView visitingTeamNameView;
    private TextView homeTeamScoreView;
    private TextView visitingTeamScoreView;
    private TextView fightDeterminedByView;
    private TextView netGainView;
    private TextView chosenLineView;
    private int viewIdCounter = 1;
    private ImageView iconView;

    //region Constructor
    public WagerNotificationView(MainFragment fragment, Notification n) {
        super(fragment.getContext(), null, 0);

        fragmentRef = new WeakReference<>(fragment);
        // Held weakly like the fragment, so populate must run while the notification is still
        // reachable.
        notificationRef = new WeakReference<>(n);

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
        viewIdCounter++;

        return viewIdCounter;
    }
    //endregion

    //region Methods
    public void populate() {
        // The card starts hidden. Nothing in this class makes it visible again.
        setVisibility(View.INVISIBLE);

        Utils.resizeAllFonts(this);

        // If the fragment has been collected, nothing is inflated and the card stays empty.
        if (fragmentRef.get() != null) {
            if (notificationRef.get().getType().equalsIgnoreCase("Processed Wager")) {
                // A processed wager of any other category adds no layout at all.
                if (notificationRef.get().getWagerResults().getCategory().equalsIgnoreCase("Straight Wager")) {
                    // This cast depends on the category check above it.
                    StraightWager wager = (StraightWager)notificationRef.get().getWagerResults();

                    if (wager.getContestResults().isHeadToHead()) {
                        addView(fragmentRef.get().getActivity().getLayoutInflater().inflate(R.layout.layout_fight_wager_result_notification_item, null));

                        fightDeterminedByView = (TextView)findViewById(R.id.lblFightDeterminedBy);
                        fightDeterminedByView.setText(((StraightWager)notificationRef.get().getWagerResults()).getContestResults().getDeterminedBy());

                        homeTeamScoreView = (TextView)findViewById(R.id.lbHomeTeamScore);
                        visitingTeamScoreView = (TextView)findViewById(R.id.lblVisitingTeamScore);

                        // A winner id of -1 means a draw, and both sides show "Draw".
                        if (wager.getContestResults().getWinnerId() == -1) {
                            homeTeamScoreView.setText("Draw");
                            visitingTeamScoreView.setText("Draw");
                        } else {

                            // Chooses by the winner's side string. Any value other than HOME or
                            // VISITING leaves both score views with their layout text.
                            switch (wager.getContestResults().getWinner().getHomeDraw()) {
                                case "HOME":
                                    homeTeamScoreView.setText("Win");
                                    visitingTeamScoreView.setText("Lose");
                                    break;
                                case "VISITING":
                                    visitingTeamScoreView.setText("Win");
                                    homeTeamScoreView.setText("Lose");
                                    break;
                            }
                        }

                    } else {
                        // Add result layout.
                        addView(fragmentRef.get().getActivity().getLayoutInflater().inflate(R.layout.layout_standard_wager_result_notification_item, null));

                        // saving the score.
                        homeTeamScoreView = (TextView)findViewById(R.id.lbHomeTeamScore);
                        // The standard layout shows each side's numeric score in place of Win or
                        // Lose.
                        homeTeamScoreView.setText(Integer.toString(wager.getContestResults().getHome().getScore()));

                        visitingTeamScoreView = (TextView)findViewById(R.id.lblVisitingTeamScore);
                        visitingTeamScoreView.setText(Integer.toString(wager.getContestResults().getVisiting().getScore()));
                    }

                    // Adding the title of the result
                    titleView = (TextView)findViewById(R.id.lblNotificationTitle);
                    // These ids are looked up after either branch, so both result layouts must
                    // contain them.
                    titleView.setText(notificationRef.get().getTitle());

                    homeTeamNameView = (TextView)findViewById(R.id.lblHomeTeamName);
                    homeTeamNameView.setText(wager.getContestResults().getHome().getName());

                    visitingTeamNameView = (TextView)findViewById(R.id.lblVisitingTeamName);
                    visitingTeamNameView.setText(wager.getContestResults().getVisiting().getName());

                    chosenLineView = (TextView)findViewById(R.id.lblChosenLine);
                    chosenLineView.setText(wager.getLine().getDescription());

                    iconView = (ImageView)findViewById(R.id.imgNotificationIcon);

                    netGainView = (TextView)findViewById(R.id.lblNetGain);

                    // The result is matched case-insensitively. A win shows +payout, a loss shows
                    // -risking and a push shows +payout, each with its own colour and icon. Any
                    // other result leaves the net gain text and the icon as inflated.
                    if (wager.getResult().equalsIgnoreCase("win")) {
                        netGainView.setText(Utils.fromHtml("Result: <font color='#4CAF50'>" + wager.getResult() + " +" + Utils.formatCurrency(wager.getPayout()) + "</font>"));
                        iconView.setImageResource(R.drawable.ic_thumb_up_light_green_800_48dp);
                    } else if (wager.getResult().equalsIgnoreCase("loss")) {
                        netGainView.setText(Utils.fromHtml("Result: <font color='red'>" + wager.getResult() + " -" + Utils.formatCurrency(wager.getRisking()) + "</font>"));
                        iconView.setImageResource(R.drawable.ic_thumb_down_red_900_48dp);
                    } else if (wager.getResult().equalsIgnoreCase("push")) {
                        netGainView.setText(Utils.fromHtml("Result: <font color='#0091EA'>" + wager.getResult() + " +" + Utils.formatCurrency(wager.getPayout()) + "</font>"));
                        iconView.setImageResource(R.drawable.ic_thumbs_up_down_light_blue_a700_48dp);
                    }
                }
            } else {
                // No locale is passed, so the device's default locale and time zone shape the
                // created-at text.
                SimpleDateFormat serverDateFormat = new SimpleDateFormat("EEE, MMM d 'at' h:mm a z");
                addView(fragmentRef.get().getActivity().getLayoutInflater().inflate(R.layout.layout_basic_notification_item, null));

                titleView = (TextView)findViewById(R.id.lblNotificationTitle);
                titleView.setText(notificationRef.get().getTitle());

                createdAtView = (TextView)findViewById(R.id.lblNotificationCreatedAt);
                createdAtView.setText(serverDateFormat.format(notificationRef.get().getCreatedAt()));

                messageView = (TextView)findViewById(R.id.lblNotificationMessage);
                messageView.setText(notificationRef.get().getMessage());
            }
        }
    }
    //endregion

    //region Overrides
    @Override
    public void onViewRemoved(View child) {
        // Lets go of the icon whenever any child is removed. Its bitmap comes from the resource
        // cache and is shared with every card showing the same icon, so it is not recycled.
        if (iconView != null) {
            try {
                iconView.setImageDrawable(null);
            } catch (Exception error) {
                Log.e(getClass().getName(), Utils.stackTraceToString(error));
            }
        }

        // The parent's own removal handling runs after the icon has been released.
        super.onViewRemoved(child);
    }
    //endregion
}
