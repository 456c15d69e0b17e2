/*
 * Binds a list of leaderboard entries to recycler rows, each showing a rank, a username, a detail
 * label and a formatted detail value. The list passed to the constructor is held by reference and
 * returned by getEntries, so code that appends to it and then calls notifyDataSetChanged changes
 * what the recycler shows. onCreateViewHolder inflates the row layout and caches its four text
 * views in ViewHolder, and onBindViewHolder then restyles and fills them for each position. The
 * rank-one row gets the script typeface loaded once in the constructor, and the signed-in user's
 * row gets a highlight color.
 */
package us.daltavo.daltavo.activity.main.fragment.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.model.LeaderboardEntry;
import us.daltavo.daltavo.util.Strings;
import us.daltavo.daltavo.util.Utils;

/**
 * Adapter used to display leaderboard entries in a recycler
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder> {
    /**
     * Backing list, kept by reference rather than copied; its size is the item count and rows are
     * read from it by adapter position.
     */
    private List<LeaderboardEntry> entries;

    /**
     * The "#.00" pattern always keeps two fraction digits and drops a zero integer part, so 0.5
     * formats as ".50".
     */
    private DecimalFormat decimalFormat;
    private Typeface typeface;

    /**
     * Compared case-insensitively with each entry's username to pick the highlight style; the
     * constructor replaces this empty default.
     */
    private String currentUsername = "";

    public LeaderboardAdapter(List<LeaderboardEntry> entries, String currentUsername, Context context) {
        this.entries = entries;
        this.currentUsername = currentUsername;
        // The asset font is loaded once here instead of on every bind, and is shared by every
        // leader row.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/dancingscript.ttf");
        this.decimalFormat = new DecimalFormat("#.00");
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            LeaderboardEntry entry = entries.get(position);

            // Every branch sets the text, typeface, size and all three colors because holders are
            // recycled, and a style left from an earlier row, such as the leader's script font,
            // would otherwise carry over. Rank is checked first, so a signed-in user ranked first
            // gets the leader style, not the highlight.
            if (entry.getRank() == 1) {
                // Mark leader with money bag emoji
                holder.usernameView.setText(Strings.codePointToString(0x1F4B0) + " " + entry.getUsername());
                holder.usernameView.setTypeface(this.typeface);
                holder.usernameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                holder.usernameView.setTextColor(Color.parseColor("#E1B900"));
                holder.rankView.setTextColor(Color.BLACK);
                holder.detailView.setTextColor(Color.BLACK);
            } else if (this.currentUsername.equalsIgnoreCase(entry.getUsername())) {
                // Highlight current user on board
                holder.usernameView.setText(entry.getUsername());
                holder.usernameView.setTypeface(Typeface.DEFAULT);
                holder.usernameView.setTextColor(Color.parseColor("#0091EA"));
                holder.rankView.setTextColor(Color.parseColor("#0091EA"));
                holder.detailView.setTextColor(Color.parseColor("#0091EA"));
                holder.usernameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            } else { // Display normally
                holder.usernameView.setText(entry.getUsername());
                holder.usernameView.setTypeface(Typeface.DEFAULT);
                holder.usernameView.setTextColor(Color.BLACK);
                holder.rankView.setTextColor(Color.BLACK);
                holder.detailView.setTextColor(Color.BLACK);
                holder.usernameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            }

            // The raw detail string is used as-is for any type not matched below.
            String detailText = entry.getDetail();

            // Format details text
            if (entry.getType().equalsIgnoreCase("Networth")) {
                // Networth, Profit and Highest Single Payout are all parsed as a double and
                // formatted through Utils.formatCurrency.
                detailText = Utils.formatCurrency(Double.parseDouble(entry.getDetail()));
            } else if (entry.getType().equalsIgnoreCase("Profit")) {
                detailText = Utils.formatCurrency(Double.parseDouble(entry.getDetail()));
            } else if (entry.getType().equalsIgnoreCase("Highest Single Payout")) {
                detailText = Utils.formatCurrency(Double.parseDouble(entry.getDetail()));
            } else if (entry.getType().equalsIgnoreCase("Win Rate")) {
                // Win rate arrives as a fraction, so "0.625" becomes 62.5 and is shown as
                // "62.50%".
                detailText = decimalFormat.format(Double.parseDouble(entry.getDetail()) * 100) + "%";
            }

            // Appending "" makes the rank a string, because setText with a plain int would be
            // treated as a resource id.
            holder.rankView.setText(entry.getRank() + "");
            holder.detailLabelView.setText(entry.getType());
            holder.detailView.setText(detailText);
        } catch (Exception e) {
            // A failure such as a non-numeric detail for a currency type is logged, and the row
            // keeps whatever text and styles were set before the exception.
            Log.e(this.getClass().getName(), Utils.stackTraceToString(e));
        }
    }

    @Override public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false resolves layout params without adding the
        // view; the next line then sets full-width, wrap-height params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leaderboard_item, parent, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    /**
     * Get list of leaderboard entries
     * @return List of leaderboard entries
     */
    public List<LeaderboardEntry> getEntries() {
        return entries;
    }

    /**
     * Caches the row's text views, looked up once by id; the outer adapter reads the private
     * fields directly because this is an inner class.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameView;
        private TextView rankView;
        private TextView detailView;
        private TextView detailLabelView;

        public ViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView)itemView.findViewById(R.id.lblUsername);
            rankView = (TextView)itemView.findViewById(R.id.lblRank);
            detailView = (TextView)itemView.findViewById(R.id.lblDetail);
            detailLabelView = (TextView)itemView.findViewById(R.id.lblDetailLabel);
        }
    }
}
