/*
 * Cursor-backed list adapter with three view types: type 0 cards and types 1 and 2 flat group
 * rows. The constructor maps each type to a layout and stores the kept ids, which later gate icons
 * and extra data in the bind methods. SpellViewHolder looks up only the views its type's layout
 * provides. Click, long-click and bind events go to the base class first, then to the optional
 * listener when the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class SpellCursorAdapter extends RecyclerEngine {
    private String idColumn = "_id";
    /**
     * Keys are view types written as strings; values are layout resource ids.
     */
    private ContentValues layoutByType = new ContentValues();
    private InventoryItemListener listener;

    /**
     * Delay passed to animateIn for each new type 0 card; it is static, so it is shared by all
     * instances.
     */
    public static int animationDelay = 50;

    public static class SpellViewHolder extends RecyclerHolder {
        TextView componentsView;
        TextView descriptionView;
        View colorView;
        TextView nameView;
        TextView schoolView;
        ImageView iconView;
        View imageView;
        ImageView extensionIcon;

        /**
         * The type decides which ids are looked up, and fields not set for a type stay null, so
         * binding must match the type. Type 1 shows layRiempitivo; type 2 shows the icon and makes
         * the rotator INVISIBLE, which keeps its space.
         */
        public SpellViewHolder(View view, InventoryItemListener eventListener, int type) {
            super(view, eventListener, type, false, false);
            switch (type) {
                case 0:
                    nameView = (TextView) view.findViewById(R.id.txt1);
                    descriptionView = (TextView) view.findViewById(R.id.txt2);
                    schoolView = (TextView) view.findViewById(R.id.txt3);
                    componentsView = (TextView) view.findViewById(R.id.txt5);
                    colorView = view.findViewById(R.id.rel_1);
                    imageView = view.findViewById(R.id.img1);
                    extensionIcon = (ImageView) view.findViewById(R.id.img2);
                    return;
                case 1:
                    nameView = (TextView) view.findViewById(R.id.text1);
                    descriptionView = (TextView) view.findViewById(R.id.text2);
                    view.findViewById(R.id.layRiempitivo).setVisibility(View.VISIBLE);
                    return;
                case 2:
                    nameView = (TextView) view.findViewById(R.id.text1);
                    descriptionView = (TextView) view.findViewById(R.id.text2);
                    iconView = (ImageView) view.findViewById(R.id.img1);
                    iconView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.recycler_rotator).setVisibility(View.INVISIBLE);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void bindTypeOne(RecyclerHolder holder, int position) {
        SpellViewHolder groupHolder = (SpellViewHolder) holder;
        groupHolder.nameView.setText(cursor.getString(1));
        // Column 2 holds the level; zero or a negative value shows empty text instead of a number.
        int level = getInt(2, holder, false);
        String levelString = "";
        if (level > 0) {
            levelString = levelString + level;
        }
        groupHolder.descriptionView.setText(levelString);
    }

    @Override
    public void bindTypeTwo(RecyclerHolder holder, int position) {
        SpellViewHolder itemHolder = (SpellViewHolder) holder;
        itemHolder.nameView.setText(cursor.getString(1));
        itemHolder.descriptionView.setText(cursor.getString(2));
        // Later checks override earlier ones, so the precedence is kept id 5, then 4, then 3, then
        // 2, and otherwise the x icon. The attribute is resolved with the cancel drawable as
        // fallback.
        int icon = isKept(2) ? R.attr.mio_attr_drawable_icon_hearth_full : R.attr.mio_attr_drawable_icon_x;
        if (isKept(3)) {
            icon = R.attr.mio_attr_drawable_icon_bookmark_full;
        }
        if (isKept(4)) {
            icon = R.attr.mio_attr_drawable_icon_bookmark_empty;
        }
        if (isKept(5)) {
            icon = R.attr.mio_attr_drawable_icon_spell_library;
        }
        itemHolder.iconView.setImageResource(AppUtils.getAttrResourceId(context, icon, R.drawable.ic_cancel_outline_black_48));
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerHolder holder = new SpellViewHolder(inflateLayout(parent, type), this, type);
        // Only type 0 holders animate, and only once, when the holder is created rather than on
        // each bind.
        if (type == 0) {
            animateIn(animationDelay, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
        }
        return holder;
    }

    public void setListener(InventoryItemListener eventListener) {
        listener = eventListener;
    }

    @Override
    public void onItemBound(int position, View v, RecyclerHolder holder) {
        super.onItemBound(position, v, holder);
        if (isEnabled() && listener != null) {
            listener.onItemBound(position, v, holder);
        }
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerHolder holder) {
        // When the adapter is enabled and has a listener, the listener's answer replaces the base
        // class's result.
        boolean handled = super.onItemLongClick(v, holder);
        if (isEnabled() && listener != null) {
            return listener.onItemLongClick(v, holder);
        }
        return handled;
    }

    @Override
    public void onItemClick(View v, RecyclerHolder holder) {
        super.onItemClick(v, holder);
        if (isEnabled() && listener != null) {
            listener.onItemClick(v, holder);
        }
    }

    public SpellCursorAdapter(Context context, Cursor cursor, int... keeps) {
        // Types 1 and 2 share the flat group layout; type 0 uses the card layout.
        layoutByType.put("1", Integer.valueOf(R.layout.recycler_std_group_flat));
        layoutByType.put("2", Integer.valueOf(R.layout.recycler_std_group_flat));
        layoutByType.put("0", Integer.valueOf(R.layout.recycler_std_item_card_squart));
        setKeptIds(keeps);
        init(context, true, false, cursor, layoutByType, idColumn);
        setTypeSixAnimated(true);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position) {
        SpellViewHolder spellHolder = (SpellViewHolder) holder;
        // Columns are looked up by name here, unlike the positional indexes used by the group
        // binders.
        spellHolder.nameView.setText(cursor.getString(cursor.getColumnIndex("nome")));
        String componentsValue = cursor.getString(cursor.getColumnIndex("componenti"));
        if (AppUtils.hasNonBlankText(componentsValue)) {
            spellHolder.componentsView.setText("[" + componentsValue + "]");
        } else {
            spellHolder.componentsView.setText("");
        }
        String descriptionValue = cursor.getString(cursor.getColumnIndex("descrizione"));
        boolean hasDescription = AppUtils.hasNonBlankText(descriptionValue);
        // A blank description hides the view; otherwise the view is shown, filled and passed to
        // the decorator.
        if (!hasDescription) {
            spellHolder.descriptionView.setVisibility(View.GONE);
        }
        if (hasDescription) {
            spellHolder.descriptionView.setVisibility(View.VISIBLE);
            spellHolder.descriptionView.setText(descriptionValue);
            this.getDecorator().decorate(spellHolder.descriptionView);
        }
        spellHolder.schoolView.setText(cursor.getString(cursor.getColumnIndex("scuola")));
        // The colore column is used directly as the background color int.
        spellHolder.colorView.setBackgroundColor(this.cursor.getInt(this.cursor.getColumnIndex("colore")));
        // With kept id 3, the extension icon is hidden when magiaEstemporanea is 1, and the name
        // and description get setStrikethrough true when visibilm_utilizz is nonzero.
        if (isKept(3)) {
            if (getInt(cursor.getColumnIndex("magiaEstemporanea"), holder, false) == 1) {
                spellHolder.extensionIcon.setVisibility(View.GONE);
            } else {
                spellHolder.extensionIcon.setVisibility(View.VISIBLE);
                spellHolder.extensionIcon.setImageResource(AppUtils.getAttrResourceId(this.context, R.attr.mio_attr_drawable_icon_extension, R.drawable.ic_cancel_outline_black_48));
            }
            boolean hidden = getIntByName("visibilm_utilizz", holder, false) == 0;
            AppUtils.setStrikethrough(spellHolder.nameView, !hidden);
            AppUtils.setStrikethrough(spellHolder.descriptionView, !hidden);
        } else if (!isKept(4)) {
            return;
        }
        holder.putExtraInt("tppkGr", cursor.getInt(cursor.getColumnIndex("Tppk_della_Classe")));
    }

}
