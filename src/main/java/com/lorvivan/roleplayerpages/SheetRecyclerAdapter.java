/*
 * Cursor-backed RecyclerEngine adapter that maps view types 1, 0 and 7 to layouts. Type 1 rows
 * show a title and an icon; types 0 and 3 show a title, a value, an optional hint and a horizontal
 * bar scaled to a percentage. Row values are read by column index through getString, getInt and
 * getBoolean. Each holder is created with this adapter as its listener, so item events reach the
 * base class first and then, while the adapter is enabled, the listener set through
 * setItemListener.
 */
package com.lorvivan.roleplayerpages;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class SheetRecyclerAdapter extends RecyclerEngine {

    /**
     * Looks up only the views its type uses: types 0 and 3 share the item fields, type 1 has a
     * title and an icon, and any other type leaves every field null.
     */
    public static class ItemViewHolder extends RecyclerEngine.RecyclerHolder {

        boolean selected = false;

        /**
         * Each holder has its own handler, so a rebind can cancel the bar animation still queued
         * for that row.
         */
        final Handler scaleHandler = new Handler();

        TextView titleView;
        TextView valueView;
        TextView extraView;
        ImageView iconView;
        View progressView;

        public ItemViewHolder(View view, InventoryItemListener listener, int viewType) {
            super(view, listener, viewType, false, false);
            switch (viewType) {
                case 0:
                case 3:
                    titleView = (TextView) view.findViewById(R.id.txt1);
                    valueView = (TextView) view.findViewById(R.id.txt2);
                    extraView = (TextView) view.findViewById(R.id.txt3);
                    progressView = view.findViewById(R.id.progress_horizontal);
                    AppUtils.marqueeText(titleView);
                    break;
                case 1:
                    titleView = (TextView) view.findViewById(R.id.txt1);
                    iconView = (ImageView) view.findViewById(R.id.img1);
                    break;
            }
        }
    }

    private String idKey = "_id";
    private ContentValues typeLayouts = new ContentValues();

    /**
     * The type-to-layout map, keyed by the type as a string, and the kept ids are set before init,
     * which receives the map.
     */
    public SheetRecyclerAdapter(Context context, boolean ownerModifier, Cursor cursor, int... keptIds) {
        typeLayouts.put("1", R.layout.sheet_recycler_group);
        typeLayouts.put("0", R.layout.sheet_recycler_new_item);
        typeLayouts.put("7", R.layout.recycler_std_divider_space_half);
        setKeptIds(keptIds);
        init(context, false, ownerModifier, cursor, typeLayouts, idKey);
        setTypeOneSelectable(true);
        setSlideAnimated(true);
        setTypeOneHeaderClickable(false);
    }

    @Override
    public void bindDefaultSelected(RecyclerEngine.RecyclerHolder holder, int position) {
        final ItemViewHolder vh = (ItemViewHolder) holder;

        final String editable = getString(4, holder, false);
        String hint = "";

        // Column 3 is used as a hint only when isKept(1) is false; a blank hint hides the extra
        // line.
        if (!this.isKept(1)) {
            hint = getString(3, holder, false);
        }

        vh.titleView.setText(getString(1, holder, false));
        vh.valueView.setText(getString(2, holder, false));
        if (!AppUtils.hasNonBlankText(hint)) {
            vh.extraView.setVisibility(View.GONE);
        } else {
            vh.extraView.setVisibility(View.VISIBLE);
            vh.extraView.setText(hint);
        }

        // Column 4 must hold "true", in any letter case, to enable the value and hint views; any
        // other text disables them.
        if (editable.equalsIgnoreCase("true")) {
            vh.valueView.setEnabled(true);
            vh.extraView.setEnabled(true);
        } else {
            vh.valueView.setEnabled(false);
            vh.extraView.setEnabled(false);
        }

        if (getBoolean(5, holder, false)) {
            AppUtils.setUnderline(vh.titleView, true);
        } else {
            AppUtils.setUnderline(vh.titleView, false);
        }

        int buffType = getInt(8, holder, false);
        applyItemStyle(vh, buffType);
    }

    @Override
    public void bindTypeThreeSelected(RecyclerEngine.RecyclerHolder holder, int position) {
        bindDefaultSelected(holder, position);
    }

    @Override
    public void bindTypeOne(RecyclerEngine.RecyclerHolder holder, int position) {
        final ItemViewHolder vh = (ItemViewHolder) holder;
        vh.titleView.setText(getString(1, holder, false));
        vh.iconView.setImageResource(AppUtils.getAttrResourceId(getContext(), getInt(2, holder, false), R.drawable.ic_cancel_black_48));
    }

    /**
     * Column 6 is read as a color resource id and column 7 as a percentage, each parsed with 0 as
     * the fallback. Only a nonzero color while isKept(2) is false gives an animated bar at 0.3
     * alpha. Otherwise the bar is drawn full at 0.65 alpha in the theme's complementary card
     * color, without animation.
     */
    private void applyItemStyle(final ItemViewHolder vh, int buffType) {
        float opacity;
        int color;
        boolean animate = true;

        color = AppUtils.parseIntOr(0, getString(6, vh, false));
        int value = AppUtils.parseIntOr(0, getString(7, vh, false));

        if (color != 0 && !isKept(2)) {
            opacity = 0.3f;
        } else {
            animate = false;
            opacity = 0.65f;
            color = AppUtils.getAttrResourceId(context, R.attr.mio_attr_cardBackgroundColor_complementary, R.color.md_red_500);
            value = 100;
        }

        vh.progressView.setBackgroundColor(context.getResources().getColor(color));
        vh.progressView.setAlpha(opacity);

        // Clamped to 0 through 100 and turned into a scale factor: 45 gives 0.45, and 130 gives
        // 1.0.
        if (value > 100)
            value = 100;
        else if (value < 0)
            value = 0;

        final float scaleValue = (float) value / 100;

        // Clears anything still queued for this holder before deciding, so an older value cannot
        // land after the new one.
        vh.scaleHandler.removeCallbacksAndMessages(null);

        if (vh.progressView.getScaleX() == scaleValue)
            return;

        // Animated changes start after 250 ms and run for 550 ms; an exception while building or
        // starting the animator is swallowed and leaves the bar as it was.
        if (!animate) {
            vh.progressView.setScaleX(scaleValue);
        } else {
            Handler handler = vh.scaleHandler;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ObjectAnimator anim;
                    try {
                        anim = ObjectAnimator.ofFloat(vh.progressView, "scaleX", scaleValue);
                        anim.setDuration(550);
                        anim.start();
                    } catch (Exception e) {
                    }
                }
            }, 250);
        }
    }

    private InventoryItemListener itemListener;

    public void setItemListener(InventoryItemListener listener) {
        itemListener = listener;
    }

    @Override
    public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder holder) {
        super.onItemBound(position, view, holder);
        if (isEnabled() && itemListener != null)
            itemListener.onItemBound(position, view, holder);
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
        boolean result = super.onItemLongClick(view, holder);
        // When the listener runs, its return value replaces the base class's result.
        if (isEnabled() && itemListener != null)
            result = itemListener.onItemLongClick(view, holder);
        return result;
    }

    @Override
    public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
        super.onItemClick(view, holder);
        if (isEnabled() && itemListener != null)
            itemListener.onItemClick(view, holder);
    }

    @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflateLayout(parent, viewType);
        // The adapter itself is the holder's listener, so item events reach the overrides above.
        ItemViewHolder vh = new ItemViewHolder(view, this, viewType);
        return vh;
    }
}
