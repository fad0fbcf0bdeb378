/*
 * Shows cursor rows as animated cards with a title, a bracketed tag, an optional subtitle, detail
 * text, a background colour and an optional icon, keyed by the "idUnivoco" column. Events go to
 * RecyclerEngine first and then to an optional InventoryItemListener while the adapter is enabled.
 * bindDefaultSelected also stores three cursor ints on each holder as extras.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class SpellCardAdapter extends RecyclerEngine {

    private InventoryItemListener listener;
    private String idColumn = "idUnivoco";
    private ContentValues values = new ContentValues();

    /**
     * Both values are static, so changing either one affects every instance; maxLines is read when
     * a holder is built.
     */
    public static int animationDuration = 50, maxLines = 3;

    public SpellCardAdapter(Context context, Cursor cursor, int... keptColumns) {
        super();
        values.put("0", R.layout.recycler_std_item_card_squarttb_mquartlr);

        setKeptIds(keptColumns);

        init(context, true, false, cursor, values, idColumn);

        setCardAnimated(true);
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerHolder holder = new SpellViewHolder(inflateLayout(parent, viewType), this, viewType);

        // Runs once per created holder, not on each rebind, so recycled rows do not animate again.
        animateIn(animationDuration, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);

        return holder;
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemBound(int position, View v, RecyclerHolder holder) {
        super.onItemBound(position, v, holder);
        if (isEnabled() && listener != null)
           listener.onItemBound(position, v, holder);
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerHolder holder) {
        boolean ret = super.onItemLongClick(v, holder);
        if (isEnabled() && listener != null)
            ret = listener.onItemLongClick(v, holder);
        return ret;
    }

    @Override
    public void onItemClick(View v, RecyclerHolder holder) {
        super.onItemClick(v, holder);
        if (isEnabled() && listener != null)
            listener.onItemClick(v, holder);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int type) {
        SpellViewHolder curItemHold = (SpellViewHolder) holder;
        // Copies columns 8, 15 and 11 into holder extras so they can be read from the holder
        // later.
        holder.putExtraInt("tppkGr", cursor.getInt(8));
        holder.putExtraInt("tppkSp", cursor.getInt(15));
        holder.putExtraInt("id_magia", cursor.getInt(11));

        curItemHold.title.setText(cursor.getString(1));
        // A non-empty tag is wrapped in brackets, so "Fire" shows as "[Fire]"; otherwise the text
        // is cleared so a reused holder does not keep an old tag.
        if (cursor.getString(2) != null && !cursor.getString(2).equals(""))
            curItemHold.tag.setText("[" + cursor.getString(2) + "]");
        else curItemHold.tag.setText("");

        final String subtitle = cursor.getString(3);
        // When AppUtils.hasNonBlankText rejects the subtitle, the view is set to GONE and takes no
        // space; visibility is set in both branches because holders are reused.
        boolean isNullOrEmpty = !AppUtils.hasNonBlankText(subtitle);

        if (isNullOrEmpty) curItemHold.subtitle.setVisibility(View.GONE);
        else {
            curItemHold.subtitle.setVisibility(View.VISIBLE);
            curItemHold.subtitle.setText(subtitle);
            getDecorator().decorate(curItemHold.subtitle);
        }

        curItemHold.detail.setText(cursor.getString(4));
        curItemHold.background.setVisibility(View.VISIBLE);
        // Column 5 holds a colour int that is applied as-is.
        curItemHold.background.setBackgroundColor(cursor.getInt(5));

        // Shows the icon only when column 14 equals 1, resolving its drawable through
        // AppUtils.getAttrResourceId from a theme attribute.
        if (getInt(14, holder, false) == 1) {
            curItemHold.icon.setImageResource(
                    AppUtils.getAttrResourceId(context,
                            R.attr.mio_attr_drawable_icon_hearth_full,
                            R.drawable.ic_cancel_outline_black_48));
            curItemHold.icon.setVisibility(View.VISIBLE);
        } else {
            ((SpellViewHolder) holder).icon.setVisibility(View.GONE);
        }

        // A "visibilm_utilizz" value of 0 keeps the title and subtitle plain, and any other value
        // strikes them through; both calls run on every bind, so reused holders are reset.
        boolean found = getIntByName("visibilm_utilizz", holder, false) == 0;

        AppUtils.setStrikethrough(curItemHold.title, !found);
        AppUtils.setStrikethrough(curItemHold.subtitle, !found);
    }

    public static class SpellViewHolder extends RecyclerHolder {
        TextView title, subtitle, detail, tag;
        View background;
        ImageView icon;

        public SpellViewHolder(View itemView, InventoryItemListener listener, int itemType) {
            super(itemView, listener, itemType, false, false);

            // Only view type 0 gets its views looked up, and the subtitle is capped at maxLines
            // when the holder is built.
            if (itemType == 0) {
                title = itemView.findViewById(R.id.txt1);
                subtitle = itemView.findViewById(R.id.txt2);
                detail = itemView.findViewById(R.id.txt3);
                tag = itemView.findViewById(R.id.txt5);
                background = itemView.findViewById(R.id.rel_1);
                icon = itemView.findViewById(R.id.img2);

                subtitle.setMaxLines(maxLines);
            }
        }
    }
}
