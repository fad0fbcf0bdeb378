/*
 * Binds item rows from a database cursor into cards that use one layout type, keyed "0".
 * onCreateViewHolder inflates and animates each card, and bindDefaultSelected reads the name,
 * type, quantity and weight columns from the cursor's current row. Bind, click and long-click
 * events go first to the parent. They then go to the InventoryItemListener, but only while the
 * adapter is enabled and a listener is set. The constructor registers the layout map and kept ids
 * before calling init.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** Card adapter for item lists showing name, type, quantity, weight and type icon. */
class ItemCardAdapter extends RecyclerEngine {
    /**
     * Static and shared by every instance: animationDuration is passed to animateIn, and maxLines
     * caps the extra text view.
     */
    public static int animationDuration = 50;
    public static int maxLines = 2;
    private String idColumn;
    private InventoryItemListener listener;
    /**
     * Maps view type keys, stored as strings, to layout resource ids; it is handed to init.
     */
    private ContentValues layoutMap;

    /** Holds the views of one item card. */
    public static class ItemCardHolder extends RecyclerHolder {
        View rootLayout;
        TextView nameView;
        TextView extraView;
        TextView subtitleView;
        TextView quantityView;
        TextView weightView;
        ImageView iconView;

        public ItemCardHolder(View root, InventoryItemListener listener, int layoutId) {
            super(root, listener, layoutId, false, false);
            // Views are looked up only for view type 0, the single layout put in layoutMap.
            // bindDefaultSelected uses these fields without null checks.
            if (layoutId == 0) {
                this.rootLayout = root.findViewById(R.id.rel_1);
                this.nameView = (TextView) root.findViewById(R.id.txt1);
                this.extraView = (TextView) root.findViewById(R.id.txt2);
                this.subtitleView = (TextView) root.findViewById(R.id.txt3);
                this.quantityView = (TextView) root.findViewById(R.id.txt4);
                this.weightView = (TextView) root.findViewById(R.id.txt5);
                this.extraView.setMaxLines(ItemCardAdapter.maxLines);
                this.iconView = (ImageView) root.findViewById(R.id.img1);
                // 0 is View.VISIBLE, so the icon is shown on every card of this type.
                this.iconView.setVisibility(0);
            }
        }
    }

    /** Inflates the card layout and animates its entry. */
    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType picks the layout from layoutMap, and the holder looks up its views only when
        // viewType is 0.
        View item = inflateLayout(parent, viewType);
        RecyclerHolder holder = new ItemCardHolder(item, this, viewType);
        animateIn(animationDuration, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
        return holder;
    }

    /** Binds the item name, type, quantity, weight and type icon. */
    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position) {
        ItemCardHolder itemHolder = (ItemCardHolder) holder;
        // Reads the cursor at its current position, so the parent must have moved it to the row
        // for this position.
        itemHolder.nameView.setText(this.cursor.getString(this.cursor.getColumnIndex("nome")));
        // 8 is View.GONE, so the extra line is hidden on every bound card.
        itemHolder.extraView.setVisibility(8);
        int typeId = this.cursor.getInt(this.cursor.getColumnIndex("tipo"));
        String typeName = InventoryActivity.getItemTypeName(this.context, typeId, false);
        if (typeId == 4) {
            replaceChildIdsOf(holder, 1);
        }
        itemHolder.subtitleView.setText(typeName);
        int qty = 1;
        // If the cursor lacks the quantity column, getColumnIndexOrThrow throws and the empty
        // catch leaves qty at 1.
        try {
            qty = this.cursor.getInt(this.cursor.getColumnIndexOrThrow("quantita"));
        } catch (Exception e) {
        }
        // Quantities of 1 or less show no number; a quantity of 3 shows "3".
        if (qty > 1) {
            itemHolder.quantityView.setText("" + qty);
        } else {
            itemHolder.quantityView.setText("");
        }
        // The total is the per-unit weight times the quantity, so 3 items of 1.5 give 4.5; a zero
        // total shows blank text.
        double totalWeight = qty * this.cursor.getDouble(this.cursor.getColumnIndex("peso"));
        if (totalWeight == 0.0d) {
            itemHolder.weightView.setText("");
        } else {
            // formatWeight receives 1 when isKept(1) is true and 2 otherwise.
            itemHolder.weightView.setText(InventoryActivity.formatWeight(isKept(1) ? 1 : 2, this.context, totalWeight, true));
        }
        // The icon drawable is resolved from the theme attribute for this item type, with 0 passed
        // as the last argument.
        itemHolder.iconView.setImageResource(Utils.getAttrResourceId(getContext(), InventoryActivity.getItemTypeIconAttr(typeId), 0));
    }

    public void setListener(InventoryItemListener inventoryItemListener) {
        this.listener = inventoryItemListener;
    }

    @Override
    public void onItemBound(int itemIndex, View itemView, RecyclerHolder recyclerHolder) {
        super.onItemBound(itemIndex, itemView, recyclerHolder);
        // The parent's handling always runs first; the outside listener is reached only while
        // enabled and non-null.
        if (isEnabled() && this.listener != null) {
            this.listener.onItemBound(itemIndex, itemView, recyclerHolder);
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerHolder recyclerHolder) {
        boolean handled = super.onItemLongClick(view, recyclerHolder);
        // When the listener runs, its answer replaces the parent's result; otherwise the parent's
        // result is returned.
        return (isEnabled() && this.listener != null) ? this.listener.onItemLongClick(view, recyclerHolder) : handled;
    }

    @Override
    public void onItemClick(View view, RecyclerHolder recyclerHolder) {
        super.onItemClick(view, recyclerHolder);
        if (isEnabled() && this.listener != null) {
            this.listener.onItemClick(view, recyclerHolder);
        }
    }

    public ItemCardAdapter(Context context, Cursor cursor, int... viscols) {
        // "_id" is passed to init as the cursor's id column.
        this.idColumn = "_id";
        this.layoutMap = new ContentValues();
        this.layoutMap.put("0", Integer.valueOf(R.layout.recycler_std_item_card_squarttb_mquartlr));
        // Kept ids are set before init, and bindDefaultSelected reads them through isKept(1).
        setKeptIds(viscols);
        init(context, false, false, cursor, this.layoutMap, this.idColumn);
        setCardAnimated(true);
    }
}
