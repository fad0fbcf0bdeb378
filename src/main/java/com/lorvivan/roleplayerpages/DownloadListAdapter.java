/*
 * Adapts a database cursor of downloadable entries into a RecyclerEngine list with two view types:
 * 0 for cards and 9 for underlined links. bindDefaultSelected reads the row's columns, stores them
 * as holder extras and fills in the title, the bracketed locale, the author joined with the date,
 * and the icon. Click, long-click and bind events go to RecyclerEngine first, then to an optional
 * InventoryItemListener while the adapter is enabled. The constructor fills the
 * view-type-to-layout map before init, then turns on the header and the footer.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class DownloadListAdapter extends RecyclerEngine {

    /**
     * Static and shared by all instances; it is also passed to animateIn for every new holder.
     */
    public static int pageSize = 50;
    private String idColumn = "_id";
    private InventoryItemListener listener;
    /**
     * Keys are view-type numbers written as strings and values are layout resource ids; init
     * receives this map.
     */
    private ContentValues layoutByType = new ContentValues();

    public static class DownloadViewHolder extends RecyclerEngine.RecyclerHolder {

        TextView titleView;
        TextView localeView;
        TextView authorView;
        ImageView iconView;

        /**
         * Type 0 binds title, locale, author and icon; type 9 binds only an underlined title. Any
         * other type leaves all four views null, so binding code must only receive type 0 or 9
         * holders.
         */
        public DownloadViewHolder(View view, InventoryItemListener listener, int viewType) {
            super(view, listener, viewType, false, true);
            if (viewType == 0) {
                //initialize elements
                titleView = (TextView) view.findViewById(R.id.txt1);
                localeView = (TextView) view.findViewById(R.id.txt3);
                authorView = (TextView) view.findViewById(R.id.txt2);
                iconView = (ImageView) view.findViewById(R.id.img1);
                Utils.marqueeText(authorView);
            } else if (viewType == 9) {
                titleView = (TextView) view.findViewById(R.id.txt1);
                Utils.setUnderline(titleView, true);
            }
        }
    }

    /**
     * Writes to titleView, so the footer holder must be a type that sets it, either 0 or 9.
     */
    @Override
    public void bindFooterHeight(RecyclerEngine.RecyclerHolder holder) {
        ((DownloadViewHolder) holder).titleView.setText(getContext().getString(R.string.looking_for_more));
    }

    @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerEngine.RecyclerHolder holder = new DownloadViewHolder(inflateLayout(parent, viewType), this, viewType);
        animateIn(pageSize, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
        return holder;
    }

    public static String[] getProjection() {
        return new String[]{"_id", "filename", "name", "author", "type", "date", "locale", "size", "description"};
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemBound(int groupId, View view, RecyclerEngine.RecyclerHolder holder) {
        super.onItemBound(groupId, view, holder);
        if (isEnabled() && this.listener != null)
            listener.onItemBound(groupId, view, holder);
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
        // The superclass result is returned only when the adapter is disabled or has no listener;
        // otherwise the listener's answer replaces it.
        boolean check = super.onItemLongClick(view, holder);
        if (isEnabled() && this.listener != null)
            return listener.onItemLongClick(view, holder);
        return check;
    }

    @Override
    public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
        super.onItemClick(view, holder);
        if (isEnabled() && this.listener != null)
            listener.onItemClick(view, holder);
    }

    @Override
    public void bindDefaultSelected(RecyclerEngine.RecyclerHolder holder, int type) {
        DownloadViewHolder realHolder = ((DownloadViewHolder) holder);

        String filename = getString(cursor.getColumnIndex("filename"), holder, false);
        String title = getString(cursor.getColumnIndex("name"), holder, false);
        String authorString = getString(cursor.getColumnIndex("author"), holder, false);
        String date = getString(cursor.getColumnIndex("date"), holder, false);
        String localeString = getString(cursor.getColumnIndex("locale"), holder, false);
        String description = getString(cursor.getColumnIndex("description"), holder, false);
        String filenameString = getString(cursor.getColumnIndex("size"), holder, false);

        // Storing every column as an extra lets click handlers read the row's values from the
        // holder instead of the cursor.
        holder.putExtraString("filename", filename);
        holder.putExtraString("name", title);
        holder.putExtraString("date", date);
        holder.putExtraString("locale", localeString);
        holder.putExtraString("description", description);
        holder.putExtraString("size", filenameString);
        holder.putExtraString("author", authorString);

        //build views
        if (Utils.hasNonBlankText(localeString)) localeString = "[" + localeString.toUpperCase() + "]";

        realHolder.titleView.setText(title);
        realHolder.localeView.setText(localeString);

        //append date to the author
        authorString = Utils.joinNonEmpty(authorString, date, " \u2022 ");
        realHolder.authorView.setText(authorString);

        final int resId = R.attr.mio_attr_drawable_icon_x;

        realHolder.iconView.setVisibility(View.VISIBLE);
        realHolder.iconView.setImageResource(Utils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_download, resId));
    }

    /**
     * keptIds reach setKeptIds before init runs.
     */
    public DownloadListAdapter(Context context, boolean isCentralized,
                               Cursor dbCursor, final int... keptIds) {
        super();
        layoutByType.put("0", R.layout.recycler_std_item_card_squarttb_mquartlr);
        layoutByType.put("9", R.layout.recycler_std_item_link);
        setKeptIds(keptIds);
        // The cursor must contain the "_id" column named by idColumn.
        init(context, false, isCentralized, dbCursor, layoutByType, idColumn);
        setTypeSixAnimated(true);
        enableHeader(true);
        setFooterEnabled(true);
    }
}
