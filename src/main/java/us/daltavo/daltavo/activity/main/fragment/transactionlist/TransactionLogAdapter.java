/*
 * Binds a list of Transaction objects to card rows in a RecyclerView, showing purpose, date,
 * resulting balance, description and a signed, colored amount. The adapter keeps the caller's list
 * reference, and getTransactions hands that same list out, so code that adds to it must then
 * notify the adapter, as the transaction loading task does.
 */
package us.daltavo.daltavo.activity.main.fragment.transactionlist;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.model.Transaction;
import us.daltavo.daltavo.util.Utils;

public class TransactionLogAdapter extends RecyclerView.Adapter<TransactionLogAdapter.TransactionViewHolder>
{
    private String username = "";
    private SimpleDateFormat dateFormat;
    private DecimalFormat amountFormat;
    /**
     * Backing list shared with callers through getTransactions; getItemCount follows its size
     * directly.
     */
    private List<Transaction> transactions;
    private Typeface typeface;

    public TransactionLogAdapter(List<Transaction> transactions,String username, Context context)
    {
        super();
        this.transactions = transactions;
        this.username = username;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/dancingscript.ttf");
        amountFormat = new DecimalFormat("#.00");
        // Month/day/two-digit year, then 12-hour time with an AM/PM marker and time zone, in the
        // device's default locale and zone.
        dateFormat = new SimpleDateFormat("M/d/yy 'at' h:mm a z");

    }
    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_transaction_item, parent, false);
        // Replaces the inflated params so each card spans the full width and wraps its height.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder viewHolder, int position)
    {
        // Any failure while binding is logged and leaves the row as far as it got, rather than
        // crashing the list.
        try
        {
            Transaction transaction = transactions.get(position);
            viewHolder.purposeText.setText(transaction.getPurpose());
            viewHolder.dateText.setText(dateFormat.format(transaction.getOccurredAt()));
            viewHolder.balanceText.setText(Utils.formatCurrency(transaction.getNewBalance()));
            viewHolder.detailsText.setText(transaction.getDescription());
            Utils.applyCardTheme(viewHolder.cardView);
            // Positive amounts show green and negative ones red, both through ensurePlusPrefix; an
            // amount of exactly zero skips both branches, so the amount text and color keep
            // whatever the recycled view last displayed.
            if(transaction.getTransactionAmount() > 0) //If credit
            {
                viewHolder.amountText.setTextColor(android.support.v4.content.ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.fb_green));
                viewHolder.amountText.setText(Utils.ensurePlusPrefix(Utils.formatCurrency(transaction.getTransactionAmount())));
            }else if(transaction.getTransactionAmount() < 0) //If debit
            {
                viewHolder.amountText.setTextColor(android.support.v4.content.ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.fb_red));
                viewHolder.amountText.setText(Utils.ensurePlusPrefix(Utils.formatCurrency(transaction.getTransactionAmount())));
            }
        }catch(Exception e){Log.e(this.getClass().getName(), Utils.stackTraceToString(e));}
    }

    @Override
    public void onViewRecycled(TransactionViewHolder viewHolder)
    {
        super.onViewRecycled(viewHolder);
    }

    @Override
    public int getItemCount()
    {
        return transactions.size();
    }

    public List<Transaction> getTransactions()
    {
        return transactions;
    }

    /**
     * Looks up each child view once per inflated row so every later binding reuses the references.
     */
    public class TransactionViewHolder extends RecyclerView.ViewHolder
    {
        private TextView dateText;
        private TextView balanceText;
        private TextView amountText;
        private TextView detailsText;
        private TextView purposeText;
        private CardView cardView;

        public TransactionViewHolder(View itemView)
        {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.lblTransactionOccurredAt);
            balanceText = (TextView) itemView.findViewById(R.id.lblEndingBalance);
            amountText = (TextView) itemView.findViewById(R.id.lblTransactionAmount);
            detailsText = (TextView) itemView.findViewById(R.id.lblTransactionDetails);
            purposeText = (TextView) itemView.findViewById(R.id.lblTransactionPurpose);
            cardView = (CardView) itemView.findViewById(R.id.cvBackground);
        }


    }
}
