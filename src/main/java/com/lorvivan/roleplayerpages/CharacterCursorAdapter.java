/*
 * Adapts a cursor of chat-style rows into a RecyclerEngine list. View types 0 and 3 use a left
 * item layout, 1 and 2 a right one, and 9 a footer. Binding goes through one of two variants: one
 * shows the icon block and title, the other hides them. Both end in bindItemFields, which reads
 * the cursor's current row. Click, long-click and bind events reach the engine first and then,
 * when the adapter is enabled, an optional listener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

 class CharacterCursorAdapter extends RecyclerEngine {
    /**
     * Entry-animation delay for every non-footer holder. It is static, so changing it affects all
     * instances.
     */
    public static int enterAnimDelay = 60;
    private String idColumn = "_id";
    /**
     * Maps each view type, as a string key, to its layout resource. The constructor fills it
     * before init receives it.
     */
    private ContentValues defaults = new ContentValues();

    /**
     * Matches buildRowValues index by index: id, name, icon, date, type, text, value, note, then
     * the grouping code.
     */
    static public String[] getProjection() {
        return new String[]{"_id", "nome", "icona", "data", "tipo", "testo", "valore", "note", "recycler_tipo_gruppo_o_figlio"};
    }

    /**
     * Encodes the icon bytes as base64 and packs the two flags into the last column. Grouped with
     * extra gives 1, grouped alone 2, extra alone 3, neither 0; for example grouped=false,
     * extra=true yields "3". Numbers are turned into strings so the row is all strings.
     */
    static public String[] buildRowValues(long id, String nome, byte[] icona, String data, int tipo, String testo, String valore, String note, boolean grouped, boolean extra) {
        int special = 0;
        String base64Icon = AppUtils.base64Encode(icona, false);

        if (grouped) {
            special = extra ? 1 : 2;
        } else if (extra) {
            special = 3;
        }

        return new String[]{id + "", nome, base64Icon, data, tipo + "", testo, valore, note, special + ""};
    }

    /**
     * The icon and colour strip show only when PageRecord has both an icon and a colour for the
     * type; otherwise both are removed from the layout. AppUtils.getAttrResourceId resolves the
     * drawable, with ic_cancel_white_48 as its fallback.
     */
    private void bindStatusIcon(ItemViewHolder holder, int type) {
        Integer statusIcon = PageRecord.iconFor(type);
        Integer iconColor = PageRecord.colorFor(type);

        if (statusIcon != null && iconColor != null) {
            holder.iconImage.setVisibility(View.VISIBLE);
            holder.colorView.setVisibility(View.VISIBLE);

            int resDrawableId = AppUtils.getAttrResourceId(getContext(), statusIcon, R.drawable.ic_cancel_white_48);
            holder.iconImage.setImageResource(resDrawableId);
            holder.colorView.setBackgroundColor(ContextCompat.getColor(context, iconColor));
        } else {
            holder.iconImage.setVisibility(View.GONE);
            holder.colorView.setVisibility(View.GONE);
        }
    }

    private void bindIconImage(ItemViewHolder vh, String name) {
        // Reads the current cursor row, so the cursor must already be on the bound position.
        String base64Icon = getString(cursor.getColumnIndex("icona"), vh, false);
        vh.iconView.loader.setLabel(vh.iconText, name);
        vh.iconView.loader.loadFromEncodedString(base64Icon, 1);
    }

    @Override
    public void bindFooterHeight(RecyclerHolder vh) {
        ItemViewHolder holder = (ItemViewHolder) vh;
        // With an empty cursor the footer shows the instructions followed by the chat hint; with
        // any rows it is hidden.
        if (cursor.getCount() == 0) {
            holder.descText.setVisibility(View.VISIBLE);
            holder.descText.setText(AppUtils.appendNewline(getContext().getString(R.string.symbol_cuteface_instructions)) + getContext().getString(R.string.chat_hint));
        } else {
            holder.descText.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindTypeOne(RecyclerHolder vh, int position) {
        // Type-one rows use the compact variant, which keeps the icon block's space but hides it
        // and drops the title.
        bindTypeThreeSelected(vh, position);
    }

    @Override
    public void bindTypeTwo(RecyclerHolder vh, int position) {
        bindDefaultSelected(vh, position);
    }

    public void bindItemFields(ItemViewHolder vh, int position) {
        String nome = getString(cursor.getColumnIndex("nome"), vh, false);
        String data = getString(cursor.getColumnIndex("data"), vh, false);
        int tipo = getInt(cursor.getColumnIndex("tipo"), vh, false);
        String testo = getString(cursor.getColumnIndex("testo"), vh, false);
        String notes = getString(cursor.getColumnIndex("note"), vh, false);
        String valore = getString(cursor.getColumnIndex("valore"), vh, false);
        // Text and notes are joined with a newline only when both are non-blank. For example,
        // "Hit" and "crit" give "Hit\ncrit", while an empty text gives just "crit".
        String esito = (AppUtils.hasNonBlankText(testo) && AppUtils.hasNonBlankText(notes)) ? AppUtils.appendNewline(testo) : testo;
        esito += notes;

        // Title and icon are filled only when the chosen binding variant left them visible, so the
        // compact variant skips that work.
        if (vh.titleText.getVisibility() == View.VISIBLE)
            vh.titleText.setText(nome);

        vh.dateText.setText(data);
        vh.descText.setText(esito);

        // The detail line collapses when the value is blank.
        if (AppUtils.hasNonBlankText(valore)) {
            vh.detailText.setVisibility(View.VISIBLE);
            vh.detailText.setText(valore);
        } else {
            vh.detailText.setVisibility(View.GONE);
        }

        if (vh.layoutMain.getVisibility() == View.VISIBLE)
            bindIconImage(vh, nome);

        bindStatusIcon(vh, tipo);
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerHolder holder = new ItemViewHolder(inflateLayout(parent, viewType), this, viewType);

        // Every item layout slides in; the footer (type 9) has no case here, so it gets no entry
        // animation.
        switch (holder.viewType) {
            case 3 :
            case 1 :
            case 0 :
            case 2 :
                animateIn(enterAnimDelay, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
        }

        return holder;
    }

    private InventoryItemListener itemListener;
    public void setItemListener(InventoryItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void onItemBound(int vType, View itemView, RecyclerHolder viewHolder) {
        super.onItemBound(vType, itemView, viewHolder);

        // The external listener runs only while the adapter is enabled and a listener is set.
        if (isEnabled() && itemListener != null)
            itemListener.onItemBound(vType, itemView, viewHolder);
    }
    @Override
    public boolean onItemLongClick(View itemView, RecyclerHolder viewHolder) {
        boolean result = super.onItemLongClick(itemView, viewHolder);

        // When the event is forwarded, the listener's answer replaces the engine's result.
        if (isEnabled() && itemListener != null)
            return itemListener.onItemLongClick(itemView, viewHolder);

        return result;
    }
    @Override
    public void onItemClick(View itemView, RecyclerHolder viewHolder) {
        super.onItemClick(itemView, viewHolder);

        if (isEnabled() && itemListener != null)
            itemListener.onItemClick(itemView, viewHolder);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder vh, int position) {
        ItemViewHolder holder = (ItemViewHolder) vh;
        holder.layoutMain.setVisibility(View.VISIBLE);
        holder.titleText.setVisibility(View.VISIBLE);
        bindItemFields(holder, position);
    }

    @Override
    public void bindTypeThreeSelected(RecyclerHolder vh, int position) {
        ItemViewHolder holder = (ItemViewHolder) vh;
        // INVISIBLE keeps the icon block's space in the layout, while GONE removes the title
        // entirely; bindItemFields checks these visibilities.
        holder.layoutMain.setVisibility(View.INVISIBLE);
        holder.titleText.setVisibility(View.GONE);
        bindItemFields(holder, position);
    }

    public static class ItemViewHolder extends RecyclerHolder {
        View layoutMain;
        View colorView;

        LoadingCircleImageView iconView;
        ImageView iconImage;
        TextView iconText;

        TextView titleText;
        TextView descText;
        TextView detailText;
        TextView dateText;

        View unusedView;

        public ItemViewHolder(View layout, InventoryItemListener itemListener, int viewType) {
            super(layout, itemListener, viewType, false, false);

            // Types 0 to 3 share one set of view ids across the left and right layouts. Type 9 is
            // the footer: its only text reuses descText, and its button is wired with click id 1.
            switch (viewType) {
                case 1 :
                case 3 :
                case 0 :
                case 2 :
                    layoutMain = layout.findViewById(R.id.lay_1);
                    iconView = (LoadingCircleImageView) layout.findViewById(R.id.pgIconImg);
                    iconImage = (ImageView) layout.findViewById(R.id.img1);
                    colorView = layout.findViewById(R.id.vColor);
                    iconText = (TextView) layout.findViewById(R.id.pgIconTxt);

                    titleText = (TextView) layout.findViewById(R.id.txt1);
                    descText = (TextView) layout.findViewById(R.id.txt2);
                    detailText = (TextView) layout.findViewById(R.id.txt3);
                    dateText = (TextView) layout.findViewById(R.id.txt4);

                    // A blue placeholder fills the icon until the encoded image loads.
                    iconView.loader.setPlaceholder(new ColorDrawable(ContextCompat.getColor(layout.getContext(), R.color.md_blue_200)));
                    AppUtils.marqueeText(dateText);
                    break;
                case 9 :
                    descText = (TextView) layout.findViewById(R.id.txt1);
                    unusedView = layout.findViewById(R.id.btn_party_members);
                    bindClick(unusedView, 1, this);
                    break;
            }
        }
    }

    /**
     * The defaults map and the kept ids must be set before init. After init, the header and footer
     * are enabled and the type-one and type-two headers are made non-clickable.
     */
    public CharacterCursorAdapter(Context context, boolean itemScaling, Cursor c, int... keptIds) {
        defaults.put("9", R.layout.chat_item_footer);
        defaults.put("2", R.layout.chat_item_right);
        defaults.put("1", R.layout.chat_item_right);
        defaults.put("0", R.layout.chat_item_left);
        defaults.put("3", R.layout.chat_item_left);
        setKeptIds(keptIds);
        init(context,false, itemScaling, c, defaults, idColumn);
        setTypeSixAnimated(true);
        enableHeader(true);
        setCellSize(RecyclerEngine.getFixedSpacing(getContext()));
        setFooterEnabled(true);
        setTypeOneHeaderClickable(false);
        setTypeTwoHeaderClickable(false);
    }
}
