/*
 * Shows a Cursor of character rows as cards in a RecyclerEngine list, filling each card from the
 * row's "nome" column and, when it is not blank, its "descrizione" column. The adapter passes
 * itself to every holder as its listener. Each bound, click and long-click event goes to the
 * RecyclerEngine base first, and then to an optional InventoryItemListener, but only while the
 * adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class CharacterAdapter extends RecyclerEngine {
    /**
     * Delay passed to animateIn for each new holder; it is public and static, so changing it
     * affects every CharacterAdapter.
     */
    public static int defaultDelay = 50;
    private String keyColumn = "_id";
    private ContentValues keyValues = new ContentValues();
    private InventoryItemListener listener;

    public static class CharacterViewHolder extends RecyclerHolder {
        TextView nameView;
        TextView descriptionView;
        ImageView imageView;
        View rowLayout;

        public CharacterViewHolder(View view, InventoryItemListener listener, int type) {
            super(view, listener, type, false, false);
            // Only view type 0 looks up its views; any other type leaves all four fields null, so
            // bindDefaultSelected must only see type 0 holders.
            if (type == 0) {
                nameView = view.findViewById(R.id.txt1);
                descriptionView = view.findViewById(R.id.txt2);
                imageView = view.findViewById(R.id.img1);
                rowLayout = view.findViewById(R.id.rel_1);
            }

        }
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerHolder vh = new CharacterViewHolder(inflateLayout(viewGroup, viewType), this, viewType);
        // The entry animation is started when the holder is created rather than when it is bound,
        // so a recycled holder does not replay it.
        animateIn(defaultDelay, vh.itemView, R.anim.enter_appear_from_bottom_half, 4);
        return vh;
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemBound(int position, View view, RecyclerHolder holder) {
        super.onItemBound(position, view, holder);
        if (isEnabled() && listener != null) {
            listener.onItemBound(position, view, holder);
        }
    }

    /**
     * When the listener is present and the adapter is enabled, the listener's answer replaces the
     * base class result instead of being combined with it.
     */
    @Override
    public boolean onItemLongClick(View anchor, RecyclerHolder holder) {
        boolean handled = super.onItemLongClick(anchor, holder);
        if (isEnabled() && listener != null) {
            return listener.onItemLongClick(anchor, holder);
        }
        return handled;
    }

    @Override
    public void onItemClick(View anchor, RecyclerHolder holder) {
        super.onItemClick(anchor, holder);
        if (isEnabled() && listener != null) {
            listener.onItemClick(anchor, holder);
        }
    }

    /**
     * The cast assumes every holder reaching this method was built by onCreateViewHolder above.
     */
    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int type) {
        CharacterViewHolder charHolder = (CharacterViewHolder) holder;
        charHolder.nameView.setText(getStringByName("nome", holder, false));
        String desc = getStringByName("descrizione", holder, false);
        // A blank description is hidden with GONE so the card takes no space for it; only shown
        // text is passed to the decorator.
        if (AppUtils.hasNonBlankText(desc)) {
            charHolder.descriptionView.setText(desc);
            charHolder.descriptionView.setVisibility(View.VISIBLE);
            getDecorator().decorate(charHolder.descriptionView);
        } else {
            charHolder.descriptionView.setVisibility(View.GONE);
        }
    }

    public CharacterAdapter(androidx.appcompat.app.AppCompatActivity activity, Cursor cursor, int... keptIds) {
        // The only layout key is "0", which matches the single view type the holder knows how to
        // fill.
        keyValues.put("0", R.layout.recycler_std_item_card_squarttb_mquartlr);
        setKeptIds(keptIds);
        init(activity, true, false, cursor, keyValues, keyColumn);
        // Stable ids ask RecyclerView to track rows by their id instead of their position, and
        // keyColumn names "_id" as that key.
        setHasStableIds(true);
    }
}
