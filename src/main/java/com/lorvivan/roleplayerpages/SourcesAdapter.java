/*
 * Binds a cursor of content sources into a RecyclerEngine list, with card rows (view type 0) and
 * link rows (view type 9). The constructor maps those types to layouts before init and builds the
 * separator afterwards. onCreateViewHolder inflates a layout by type and animates new rows in.
 * bindDefaultSelected fills a card with the name, a summary of content counts, and a locale and
 * edition line. A row whose _id is -1 is treated as an import entry with no detail line or icon.
 * Click and bind events go to the base class first, then to an optional item listener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class SourcesAdapter extends RecyclerEngine {

    /**
     * Shared by all instances and passed to animateIn for each new holder.
     */
    public static int pageSize = 50;

    private String idColumn = "_id";
    private ContentValues layouts = new ContentValues();

    /**
     * Only the views for the row's type are looked up: type 0 binds title, summary, detail and
     * image, type 9 binds only an underlined title, and any other type leaves all fields null.
     */
    public static class SourceHolder extends RecyclerEngine.RecyclerHolder {
        TextView titleHolder, variousHolder, detailHolderA;
        ImageView thumbnailHolder;

        public SourceHolder(View view, InventoryItemListener listener, int viewType) {
            super(view, listener, viewType, false, true);
            if (viewType == 0) {
                titleHolder = (TextView) view.findViewById(R.id.txt1);
                variousHolder = (TextView) view.findViewById(R.id.txt2);
                detailHolderA = (TextView) view.findViewById(R.id.txt3);
                // Limits the count summary to four lines.
                variousHolder.setMaxLines(4);  thumbnailHolder = (ImageView) view.findViewById(R.id.img1);
            } else
            if (viewType == 9) {
                titleHolder = (TextView) view.findViewById(R.id.txt1);
                Utils.setUnderline(titleHolder, true);
            }
        }
    }

    @Override public void bindFooterHeight(RecyclerHolder holder) {
        SourceHolder holder2 = (SourceHolder) holder;
        holder2.titleHolder.setText(R.string.looking_for_more);
    }

    @Override public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = null;
        RecyclerHolder holder = null;
        view = inflateLayout(parent, type);
        holder = new SourceHolder(view, this, type);
        animateIn(pageSize, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
        return holder;
    }

    private InventoryItemListener itemListener = null;
    public void setItemListener(InventoryItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * The base handler always runs; the item listener is called only while the adapter is enabled.
     */
    @Override public void onItemBound(final int position, View view, RecyclerHolder holder) {
        super.onItemBound(position, view, holder);
        if (isEnabled() && itemListener != null) {
            itemListener.onItemBound(position, view, holder);
        }
    }

    /**
     * When the adapter is enabled and a listener is set, the listener's answer replaces the base
     * result.
     */
    @Override public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
        boolean result = super.onItemLongClick(view, holder);
        if (isEnabled() && itemListener != null) {return itemListener.onItemLongClick(view, holder);}
        return result;
    }

    @Override public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
        super.onItemClick(view, holder);
        if (isEnabled() && itemListener != null) {
            itemListener.onItemClick(view, holder);
        }
    }

    /**
     * A dot symbol padded with spaces, built in the constructor and used to join summary and
     * detail parts.
     */
    private String separator;

    @Override public void bindDefaultSelected(RecyclerHolder holder, int activationTime) {

        SourceHolder holder2 = (SourceHolder) holder;
        holder2.titleHolder.setText(getString(cursor.getColumnIndex("nome"), holder, false));

        int srcPk = getIntOrByName("_id", holder, false, 0);
        boolean isImport = (srcPk == -1);

        if (isImport) {
            replaceChildIdsOf(holder2, 1);
        } else {
            replaceChildIdsOf(holder2);
        }

        int countCharacteristics = getIntOrByName("countSkills", holder, false, 0);
        int countSpells = getIntOrByName("countSpells", holder, false, 0);
        int countFeats = getIntOrByName("countFeats", holder, false, 0);
        int countEquipment = getIntOrByName("countItems", holder, false, 0);
        int countLevels = getIntOrByName("countClasses", holder, false, 0);

        String countText = "";

        // Parts are added in the order classes, spells, feats, items, skills, and zero counts are
        // skipped. With 2 classes and 5 spells, the two pieces are joined by the separator and
        // totalCount below is 7.
        if (countLevels > 0) { countText = Utils.joinNonEmpty(countText, (countLevels) + " " + context.getString(R.string.import_progress_analyze_classes), separator); }
        if (countSpells > 0) { countText = Utils.joinNonEmpty(countText, (countSpells) + " " + context.getString(R.string.import_progress_analyze_spells), separator); }
        if (countFeats > 0) { countText = Utils.joinNonEmpty(countText, (countFeats) + " " + context.getString(R.string.import_progress_analyze_feats), separator); }
        if (countEquipment > 0) { countText = Utils.joinNonEmpty(countText, (countEquipment) + " " + context.getString(R.string.import_progress_analyze_items), separator); }
        if (countCharacteristics > 0) { countText = Utils.joinNonEmpty(countText, (countCharacteristics) + " " + context.getString(R.string.import_progress_analyze_skills), separator); }

        // When every count is zero the summary is empty and the line is hidden.
        if (Utils.hasNonBlankText(countText)) {
            holder2.variousHolder.setVisibility(View.VISIBLE);
            holder2.variousHolder.setText(countText);
        } else {
            holder2.variousHolder.setVisibility(View.GONE);
        }

        int totalCount = (countCharacteristics + countSpells + countFeats + countEquipment + countLevels);

        holder2.putExtraInt("count", totalCount);
        holder2.putExtraString("countTxt", countText);

        if (isImport) {
            holder2.detailHolderA.setVisibility(View.GONE);
        } else {
            // The upper-cased locale is joined with the edition label for ed_pk, and the line is
            // hidden when the result is blank.
            String localeText = Utils.joinNonEmpty(getString(cursor.getColumnIndex("locale"), holder, false).toUpperCase(), CharacterDatabase.getEditionLabel(getInt(cursor.getColumnIndex("ed_pk"), holder, false), null), separator);
            if (Utils.hasNonBlankText(localeText)) {
                holder2.detailHolderA.setVisibility(View.VISIBLE);
                holder2.detailHolderA.setText(localeText);
            } else {
                holder2.detailHolderA.setVisibility(View.GONE);
            }
        }

        if (isImport) {
            // INVISIBLE rather than GONE keeps the icon's space, so import rows keep the same
            // layout as other cards.
            holder2.thumbnailHolder.setVisibility(View.INVISIBLE);
        } else {
            holder2.thumbnailHolder.setVisibility(View.VISIBLE);
            holder2.thumbnailHolder.setImageResource(Utils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_sources, R.attr.mio_attr_drawable_icon_x));
        }
    }

    public SourcesAdapter(Context context, boolean animated, Cursor cursor, int... requestPermissionDropIfMissing) {
        layouts.put("0", R.layout.recycler_std_item_card_squarttb_mquartlr);
        layouts.put("9", R.layout.recycler_std_item_link);
        // Layouts and kept ids are set before init, which receives the layout map and the "_id" id
        // column.
        setKeptIds(requestPermissionDropIfMissing);
        init(context, false, animated, cursor, this.layouts, idColumn);
        setTypeSixAnimated(true);
        enableHeader(true, false);
        setFooterEnabled(true);
        separator = new StringBuilder().append(" ").append(getContext().getString(R.string.symbol_dot)).append(" ").toString();
    }
}
