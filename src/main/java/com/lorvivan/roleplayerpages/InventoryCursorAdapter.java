/*
 * Shows inventory rows from a Cursor as cards, with one ItemViewHolder per row. The constructor
 * picks the card layout from the kept ids and records it in defaultValues under view type 0, the
 * map it hands to the RecyclerEngine. bindDefaultSelected fills a holder from the cursor's current
 * row. Click, long-click and bind events go first to RecyclerEngine and then, while the adapter is
 * enabled, to the InventoryItemListener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class InventoryCursorAdapter extends RecyclerEngine {

    /**
     * Optional; events are forwarded only when it is set.
     */
    private InventoryItemListener itemListener;

    private String idColumn = "_id";

    private ContentValues defaultValues = new ContentValues();

    public static class ItemViewHolder extends RecyclerEngine.RecyclerHolder {

        TextView nameView;
        TextView descriptionView;
        TextView typeView;
        TextView extraView;
        TextView weightView;
        View container;

        ImageView imageView;

        /**
         * Only view type 0 looks up the text and image views; holders of other types keep them
         * null and must not reach bindDefaultSelected.
         */
        public ItemViewHolder(View itemView, InventoryItemListener listener, int viewType) {
            super(itemView, listener, viewType, false, false);

            if (viewType==0) {
                nameView = (TextView) itemView.findViewById(R.id.txt1);
                descriptionView = (TextView) itemView.findViewById(R.id.txt2);
                typeView = (TextView) itemView.findViewById(R.id.txt3);
                extraView = (TextView) itemView.findViewById(R.id.txt4);
                weightView = (TextView) itemView.findViewById(R.id.txt5);
                container = itemView.findViewById(R.id.rel_1);

                imageView = (ImageView) itemView.findViewById(R.id.img1);
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = inflateLayout(viewGroup, viewType);

        // cria um novo ViewHolder
        return new ItemViewHolder(itemView, this, viewType);
    }

    public void setItemListener(InventoryItemListener listener) {
        itemListener = listener;
    }

    @Override
    public void onItemBound(int position, View itemView, RecyclerHolder holder) {
        super.onItemBound(position, itemView, holder);

        if (isEnabled() && itemListener != null) {
            itemListener.onItemBound(position, itemView, holder);
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, RecyclerHolder holder) {
        // When the listener is called, its result replaces the one from RecyclerEngine.
        boolean ret = super.onItemLongClick(itemView, holder);

        if (isEnabled() && itemListener != null) {
            ret = itemListener.onItemLongClick(itemView, holder);
        }

        return ret;
    }

    @Override
    public void onItemClick(View itemView, RecyclerHolder holder) {
        super.onItemClick(itemView, holder);

        if (isEnabled() && itemListener != null) {
            itemListener.onItemClick(itemView, holder);
        }
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder itemHolder, int viewType) {
        ItemViewHolder holder = (ItemViewHolder) itemHolder;

        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("nome")));

        String description = cursor.getString(cursor.getColumnIndex("descrizione"));

        // A blank description hides the view, and a recycled holder is hidden again, so a previous
        // row's text never lingers.
        if (Utils.hasNonBlankText(description)) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(description);

            getDecorator().decorate(holder.descriptionView);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // typeValue drives both the type label and the icon chosen at the end.
        int typeValue =  cursor.getInt(cursor.getColumnIndex("tipo"));

        String typeText = InventoryActivity.getItemTypeName(getContext(), typeValue, false);

        holder.typeView.setText(typeText);

        String extra = "";

        holder.extraView.setText(extra);

        double weight = cursor.getDouble(cursor.getColumnIndex("peso"));

        // A weight of zero leaves the field empty; any other weight is formatted with type 1 when
        // id 2 is kept and type 2 otherwise.
        if (weight == 0) {
            holder.weightView.setText("");
        } else {
            int weightType = (isKept(2)) ? 1 : 2;

            holder.weightView.setText(InventoryActivity.formatWeight(weightType, context, weight, true));
        }

        int attr = InventoryActivity.getItemTypeIconAttr(typeValue);

        // The icon is a theme attribute resolved to a drawable id, with 0 as the fallback.
        holder.imageView.setImageResource(Utils.getAttrResourceId(getContext(), attr, 0));
    }

    public InventoryCursorAdapter(Context context, Cursor c, int... keptTypes) {
        super();

        setKeptIds(keptTypes);

        init(context, true, false, c, defaultValues, idColumn);

        setHasStableIds(true);

        // Kept id 1 selects one card layout with no header; otherwise the header is enabled and
        // the other card layout is used for view type 0.
        if (isKept(1)) {
            defaultValues.put("0", R.layout.recycler_std_item_card_squart);
        } else {
            enableHeader(true);
            defaultValues.put("0", R.layout.recycler_std_item_card_notop_squartbl_mquartr);
        }
    }
}
