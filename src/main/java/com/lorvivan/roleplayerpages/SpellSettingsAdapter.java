/*
 * Lists classes for the spell settings screen as group rows, class rows, nested class rows and one
 * multiclass row. Each bind reads the row's columns by name and adds a numbered marker through
 * addChildIdsOf. It then picks text, switch state, colour and icon from three flags: spellbook
 * shown, specialized and spellcaster. onItemClick later tests markers 4 and 3 and reports those
 * taps as codes 6 and 5. Switch changes are reported as codes 1 and 2. All of these codes go
 * through onItemBound to the listener.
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

class SpellSettingsAdapter extends RecyclerEngine {
    private ContentValues viewTypes;
    private String idColumn = "_id";
    private InventoryItemListener listener;
    /**
     * These static fields are shared by every instance. dimAlpha is read when a holder is built,
     * so a change affects only holders created afterwards.
     */
    public static int animDuration=80;
    public static float dimAlpha = 0.9f;
    /**
     * Static and refilled with the same entries by each constructor; keys 2, 3 and 4 share grey,
     * and keys 1 and 5 share blue.
     */
    public static ContentValues colorMap = new ContentValues();

    public SpellSettingsAdapter (Context ctx, boolean keptAnimation, Cursor cur, int ... keptIds) {
        viewTypes = new ContentValues();
        viewTypes.put("1", R.layout.recycler_std_group_flat);
        viewTypes.put("0", R.layout.recycler_std_item_card_squart);
        viewTypes.put("3", R.layout.recycler_std_item_nested_card_squart);
        viewTypes.put("4", R.layout.recycler_std_item_card_squart);
        colorMap.put("1",R.color.miocol_desaturato_blu);
        colorMap.put("6",R.color.miocol_desaturato_verde); //multiclasse
        colorMap.put("5",R.color.miocol_desaturato_blu);
        colorMap.put("2",R.color.miocol_grigio);
        colorMap.put("3",R.color.miocol_grigio);
        colorMap.put("4",R.color.miocol_grigio);
        setKeptIds(keptIds);
        init(ctx, false, keptAnimation, cur, viewTypes, idColumn);
        setTypeSixAnimated(true);
        setFooterEnabled(true);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int i) {
        SpellSettingViewHolder vh = (SpellSettingViewHolder)holder;
        // Marker 5 is added by bindTypeThreeSelected before it calls this method, so only nested
        // rows are painted as children.
        boolean isChild = containsAllChildren(vh,5);

        // TRUE matches in any letter case. A row is specialized when tppk_specializzato holds
        // anything but -1, and it is a spellcaster when any of the four casting columns reads
        // TRUE.
        boolean isEnabled = getStringByName("spellbook_visibile", vh,false).equalsIgnoreCase("TRUE");
        //spec gemella?
        boolean isSpecialized = (getIntByName("tppk_specializzato", vh,false)!=-1);
        //classe di lancio?
        boolean isSpellcaster = getStringByName("MagiaCariche", vh,false).equalsIgnoreCase("TRUE")
                || getStringByName("MagiaCircoli", vh,false).equalsIgnoreCase("TRUE")
                || getStringByName("MagiaDivina", vh,false).equalsIgnoreCase("TRUE")
                || getStringByName("PoteriPsichici", vh,false).equalsIgnoreCase("TRUE")
                ;
        // Exactly one marker is added, and a shown spellbook wins. Such a row gets 1 even when it
        // is not a spellcaster; otherwise it is 4 for non-spellcasters, 3 for specialized rows and
        // 2 for the rest.
        if(isEnabled) {
            addChildIdsOf(vh, 1);
        } else if(!isSpellcaster) {
            addChildIdsOf(vh, 4);
        } else if(isSpecialized) {
            addChildIdsOf(vh, 3);
        } else {
            addChildIdsOf(vh, 2);
        }
        //pulsante --> se classe spellcaster e non spec gemella, allora si. classe spellcaster + spec gemella, è disattivato. classe non spellcaster, disattivato
        vh.toggle.setOnCheckedChangeListener(null);
        // The old listener was detached just above because setChecked on a CompoundButton fires
        // any attached listener, which would report a change while rebinding. The switch is shown
        // for an enabled row, or for a spellcaster that is not specialized.
        boolean shouldHaveButton = (isSpellcaster && !isSpecialized) || isEnabled;
        vh.title.setText(getStringByName("Nome", vh,false));

        //se mostrabile
        if(shouldHaveButton) {
            vh.toggle.setVisibility(View.VISIBLE);
            vh.toggle.setEnabled(true);
            vh.toggle.setChecked(isEnabled);
            vh.subtitle.setText(isEnabled ? R.string.spell_sett_configure_class : R.string.spell_sett_enable_class);
            vh.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on reports code 1 and then sets it back off with the
                    // listener detached, so the reset does not also report code 2. The listener is
                    // then reattached as this. Turning the switch off reports code 2.
                    if(isChecked) {
                        onItemBound(1, vh.itemView, vh);
                        vh.toggle.setOnCheckedChangeListener(null);
                        vh.toggle.setChecked(false);
                        vh.toggle.setOnCheckedChangeListener(this);
                    } else {
                        onItemBound(2, vh.itemView, vh);
                    }
                }
            });
        } else {
            // Without a switch, the subtitle holds a short hint: one for non-spellcasters and
            // another for specialized spellcasters.
            vh.toggle.setVisibility(View.GONE);
            vh.toggle.setEnabled(false);
            if(!isSpellcaster) {
                vh.subtitle.setText(R.string.spell_sett_hint_unavailable_class_behavior_short);
            } else if(!isSpecialized) {
                vh.subtitle.setText("");
            } else {
                vh.subtitle.setText(R.string.spell_sett_hint_unavailable_class_unified_short);
            }
        }
        //colore riga
        if(isChild) {
            // Colours and icons follow this priority: a child row is blue with the link icon, then
            // a shown spellbook is blue, then a row without a switch is grey with the x icon, and
            // any other row is grey with the spell library icon.
            vh.background.setBackgroundColor(ContextCompat.getColor(getContext(), colorMap.getAsInteger("5")));
            vh.icon.setImageResource(AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_link, R.attr.mio_attr_drawable_icon_x));
        }else if(isEnabled) {
            vh.background.setBackgroundColor(ContextCompat.getColor(getContext(), colorMap.getAsInteger("1")));
            vh.icon.setImageResource(AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_spell_library, R.attr.mio_attr_drawable_icon_x));
        }else if(!shouldHaveButton) {
            vh.background.setBackgroundColor(ContextCompat.getColor(getContext(), colorMap.getAsInteger("4")));
            vh.icon.setImageResource(AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_x, R.attr.mio_attr_drawable_icon_x));
        }else {
            vh.background.setBackgroundColor(ContextCompat.getColor(getContext(), colorMap.getAsInteger("2")));
            vh.icon.setImageResource(AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_spell_library, R.attr.mio_attr_drawable_icon_x));
        }
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerHolder vh = new SpellSettingViewHolder(inflateLayout(viewGroup,type),this, type);
        // Group rows of type 1 appear without animation; other rows use the top-half enter
        // animation over animDuration.
        if(type!=1) {
            animateIn(animDuration, vh.itemView, R.anim.enter_appear_from_top_half, 4);
        }
        return vh;
    }

    @Override
    public void bindTypeFour(RecyclerHolder holder, int position) {
        SpellSettingViewHolder vh = (SpellSettingViewHolder)holder;
        // Marker 6 is not one of the markers onItemClick tests.
        addChildIdsOf(vh, 6);

        vh.title.setText(getContext().getString(R.string.spell_sett_multiclass_title));

        vh.subtitle.setText(getContext().getString(R.string.spell_sett_multiclass_tips));

        vh.background.setBackgroundColor(ContextCompat.getColor(getContext(),colorMap.getAsInteger("6")));

        vh.icon.setImageResource(AppUtils.getAttrResourceId(
                getContext(),
                R.attr.mio_attr_drawable_icon_settings_levels,
                R.attr.mio_attr_drawable_icon_x));

        // The switch is detached before being checked and hidden, so the multiclass row never
        // reports a switch change.
        vh.toggle.setOnCheckedChangeListener(null);
        vh.toggle.setChecked(true);
        vh.toggle.setVisibility(View.GONE);
    }

    @Override
    public void bindTypeOne(RecyclerHolder holder, int position) {
        SpellSettingViewHolder vh = (SpellSettingViewHolder)holder;
        vh.title.setText(getStringByName("Nome", vh,false));
    }

    @Override
    public void bindTypeThreeSelected(RecyclerHolder holder, int position) {
        // Adds marker 5 before delegating so the shared binder paints this row as a child.
        addChildIdsOf(holder, 5);
        bindDefaultSelected(holder, position);
    }

    @Override
    public void onItemBound(int position, View v, RecyclerHolder vh) {
        super.onItemBound(position, v, vh);
        if(isEnabled()&&listener!=null) {
            listener.onItemBound(position, v, vh);
        }
    }

    public void setListener(InventoryItemListener listener) {
        this.listener=listener;
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerHolder vh) {
        boolean answer = super.onItemLongClick(v, vh);
        if(isEnabled()&&listener!=null) {
            answer = listener.onItemLongClick(v, vh);
        }
        return answer;
    }

    @Override
    public void onItemClick(View view, RecyclerHolder vh) {
        // Marker 4 is tested first. A row marked 4 reports code 6 and a row marked 3 reports code
        // 5, and neither gets the normal click handling.
        if (containsAllChildren(vh, 4)) {
            onItemBound(6, vh.itemView, vh);
        } else if (containsAllChildren(vh, 3)) {
            onItemBound(5, vh.itemView, vh);
        } else {
            super.onItemClick(view, vh);
            if (isEnabled() && listener != null) {
                listener.onItemClick(view, vh);
            }
        }
    }


    public static class SpellSettingViewHolder extends RecyclerHolder {


        TextView title, subtitle;
        CompoundButton toggle;
        ImageView icon;
        View background;

        public SpellSettingViewHolder(View itemView, InventoryItemListener listener, int type) {
            // Types 0, 3 and 4 get the card set-up with a dimmed background and a visible icon.
            // Type 1 finds only the title and hides the filler view while keeping its space,
            // leaving the other fields null.
            super(itemView, listener, type, false,false);

            switch (type) {
                case 4:
                case 3:
                case 0:
                    title = (TextView) itemView.findViewById(R.id.txt1);
                    subtitle = (TextView) itemView.findViewById(R.id.txt2);
                    background = itemView.findViewById(R.id.rel_1);
                    background.setAlpha(dimAlpha);
                    toggle = (CompoundButton)itemView.findViewById(R.id.sw1);
                    icon = (ImageView)itemView.findViewById(R.id.img1);
                    icon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    title = (TextView) itemView.findViewById(R.id.text1);
                    itemView.findViewById(R.id.layRiempitivo).setVisibility(View.INVISIBLE);
                    break;
            }

        }
    }
}
