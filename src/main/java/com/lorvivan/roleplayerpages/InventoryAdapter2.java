/*
 * Binds inventory rows from a Cursor into RecyclerEngine holders, with one layout per view type: 0
 * item rows, 1 square group cards, 2 flat groups, 3 and 7 divider spaces. InventoryViewHolder
 * looks up only the views that its type's layout has. Each bind method reads columns by name from
 * the shared cursor and fills the matching holder. Click, long-click and bind events go to the
 * engine first and then, when the adapter is enabled, to an optional InventoryItemListener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

class InventoryAdapter2 extends RecyclerEngine {
    /**
     * Passed to animateIn when a type 1 holder is created; it is mutable and shared by all
     * instances.
     */
    public static int DEFAULT_LIMIT = 50;
    private String idColumn;
    private InventoryItemListener listener;

    public static class InventoryViewHolder extends RecyclerHolder {
        ImageView iconView;
        TextView quantityText;
        TextView subtitleText;
        TextView titleText;
        View relativeLayout;
        TextView extraText;
        TextView weightText;
        CardView cardView;

        /**
         * Any other viewType leaves every view field null, so each bind method must receive only
         * holders of its own type.
         */
        public InventoryViewHolder(View view, InventoryItemListener itemListener, int viewType) {
            super(view, itemListener, viewType, false, false);
            switch (viewType) {
                case 0:
                    this.titleText = (TextView) view.findViewById(R.id.txt1);
                    TextView descriptionView = (TextView) view.findViewById(R.id.txt2);
                    this.subtitleText = descriptionView;
                    descriptionView.setMaxLines(4);
                    this.extraText = (TextView) view.findViewById(R.id.txt3);
                    this.quantityText = (TextView) view.findViewById(R.id.txt4);
                    this.weightText = (TextView) view.findViewById(R.id.txt5);
                    this.relativeLayout = view.findViewById(R.id.rel_1);
                    ImageView iconImage = (ImageView) view.findViewById(R.id.img1);
                    this.iconView = iconImage;
                    iconImage.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    this.titleText = (TextView) view.findViewById(R.id.txt1);
                    this.quantityText = (TextView) view.findViewById(R.id.txt2);
                    this.iconView = (ImageView) view.findViewById(R.id.imgContent);
                    this.cardView = (CardView) view.findViewById(R.id.card);
                    break;
                case 2:
                    this.titleText = (TextView) view.findViewById(R.id.text1);
                    this.subtitleText = (TextView) view.findViewById(R.id.text2);
                    this.iconView = (ImageView) view.findViewById(R.id.img1);
                    this.iconView.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the rotator's space in the row while the
                    // filler layout is shown.
                    view.findViewById(R.id.recycler_rotator).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.layRiempitivo).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Keys are the view types as strings and values are the layout ids passed to init.
     */
    private ContentValues layoutMap = new ContentValues();

    @Override
    public void bindDefaultSelected(RecyclerHolder layoutHolder, int index) {
        int weightType;
        InventoryViewHolder holder = (InventoryViewHolder) layoutHolder;
        TextView titleView = holder.titleText;
        Cursor cursor = this.cursor;
        titleView.setText(cursor.getString(cursor.getColumnIndex("nome")));
        // Every read uses the same this.cursor; the extra local names all point to it.
        Cursor descriptionCursor = this.cursor;
        String desc = descriptionCursor.getString(descriptionCursor.getColumnIndex("descrizione"));
        // A blank description hides the subtitle instead of leaving an empty line.
        if (AppUtils.hasNonBlankText(desc)) {
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setText(desc);
            getDecorator().decorate(holder.subtitleText);
        } else {
            holder.subtitleText.setVisibility(View.GONE);
        }
        holder.extraText.setText("");
        Cursor quantityCursor = this.cursor;
        int quantity = quantityCursor.getInt(quantityCursor.getColumnIndex("quantita"));
        // A quantity of 0 or 1 shows no count; 3 shows "x3".
        if (quantity > 1) {
            holder.quantityText.setText("x" + quantity);
        } else {
            holder.quantityText.setText("");
        }
        Cursor weightCursor = this.cursor;
        // Unit weight times quantity: 0.5 with quantity 4 gives 2.0 for formatWeight, and a zero
        // total leaves the text empty.
        double totalWeight = weightCursor.getDouble(weightCursor.getColumnIndex("peso")) * ((double) quantity);
        if (totalWeight == 0.0d) {
            holder.weightText.setText("");
        } else {
            // isKept is called with a fixed 1, so the weight type (1 or 2) is the same for every
            // row.
            if (isKept(1)) {
                weightType = 1;
            } else {
                weightType = 2;
            }
            holder.weightText.setText(InventoryActivity.formatWeight(weightType, this.context, totalWeight, true));
        }
        Cursor typeCursor = this.cursor;
        holder.iconView.setImageResource(AppUtils.getAttrResourceId(getContext(), InventoryActivity.getItemTypeIconAttr(typeCursor.getInt(typeCursor.getColumnIndex("tipo"))), 0));
        // getIntByName returning 0 clears the strikethrough on title and subtitle; any other value
        // sets it. Both branches set the state explicitly.
        if (getIntByName("visibilm_utilizz", layoutHolder, false) == 0) {
            AppUtils.setStrikethrough(holder.titleText, false);
            AppUtils.setStrikethrough(holder.subtitleText, false);
            return;
        }
        AppUtils.setStrikethrough(holder.titleText, true);
        AppUtils.setStrikethrough(holder.subtitleText, true);
    }

    public void setListener(InventoryItemListener itemListener) {
        this.listener = itemListener;
    }

    @Override
    public void onItemBound(int position, View view, RecyclerHolder convertView) {
        super.onItemBound(position, view, convertView);
        if (isEnabled() && this.listener != null) {
            this.listener.onItemBound(position, view, convertView);
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerHolder orig) {
        // The engine's result is returned unless the adapter is enabled and has a listener, in
        // which case the listener's answer replaces it.
        boolean skipDefault = super.onItemLongClick(view, orig);
        if (!isEnabled() || this.listener == null) {
            return skipDefault;
        }
        return this.listener.onItemLongClick(view, orig);
    }

    @Override
    public void onItemClick(View view, RecyclerHolder orig) {
        super.onItemClick(view, orig);
        if (isEnabled() && this.listener != null) {
            this.listener.onItemClick(view, orig);
        }
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int listItemLayout) {
        RecyclerHolder holder = new InventoryViewHolder(inflateLayout(parent, listItemLayout), this, listItemLayout);
        // Only type 1 cards animate in when created, using DEFAULT_LIMIT and a fixed 4.
        if (listItemLayout == 1) {
            animateIn(DEFAULT_LIMIT, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
        }
        return holder;
    }

    @Override
    public void bindTypeTwo(RecyclerHolder layoutHolder, int index) {
        InventoryViewHolder holder = (InventoryViewHolder) layoutHolder;
        TextView titleView = holder.titleText;
        Cursor cursor = this.cursor;
        titleView.setText(cursor.getString(cursor.getColumnIndex("nome")));
        holder.subtitleText.setText("");
        Cursor containerCursor = this.cursor;
        // og_pk 0 gets the chest icon and 1 the backpack; any other value leaves the holder's icon
        // unchanged.
        switch (containerCursor.getInt(containerCursor.getColumnIndex("og_pk"))) {
            case 0:
                holder.iconView.setImageResource(AppUtils.getAttrResourceId(this.context, R.attr.mio_attr_drawable_icon_inventory_chest, 0));
                return;
            case 1:
                holder.iconView.setImageResource(AppUtils.getAttrResourceId(this.context, R.attr.mio_attr_drawable_icon_inventory_backpack, 0));
                return;
            default:
                return;
        }
    }

    @Override
    public void bindTypeOne(RecyclerHolder layoutHolder, int index) {
        InventoryViewHolder holder = (InventoryViewHolder) layoutHolder;
        Cursor cursor = this.cursor;
        int itemType = cursor.getInt(cursor.getColumnIndex("tipo"));
        TextView titleView = holder.titleText;
        Cursor nameCursor = this.cursor;
        titleView.setText(nameCursor.getString(nameCursor.getColumnIndex("nome")));
        TextView descriptionView = holder.quantityText;
        Cursor descriptionCursor = this.cursor;
        descriptionView.setText(descriptionCursor.getString(descriptionCursor.getColumnIndex("descrizione")));
        holder.iconView.setImageResource(AppUtils.getAttrResourceId(this.context, InventoryActivity.getItemTypeIconAttr(itemType), R.attr.mio_attr_drawable_icon_x));
        // Kept indices get the card background colour and all others the divider colour.
        boolean keptPageItem = isKept(index);
        int i = R.attr.mio_attr_cardBackgroundColor;
        if (!keptPageItem) {
            i = R.attr.mio_attr_divider_color;
        }
        tintView(holder.cardView, i);
    }

    /**
     * The layout map and kept ids are filled before init receives them, and _id is fixed as the
     * row id column.
     */
    public InventoryAdapter2(Context context, Cursor cursor, int... typesToKeep) {
        this.idColumn = "_id";
        this.layoutMap.put("2", R.layout.recycler_std_group_flat);
        this.layoutMap.put("1", R.layout.recycler_std_group_square_card);
        this.layoutMap.put("0", R.layout.recycler_item_inventory);
        this.layoutMap.put("3", R.layout.recycler_std_divider_space_double);
        this.layoutMap.put("7", R.layout.recycler_std_divider_empty);
        setKeptIds(typesToKeep);
        init(context, true, false, cursor, this.layoutMap, this.idColumn);
        setTypeSixAnimated(true);
        setSlideAnimated(false);
        setSelectAll(false);
        setTypeThreeAnimated(true);
        setSwipeEnabled(false, true);
        setAutoCollapse(true);
    }
}
