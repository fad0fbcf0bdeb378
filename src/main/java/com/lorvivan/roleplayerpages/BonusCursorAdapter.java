/*
 * Binds the cursor rows of a bonus effect list into effect cards. The constructor maps row types
 * "0" and "3" to the same layout. The two bind hooks both call bindEffect, which greys the row out
 * or not and reads named columns for the texts, icon, colour, holder extras and which buttons and
 * switch appear. Taps on the buttons that EffectHolder binds come back through onItemBound, which
 * rewrites the switch and use codes before passing them on. Row taps and long presses are passed
 * on through onItemClick and onItemLongClick. Nothing reaches a listener until setListener gives
 * one, or while the adapter is disabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Effect rows of a BonusEngineList, read by the column names of BonusEngineList.getSelectorColumns().
 * Rows of type 3 are effects (and the list's header rows), type 0 the greyed-out ones. The buttons a
 * row's btn* columns switch on report BonusEngineList.dispatchAction codes through onItemBound, with
 * the effect's index in the extra "index" and its charges in "cariche_res".
 */
class BonusCursorAdapter extends RecyclerEngine {
    // Action codes of BonusEngineList.dispatchAction.
    static final int ACTION_USE = 1, ACTION_ACTIVATE = 2, ACTION_RECHARGE = 3, ACTION_DEACTIVATE = 4,
            ACTION_OPEN = 5, ACTION_CONFIGURE = 6, ACTION_REMOVE = 7, ACTION_USE_MULTIPLE = 8;
    // Bound id of the on/off switch; the action it reports depends on the new state.
    private static final int TOGGLE = 100;

    /**
     * Column that holds the row id, handed to init together with the layout map.
     */
    private String idColumn = "_id";
    /**
     * Keys are row types written as strings and values are layout ids. Both types share one
     * layout, so the greyed-out look comes from alpha in bindEffect and not from a different
     * layout.
     */
    private ContentValues layoutMap = new ContentValues();
    private InventoryItemListener listener;
    private boolean rowsClickable;

    /**
     * rowsClickable makes a tap on a row open its configurator (action 6).
     */
    public BonusCursorAdapter(Context context, boolean stacked, Cursor cursor, boolean rowsClickable) {
        // Both row types must be mapped before init, which receives this map.
        layoutMap.put("0", R.layout.bonus_item_effect);
        layoutMap.put("3", R.layout.bonus_item_effect);
        this.rowsClickable = rowsClickable;
        init(context, false, stacked, cursor, layoutMap, idColumn);
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The adapter passes itself as the holder's listener, so every bound click returns to
        // onItemBound or onItemClick here before any outside listener sees it.
        return new EffectHolder(inflateLayout(parent, viewType), this, viewType);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position) {
        // The default hook binds a row greyed out (true); the type-three hook below binds it at
        // full opacity.
        bindEffect((EffectHolder) holder, true);
    }

    @Override
    public void bindTypeThreeSelected(RecyclerHolder holder, int position) {
        bindEffect((EffectHolder) holder, false);
    }

    private void bindEffect(EffectHolder h, boolean greyedOut) {
        // Half opacity marks a greyed-out row; 1 restores it, which matters because holders are
        // recycled between row types.
        h.itemView.setAlpha(greyedOut ? 0.5f : 1f);
        h.titleView.setText(getStringByName("testo", h, false));
        // setOptionalText hides the view when the column is null, the text "null" or blank, so an
        // empty side text takes no space.
        setOptionalText(h.sideView, getStringByName("testoCoperto", h, false));
        setOptionalText(h.subView, getStringByName("testoLateraleSub", h, false));

        int iconAttr = getIntOrByName("resIdIcona", h, false, 0);
        // The column holds a theme attribute id and is resolved against the context, with the wand
        // icon attribute as the fallback.
        h.iconView.setImageResource(AppUtils.getAttrResourceId(getContext(), iconAttr, R.attr.mio_attr_drawable_icon_wand));
        int colorRes = getIntOrByName("colore", h, false, 0);
        // A colour of 0 means no colour: the background is set to transparent instead of resolving
        // resource 0, which ContextCompat.getColor cannot look up.
        h.colorView.setBackgroundColor(colorRes == 0 ? 0 : ContextCompat.getColor(getContext(), colorRes));

        // The listener reads these extras from the holder on a button tap; index is -1 when the
        // row gives none.
        h.putExtraInt("index", getIntOrByName("indexSuCacheBonus", h, false, -1));
        h.putExtraString("cariche_res", getStringByName("maxCaricheUse", h, false));

        showIf(h.useButton, "btnUse", h);
        showIf(h.rechargeButton, "btnRecharge", h);
        showIf(h.resetButton, "btnReset", h);
        showIf(h.openButton, "btnOpenContent", h);
        showIf(h.editButton, "btnEdit", h);
        showIf(h.deleteButton, "btnDelete", h);
        // btnTogglePresence is "null" when the row has no switch; btnToggleStatus is its state.
        String presence = getStringByName("btnTogglePresence", h, false);
        // The switch has three states. "true" makes it visible and enabled, "false" (or any other
        // text) makes it visible but disabled, and null or "null" hides it. Boolean.parseBoolean
        // ignores case.
        boolean hasToggle = presence != null && !presence.equals("null");
        h.toggle.setVisibility(hasToggle ? View.VISIBLE : View.GONE);
        h.toggle.setEnabled(hasToggle && Boolean.parseBoolean(presence));
        // The checked state is set even when the switch is hidden, so a recycled holder never
        // keeps another row's state.
        h.toggle.setChecked(getBooleanByName("btnToggleStatus", h, false));
    }

    private void showIf(View button, String column, RecyclerHolder holder) {
        button.setVisibility(getBooleanByName(column, holder, false) ? View.VISIBLE : View.GONE);
    }

    private static void setOptionalText(TextView view, String text) {
        // For example, "  " trims to length 0 and hides the view just as a missing value does.
        boolean show = text != null && !text.equals("null") && text.trim().length() > 0;
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            view.setText(text);
        }
    }

    @Override
    public void onItemBound(int action, View view, RecyclerHolder holder) {
        // The base class handles the event first; the code is rewritten only for the listener.
        super.onItemBound(action, view, holder);
        if (action == TOGGLE) {
            // The click arrives after the switch has flipped, so a switch that is now checked
            // reports activate and an unchecked one reports deactivate.
            action = ((EffectHolder) holder).toggle.isChecked() ? ACTION_ACTIVATE : ACTION_DEACTIVATE;
        } else if (action == ACTION_USE && getBooleanOf(holder, "isGestibileConCariche")) {
            // Stackable charges ask how many to spend first.
            action = ACTION_USE_MULTIPLE;
        }
        // The listener gets the rewritten code; a disabled adapter or a missing listener drops it.
        if (isEnabled() && listener != null) {
            listener.onItemBound(action, view, holder);
        }
    }

    private boolean getBooleanOf(RecyclerHolder holder, String column) {
        try {
            // If moving to the row or reading the column throws, the method returns false, so the
            // tap stays a plain ACTION_USE.
            getItemIdOf(holder); // moves the cursor to the holder's row
            return getBooleanByName(column, holder, false);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onItemClick(View view, RecyclerHolder holder) {
        super.onItemClick(view, holder);
        if (!isEnabled() || listener == null) {
            return;
        }
        // While a selection is active, a row tap only goes to onItemClick. Otherwise the configure
        // action is sent first and onItemClick follows it.
        if (rowsClickable && !isSelectionActive()) {
            listener.onItemBound(ACTION_CONFIGURE, view, holder);
        }
        listener.onItemClick(view, holder);
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerHolder holder) {
        // The base class always runs, but an enabled adapter with a listener returns the
        // listener's answer in place of its own.
        boolean result = super.onItemLongClick(view, holder);
        if (isEnabled() && listener != null) {
            return listener.onItemLongClick(view, holder);
        }
        return result;
    }

    public static class EffectHolder extends RecyclerHolder {
        View colorView, useButton, rechargeButton, resetButton, openButton, editButton, deleteButton;
        ImageView iconView;
        TextView titleView, sideView, subView;
        CompoundButton toggle;

        public EffectHolder(View v, InventoryItemListener listener, int viewType) {
            super(v, listener, viewType, false, false);
            colorView = v.findViewById(R.id.bonus_color);
            iconView = (ImageView) v.findViewById(R.id.bonus_icon);
            titleView = (TextView) v.findViewById(R.id.bonus_title);
            sideView = (TextView) v.findViewById(R.id.bonus_side);
            subView = (TextView) v.findViewById(R.id.bonus_sub);
            toggle = (CompoundButton) v.findViewById(R.id.bonus_toggle);
            useButton = v.findViewById(R.id.bonus_use);
            rechargeButton = v.findViewById(R.id.bonus_recharge);
            resetButton = v.findViewById(R.id.bonus_reset);
            openButton = v.findViewById(R.id.bonus_open);
            editButton = v.findViewById(R.id.bonus_edit);
            deleteButton = v.findViewById(R.id.bonus_delete);
            // The reset button reports ACTION_DEACTIVATE and the edit button ACTION_CONFIGURE. The
            // switch reports TOGGLE, which onItemBound turns into activate or deactivate.
            RecyclerEngine.bindClick(useButton, ACTION_USE, this);
            RecyclerEngine.bindClick(rechargeButton, ACTION_RECHARGE, this);
            RecyclerEngine.bindClick(resetButton, ACTION_DEACTIVATE, this);
            RecyclerEngine.bindClick(openButton, ACTION_OPEN, this);
            RecyclerEngine.bindClick(editButton, ACTION_CONFIGURE, this);
            RecyclerEngine.bindClick(deleteButton, ACTION_REMOVE, this);
            RecyclerEngine.bindClick(toggle, TOGGLE, this);
        }
    }
}
