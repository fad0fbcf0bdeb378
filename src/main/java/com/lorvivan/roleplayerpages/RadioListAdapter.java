/*
 * Shows cursor rows as a single-choice list: each row displays a name and a type icon and checks
 * its radio button when its type equals the selected type. Binding stores the row's type in the
 * holder's extras, and a click reads it back to change the selection. Row events go to the base
 * class first and then, only while the adapter is enabled, to an optional InventoryItemListener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

class RadioListAdapter extends RecyclerEngine {
    /**
     * Used as the animation key in onCreateViewHolder, where the parameter of the same name hides
     * it, hence the class-qualified reference.
     */
    public static int viewType = 50;
    /**
     * Written in bindDefaultSelected and read in onItemClick; both must use this same key for a
     * click to find the row's type.
     */
    public static String typeExtraKey = "tipoOggettoScelto";
    private String idColumn = "_id";
    private ContentValues values = new ContentValues();
    private int selectedType;
    private InventoryItemListener listener;

    public int getSelectedType() {
        return selectedType;
    }

    @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerEngine.RecyclerHolder itemHolder = new ItemViewHolder(inflateLayout(parent, viewType), this, viewType);
        animateIn(RadioListAdapter.viewType, itemHolder.itemView, R.anim.enter_appear_from_top_half, 4);
        return itemHolder;
    }

    /**
     * Imposta il listener per gli eventi sulle righe.
     *
     * @param listener Listener per gli eventi sulle righe.
     */
    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    /**
     * Imposta il tipo selezionato.
     *
     * @param selectedType Tipo da selezionare.
     */
    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemBound(int position, View itemView, RecyclerEngine.RecyclerHolder holder) {
        super.onItemBound(position, itemView, holder);

        if (isEnabled() && listener != null) {
            listener.onItemBound(position, itemView, holder);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onItemLongClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
        boolean handled = super.onItemLongClick(itemView, holder);

        if (isEnabled() && listener != null) {
            // With a listener attached, its answer replaces the base class's result, though the
            // base handler has already run.
            return listener.onItemLongClick(itemView, holder);
        }

        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(View itemView, RecyclerEngine.RecyclerHolder holder) {
        // Legge il tipo cliccato.
        int value = holder.getExtraInt(RadioListAdapter.typeExtraKey, -1);

        // Clicking the row that is already selected does nothing: no notifyChange, no base click
        // and no listener call.
        if (value == getSelectedType()) {
            // Se è già selezionato, non si farà niente.
            return;
        }

        // Imposta il valore e aggiorna i radio button.
        setSelectedType(value);
        notifyChange();
        super.onItemClick(itemView, holder);

        if (isEnabled() && listener != null) {
            listener.onItemClick(itemView, holder);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindDefaultSelected(RecyclerEngine.RecyclerHolder holder, int position) {
        // Setta i valori.
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Reads the type and name columns of the inherited cursor; two rows sharing a type both
        // show as checked.
        int itemType = cursor.getInt(cursor.getColumnIndex("tipo"));
        String itemName = cursor.getString(cursor.getColumnIndex("nome"));
        itemHolder.nameText.setText(itemName);
        itemHolder.iconView.setImageResource(AppUtils.getAttrResourceId(context, InventoryActivity.getItemTypeIconAttr(itemType), R.attr.mio_attr_drawable_icon_x));
        // Stored here so onItemClick can recover the clicked row's type without touching the
        // cursor.
        holder.putExtraInt(typeExtraKey, itemType);

        // Visualizza il radio button e spunta il tipo selezionato previamente.
        itemHolder.radioButton.setVisibility(View.VISIBLE);
        itemHolder.radioButton.setChecked(itemType == getSelectedType());
    }

    /**
     * The layout map has a single entry under key "0", so view type 0 is the only one with a
     * layout, and ItemViewHolder looks up its views only for that type.
     */
    public RadioListAdapter(Context context, int selectedType, Cursor cursor, int... keptIds) {
        // Layout per le righe di tipo 0.
        values.put(0 + "", R.layout.recycler_std_item_radiobutton_full);
        this.selectedType = -1;
        setKeptIds(keptIds);
        init(context, false, false, cursor, values, idColumn);
        setTypeSixAnimated(true);
        setSelectedType(selectedType);
    }

    /**
     * Classe che rappresenta un template di riga.
     */
    public static class ItemViewHolder extends RecyclerEngine.RecyclerHolder {
        // Campi del template.
        TextView nameText;
        ImageView iconView;
        RadioButton radioButton;

        public ItemViewHolder(View itemView, InventoryItemListener listener, int viewType) {
            super(itemView, listener, viewType, false, false);

            // For any other view type the three fields stay null and bindDefaultSelected would
            // fail on them, so every row must use type 0.
            if (viewType == 0) {
                nameText = itemView.findViewById(R.id.txt1);
                iconView = itemView.findViewById(R.id.imgContent);
                radioButton = itemView.findViewById(R.id.rb1);
            }
        }
    }
}
