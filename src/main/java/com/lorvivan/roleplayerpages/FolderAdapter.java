/*
 * Lists web images from a Cursor, using header rows for folder names and card rows for images.
 * Each card shows the file name before its first dot, in upper case with underscores turned into
 * spaces. It also stores the image's full address in the holder's "url" extra, and bindUrlText
 * turns that into a decorated image-markdown link. Events go to the RecyclerEngine base first and
 * then, while enabled, to an optional InventoryItemListener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class FolderAdapter extends RecyclerEngine {
    public static int defaultDelay = 50;
    private String keyColumn = "_id";
    private ContentValues keyValues = new ContentValues();
    private InventoryItemListener listener;

    public static class FolderViewHolder extends RecyclerHolder {
        TextView titleView;
        TextView urlView;
        TextView nameView;
        ImageView imageView;

        public FolderViewHolder(View view, InventoryItemListener listener, int type) {
            super(view, listener, type, false, true);
            // Type 0 is an image card and type 1 is a folder header, matching the layout keys set
            // in the constructor.
            switch (type) {
                case 0:
                    titleView = view.findViewById(R.id.txt1);
                    // Item cards hide the title line, because the folder name appears only in
                    // header rows.
                    titleView.setVisibility(View.GONE);
                    urlView = view.findViewById(R.id.txt2);
                    nameView = view.findViewById(R.id.txt5);
                    imageView = view.findViewById(R.id.img1);

                    imageView.setVisibility(View.VISIBLE);
                    // Registers the image view for clicks through bindClick with this holder as
                    // the listener.
                    bindClick(imageView, 1, this);
                    break;
                case 1:  // header
                    titleView = view.findViewById(R.id.text1);
                    view.findViewById(R.id.layRiempitivo).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Reads the "url" extra, so bindDefaultSelected must store it before calling this.
     */
    private void bindUrlText(FolderViewHolder holder) {
        String url = holder.getExtraString("url");
        url = FormatEngine.toImageMarkdown(url);
        holder.urlView.setText(url);
        getDecorator().decorate(holder.urlView);
    }

    /**
     * Header rows show the "foldername" column and play the entry animation each time they are
     * bound.
     */
    @Override
    public void bindTypeOne(RecyclerHolder holder, int type) { // header
        FolderViewHolder folderHolder = (FolderViewHolder) holder;
        folderHolder.titleView.setText(getString(cursor.getColumnIndex("foldername"), holder, false));
        animateIn(defaultDelay, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);

    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // No animation is started here; both bind paths start it on every bind.
        RecyclerHolder vh = new FolderViewHolder(inflateLayout(viewGroup, viewType), this, viewType);
        return vh;
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemBound(int position, View view, RecyclerHolder holder) {
        super.onItemBound(position, view, holder);
        // Header holders have no urlView, so the null check limits this rebind to an item row at
        // position 1.
        if (position == 1 && ((FolderViewHolder) holder).urlView != null) {
            bindUrlText((FolderViewHolder) holder);
        }
        if (isEnabled() && listener != null) {
            listener.onItemBound(position, view, holder);
        }
    }

    /**
     * The listener is always called when enabled, and the row counts as handled if either the base
     * class or the listener handled it.
     */
    @Override
    public boolean onItemLongClick(View anchor, RecyclerHolder holder) {
        boolean handled = super.onItemLongClick(anchor, holder);
        if (isEnabled() && listener != null) {
            boolean listenerHandled = listener.onItemLongClick(anchor, holder);
            handled = handled || listenerHandled;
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

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int type) {
        FolderViewHolder folderHolder = (FolderViewHolder) holder;
        // The full address is the ServerAddress.of base, then the "folder" column, a slash and the
        // file name.
        String url = getString(cursor.getColumnIndex("filename"), holder, false);
        String totalURL = ServerAddress.of("https://www.images-host.example/the20/img/") + getString(cursor.getColumnIndex("folder"), holder, false) + "/" + url;
        try {
            // s[0] is the text before the first dot, so "old_tower.png" is shown as "OLD TOWER".
            String[] s = url.split("\\.");
            url = s[0];
            url = url.replace("_", " ");
        } catch (Exception ex) {
            AppUtils.logDebug("RecyclerAdaptWebImages can't split " + url);
        }
        folderHolder.nameView.setText(url.toUpperCase());

        holder.putExtraString("url", totalURL);
        bindUrlText(folderHolder);
        // Sets the refresh icon from the theme attribute, with the other attribute passed as the
        // fallback.
        folderHolder.imageView.setImageResource(AppUtils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_refresh, R.attr.mio_attr_drawable_icon_x));
        animateIn(defaultDelay, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
    }

    /**
     * The bind methods find columns by name with getColumnIndex, so the order of this list does
     * not matter to them.
     */
    public static String[] getProjection() {
        return new String[]{
                "_id", // le interfacce base in android richiedono sempre la colonna _id per il CursorAdapter
                "folder",
                "foldername",
                "filename",
                "recycler_tipo_gruppo_o_figlio"
        };
    }

    public FolderAdapter(androidx.appcompat.app.AppCompatActivity activity, boolean isGroup, Cursor cursor, int... keptIds) {
        // Key "1" is the header layout and key "0" the image card, matching the types the holder
        // switches on.
        keyValues.put("1", R.layout.recycler_std_group_flat);
        keyValues.put("0", R.layout.recycler_std_item_card_squarttb_mquartlr);
        setKeptIds(keptIds);
        init(activity, false, isGroup, cursor, keyValues, keyColumn);
        createDecorator(activity, true, false, false);
        setHasStableIds(true);
        // The adapter is set up with auto-collapse and a footer through RecyclerEngine after init
        // and createDecorator.
        setAutoCollapse(true);
        setFooterEnabled(true);
    }

}
