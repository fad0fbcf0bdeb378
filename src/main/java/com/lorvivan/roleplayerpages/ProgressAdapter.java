/*
 * Binds cursor rows to selectable list items for a RecyclerEngine, reading the title, subtitle,
 * enabled flag and two icon attribute ids as strings from named columns. Enabled rows are drawn at
 * the selected alpha and disabled rows at the dimmer disabled alpha, and each bound row is
 * animated in. Item bind, click and long-click events pass through the engine first and then go to
 * an optional InventoryItemListener, but only while the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class ProgressAdapter extends RecyclerEngine
{
    /**
     * These tuning values are static, so changing one affects every instance of this adapter,
     * including rows already on screen when they are next bound.
     */
    public static int animationDuration = 60;
    public static float disabledAlpha = 0.15f;
    public static float selectedAlpha = 0.6f;
    public static int defaultMode = 1;
    private String idColumnName = "_id";
    private ContentValues layoutByType = new ContentValues();
    private InventoryItemListener listener;

    public ProgressAdapter(Context context, boolean orderDesc, Cursor cursor, int... keptIds)
    {
        // Only view type "0" is mapped to a layout, which matches the single type that ItemHolder
        // fills with views.
        layoutByType.put("0", Integer.valueOf(R.layout.bonus_item_selector));
        setKeptIds(keptIds);
        // The id column name and layout map must be set before init, which receives both.
        init(context, false, orderDesc, cursor, layoutByType, idColumnName);
        setCardAnimated(true);
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position) {
        String title = getString(cursor.getColumnIndex("title"), holder, false);
        String subtitle = getString(cursor.getColumnIndex("subtitle"), holder, false);
        // Only the text "true", in any letter case, counts as enabled; any other value draws the
        // row as disabled.
        boolean enabled = getString(cursor.getColumnIndex("enabled"), holder, false).equalsIgnoreCase("true");
        // -1 is the fallback given to parseIntOr and is treated below as meaning no icon.
        int img1AttrId = AppUtils.parseIntOr(-1, getString(cursor.getColumnIndex("img1AttrId"), holder, false));
        int img2AttrId = AppUtils.parseIntOr(-1, getString(cursor.getColumnIndex("img2AttrId"), holder, false));
        ItemHolder tempHolder = (ItemHolder) holder;
        if (title != null) {
            tempHolder.titleText.setText(title);
            tempHolder.titleText.setVisibility(View.VISIBLE);
        }
        else {
            tempHolder.titleText.setVisibility(View.GONE);
        }
        if (subtitle != null) {
            tempHolder.subtitleText.setText(subtitle);
            tempHolder.subtitleText.setVisibility(View.VISIBLE);
        }
        else {
            tempHolder.subtitleText.setVisibility(View.GONE);
        }

        if (img1AttrId != -1) {
            tempHolder.firstIcon.setVisibility(View.VISIBLE);
            tempHolder.firstIcon.setImageResource(AppUtils.getAttrResourceId(context, img1AttrId, R.attr.mio_attr_drawable_icon_arrowLeft));
        }
        else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows with and without icons
            // stay aligned.
            tempHolder.firstIcon.setVisibility(View.INVISIBLE);
        }
        if (img2AttrId != -1) {
            tempHolder.secondIcon.setVisibility(View.VISIBLE);
            tempHolder.secondIcon.setImageResource(AppUtils.getAttrResourceId(context, img2AttrId, R.attr.mio_attr_drawable_icon_arrowLeft));
        }
        else {
            tempHolder.secondIcon.setVisibility(View.INVISIBLE);
        }
        if (!enabled) {
            // Disabled rows get their child ids replaced using defaultMode, while enabled rows
            // have them cleared. The second icon's alpha is left as it is in both cases.
            replaceChildIdsOf(holder, defaultMode);
            tempHolder.firstIcon.setAlpha(disabledAlpha);
            tempHolder.titleText.setAlpha(disabledAlpha);
            tempHolder.subtitleText.setAlpha(disabledAlpha);
        }
        else {
            clearChildren(holder);
            tempHolder.firstIcon.setAlpha(selectedAlpha);
            tempHolder.titleText.setAlpha(selectedAlpha);
            tempHolder.subtitleText.setAlpha(selectedAlpha);
        }
        // Each bind runs the enter animation for 60 ms by default, and the view is INVISIBLE when
        // the animation is not run.
        animateIn(animationDuration,holder.itemView,R.anim.enter_slide_rotate_from_bottom_half,View.INVISIBLE);
    }

    @Override
    public void onItemBound(int position, View itemView, RecyclerHolder holder) {
        super.onItemBound(position, itemView, holder);
        // The engine's handling always runs first; the listener is only an extra step and is
        // skipped while the adapter is disabled.
        if (isEnabled() && listener != null)
            listener.onItemBound(position, itemView, holder);
    }

    @Override
    public boolean onItemLongClick(View itemView, RecyclerHolder holder) {
        boolean handled = super.onItemLongClick(itemView, holder);
        // When the listener is called, its answer replaces the engine's, so the engine's handled
        // value is lost.
        if (isEnabled() && listener != null)
            return listener.onItemLongClick(itemView, holder);
        return handled;
    }

    @Override
    public void onItemClick(View itemView, RecyclerHolder holder) {
        super.onItemClick(itemView, holder);
        if (isEnabled() && listener != null)
            listener.onItemClick(itemView, holder);
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type becomes the holder's layout code, and the adapter itself is passed as the
        // holder's listener.
        return new ItemHolder(inflateLayout(parent, viewType), this, viewType);
    }

    public static class ItemHolder extends RecyclerHolder
    {
        TextView titleText;
        TextView subtitleText;
        ImageView firstIcon;
        ImageView secondIcon;

        public ItemHolder(View baseView, InventoryItemListener listener, int layout) {
            super(baseView, listener, layout, false, false);
            // Only layout 0 looks up its views; for any other layout these fields stay null, and
            // binding such a holder would fail.
            if (layout == 0) {
                titleText = (TextView) baseView.findViewById(R.id.txt1);
                subtitleText = (TextView) baseView.findViewById(R.id.txt2);
                firstIcon = (ImageView) baseView.findViewById(R.id.img1);
                secondIcon = (ImageView) baseView.findViewById(R.id.img2);
            }
        }
    }
}
