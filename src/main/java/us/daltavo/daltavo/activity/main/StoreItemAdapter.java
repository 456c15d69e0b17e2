/*
 * Shows a list of StoreItem entries as cards inflated from layout_store_item. onCreateViewHolder
 * and onBindViewHolder delegate to the public createItemViewHolder and bindItem, and each holder
 * finds its child views once. The list is kept by reference, so later changes appear only after
 * the RecyclerView is notified.
 */
package us.daltavo.daltavo.activity.main;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import us.daltavo.daltavo.R;
import us.daltavo.daltavo.util.Utils;

public class StoreItemAdapter extends RecyclerView.Adapter {

    public static class StoreItemViewHolder extends RecyclerView.ViewHolder {

        TextView descriptionText;
        TextView nameText;
        CardView cardView;
        ImageView photoImage;

        /**
         * Each child view is looked up once per holder, and recycled rows reuse these references.
         */
        StoreItemViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView)itemView.findViewById(R.id.cvStoreItem);
            nameText = (TextView)itemView.findViewById(R.id.store_item_name);
            descriptionText = (TextView)itemView.findViewById(R.id.store_item_description);
            photoImage = (ImageView)itemView.findViewById(R.id.store_item_photo);
        }
    }

    List<StoreItem> items;

    public StoreItemAdapter(List<StoreItem> items){
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createItemViewHolder is the only source of holders and ignores
        // the view type, so every holder is a StoreItemViewHolder.
        bindItem((StoreItemViewHolder) viewHolder, i);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void bindItem(StoreItemViewHolder itemViewHolder, int position){
        itemViewHolder.nameText.setText(items.get(position).name);
        // The description is passed through Utils.fromHtml before display, while the name is set
        // as is.
        itemViewHolder.descriptionText.setText(Utils.fromHtml(items.get(position).description));
        itemViewHolder.photoImage.setImageResource(items.get(position).imageResId);
    }

    public StoreItemViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row view itself; viewGroup only
        // supplies the layout parameters.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_store_item, viewGroup, false);
        return new StoreItemViewHolder(v);
    }
}
