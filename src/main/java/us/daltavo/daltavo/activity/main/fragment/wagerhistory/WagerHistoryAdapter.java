/*
 * Adapter for the wager history list. Each row inflates one container layout. Binding a straight
 * wager fills the date labels and adds either a head-to-head or a standard score layout into the
 * row's generic container. When a row is recycled, that added layout is removed again, so a reused
 * row never carries two details blocks. The wager list is held by reference, and getWagers returns
 * that same list.
 */
package us.daltavo.daltavo.activity.main.fragment.wagerhistory;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.model.StraightWager;
import us.daltavo.daltavo.model.WagerResult;
import us.daltavo.daltavo.util.Utils;

/**
 * Binds WagerResult rows. Only wagers whose type is "Straight Wager" (any case) get their labels and a
 * details block filled in. Rows of other types get nothing set here.
 */
public class WagerHistoryAdapter extends RecyclerView.Adapter {
    /**
     * The caller's list is kept without copying, so changes made through getWagers need a notify
     * call to show.
     */
    private List<WagerResult> wagers;
    /**
     * The output has the weekday, month and day, "at", a 12-hour time with AM/PM, and the time
     * zone, in the default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d 'at' h:mm a z");

    public WagerHistoryAdapter(List<WagerResult> wagers) {
        this.wagers = wagers;
    }

    @Override
    public int getItemCount() {
        return this.wagers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createWagerViewHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast assumes every holder came from createWagerViewHolder.
        removeDetailsView((WagerViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindWagerDetails((WagerViewHolder) viewHolder, position);
    }

    /**
     * Both details layouts need relLayWagerDetails as their root id for this lookup to find and
     * remove the block added during binding.
     */
    public void removeDetailsView(WagerViewHolder holder) {
        super.onViewRecycled(holder);

        RelativeLayout genericLayout = (RelativeLayout) holder.itemView.findViewById(R.id.relLayWagerGenericDetails);
        View detailsLayout = genericLayout.findViewById(R.id.relLayWagerDetails);
        genericLayout.removeView(detailsLayout);
    }

    public void bindWagerDetails(WagerViewHolder holder, int position) {
        WagerResult wager = wagers.get(position);

        if (wager.getCategory().equalsIgnoreCase("Straight Wager")) {
            // The cast depends on the type string. A WagerResult labelled "Straight Wager" must be a
            // StraightWager, or this throws outside the try below.
            StraightWager straightWager = (StraightWager) wager;
            holder.categoryLabel.setText("Straight Wager");

            try {
                // Any exception from here on is logged by the catch below and ends binding early.
                // Labels and details after the failing line are then left unset.
                holder.placedAtLabel.setText("Placed at: " + dateFormat.format(straightWager.getPlacedAt()));

                holder.startedAtLabel.setText("Started at: " + dateFormat.format(straightWager.getContestResults().getStartedAt()));

                holder.processedAtLabel.setText("Processed at: " + dateFormat.format(straightWager.getProcessedAt()));

                //get generic container
                RelativeLayout genericLayout = (RelativeLayout) holder.itemView.findViewById(R.id.relLayWagerGenericDetails);

                //create view parameters
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The details block is placed under the processed-at label inside the generic
                // container.
                layoutParams.addRule(RelativeLayout.BELOW, holder.processedAtLabel.getId());

                RelativeLayout detailsLayout;

                //check for fight
                if (straightWager.getContestResults().isHeadToHead()) {
                    //inflate fight results layout
                    detailsLayout = (RelativeLayout) LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.layout_fight_wager_result_history_item, genericLayout, false);
                    detailsLayout.setLayoutParams(layoutParams);
                    genericLayout.addView(detailsLayout);

                    TextView lblFightDeterminedBy = (TextView) detailsLayout.findViewById(R.id.lblFightDeterminedBy);
                    lblFightDeterminedBy.setText(straightWager.getContestResults().getDeterminedBy());

                    TextView txtHomeTeamScore = (TextView) detailsLayout.findViewById(R.id.lbHomeTeamScore);
                    TextView txtVisitTeamScore = (TextView) detailsLayout.findViewById(R.id.lblVisitingTeamScore);

                    // A winner id of -1 marks a draw, shown on both sides.
                    if (straightWager.getContestResults().getWinnerId() == -1) {
                        txtHomeTeamScore.setText("Draw");
                        txtVisitTeamScore.setText("Draw");
                    } else {
                        // Only "HOME" and "VISITING" are handled; any other value leaves both
                        // labels as inflated.
                        switch (straightWager.getContestResults().getWinner().getHomeDraw()) {
                            case "HOME":
                                txtHomeTeamScore.setText("Win");
                                txtVisitTeamScore.setText("Lose");
                                break;
                            case "VISITING":
                                txtVisitTeamScore.setText("Win");
                                txtHomeTeamScore.setText("Lose");
                                break;
                        }
                    }
                } else {
                    //inflate regular layout
                    detailsLayout = (RelativeLayout) LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.layout_standard_wager_result_history_item, genericLayout, false);
                    detailsLayout.setLayoutParams(layoutParams);
                    genericLayout.addView(detailsLayout);

                    TextView txtHomeScore = (TextView) detailsLayout.findViewById(R.id.lbHomeTeamScore);
                    txtHomeScore.setText(Integer.toString(straightWager.getContestResults().getHome().getScore()));

                    TextView txtVisitingScore = (TextView) detailsLayout.findViewById(R.id.lblVisitingTeamScore);
                    txtVisitingScore.setText(Integer.toString(straightWager.getContestResults().getVisiting().getScore()));
                }

                // Both details layouts must define these ids, because these lookups run on either
                // layout.
                TextView lblHomeTeamName = (TextView) detailsLayout.findViewById(R.id.lblHomeTeamName);
                TextView lblVisitingTeamName = (TextView) detailsLayout.findViewById(R.id.lblVisitingTeamName);
                TextView lblChosenLine = (TextView) detailsLayout.findViewById(R.id.lblChosenLine);
                lblChosenLine.setText(straightWager.getLine().getDescription());

                ImageView imgNotificationIcon = (ImageView) detailsLayout.findViewById(R.id.imgNotificationIcon);
                TextView lblNetGain = (TextView) detailsLayout.findViewById(R.id.lblNetGain);

                lblHomeTeamName.setText(straightWager.getContestResults().getHome().getName());
                lblVisitingTeamName.setText(straightWager.getContestResults().getVisiting().getName());

                // The result is compared ignoring case. A win shows "+payout", a loss shows
                // "-risking" and a push shows "+payout". Any other result leaves the net-gain
                // label and icon unset.
                if (straightWager.getResult().equalsIgnoreCase("win")) {
                    // fromHtml turns the font tag into colored text, green here, red for a loss
                    // and blue for a push.
                    lblNetGain.setText(Utils.fromHtml("Result: <font color='#4CAF50'>" + straightWager.getResult() + " +" + Utils.formatCurrency(straightWager.getPayout()) + "</font>"));
                    imgNotificationIcon.setImageResource(R.drawable.ic_thumb_up_light_green_800_48dp);
                } else if (straightWager.getResult().equalsIgnoreCase("loss")) {
                    lblNetGain.setText(Utils.fromHtml("Result: <font color='red'>" + straightWager.getResult() + " -" + Utils.formatCurrency(straightWager.getRisking()) + "</font>"));
                    imgNotificationIcon.setImageResource(R.drawable.ic_thumb_down_red_900_48dp);
                } else if (straightWager.getResult().equalsIgnoreCase("push")) {
                    lblNetGain.setText(Utils.fromHtml("Result: <font color='#0091EA'>" + straightWager.getResult() + " +" + Utils.formatCurrency(straightWager.getPayout()) + "</font>"));
                    imgNotificationIcon.setImageResource(R.drawable.ic_thumbs_up_down_light_blue_a700_48dp);
                }
            } catch (Exception e) {
                // Failures are logged as a full stack trace instead of being thrown to the
                // RecyclerView.
                Log.e(getClass().getName(), Utils.stackTraceToString(e));
            }
        }
    }

    /**
     * viewType is ignored; every row uses the same container layout, stretched to full width and
     * wrapped in height.
     */
    public WagerViewHolder createWagerViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_bet_history_wager_container, viewGroup, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return new WagerViewHolder(view);
    }

    public List<WagerResult> getWagers() {
        return wagers;
    }

    /**
     * The four common labels are looked up once per inflated row and reused on each bind.
     */
    public class WagerViewHolder extends RecyclerView.ViewHolder {
        private TextView categoryLabel;
        private TextView placedAtLabel;
        private TextView startedAtLabel;
        private TextView processedAtLabel;

        public WagerViewHolder(View view) {
            super(view);

            this.categoryLabel = (TextView) view.findViewById(R.id.lblWagerCategory);
            this.placedAtLabel = (TextView) view.findViewById(R.id.lblWagerPlacedAt);
            this.startedAtLabel = (TextView) view.findViewById(R.id.lblContestStartedAt);
            this.processedAtLabel = (TextView) view.findViewById(R.id.lblWagerProcessedAt);
        }
    }
}
