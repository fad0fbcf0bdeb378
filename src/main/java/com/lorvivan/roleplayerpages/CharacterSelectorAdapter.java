/*
 * Binds rows of a Cursor-backed character picker onto RecyclerEngine, choosing one of five layouts
 * by view type and filling in the name, description, card tint and an icon loaded from
 * CharacterDatabase. Cursor columns are read by index: 0 is the id, 2 the name, 3 the description,
 * 4 a timestamp shown as the creation date, and 5 text that is only checked for being blank.
 * bindDefaultSelected decides per row whether to swap in another id, change the description or add
 * child ids, then passes the row to bindCharacter, which does all view writes for type 0 and 1
 * rows. Group rows get a fixed title per super-group id. Click, long-click and bind events go to
 * the engine first and then to an optional InventoryItemListener while the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

class CharacterSelectorAdapter extends RecyclerEngine {
    /**
     * Passed to every animateIn call so all created holders share one animation key.
     */
    public static int animationKey = 55;
    /**
     * addMode switches the footer to an "add" row; showEffects only changes which description
     * string bindDefaultSelected passes on.
     */
    private boolean addMode, showEffects;
    /**
     * Maps each view type, as a string key, to its layout resource; init receives this map and
     * inflateLayout picks from it.
     */
    private ContentValues layoutByType = new ContentValues();
    private InventoryItemListener listener;
    /**
     * idColumn names the cursor column that init uses as the row id.
     */
    private String idColumn = "_id", searchText = null;
    /**
     * Holds the per-id icon placeholder colours read in bindCharacter.
     */
    private SharedPreferences preferences;

    private void setCardColor(boolean kept, CharacterViewHolder holder) {
        // Kept ids get the divider colour, others the card background.
        tintView(holder.cardView, kept ? R.attr.mio_attr_divider_color : R.attr.cardBackgroundColor);
    }

    /**
     * Non-null id_, name and desc override the values read from the cursor. The icon load is
     * cancelled before every rebind so that a recycled holder does not receive a bitmap from an
     * older row's task.
     */
    private void bindCharacter(Integer id_, String name, String desc, RecyclerHolder recyclerHolder) {
        String desc2;
        CharacterViewHolder holder = (CharacterViewHolder) recyclerHolder;
        int id = getInt(0, holder, false);
        if (id_ != null) {
            id = id_.intValue();
        }
        String defaultName = getString(2, holder, false);
        if (name == null) {
            name = defaultName;
        }
        holder.nameView.setText(name);
        // With no override, column 3 is used. When selection is active and column 5 is blank, a
        // new line is added with the create-date label and the formatted column 4 time, e.g.
        // "Knight" becomes "Knight\n<label> <date>".
        if (desc == null) {
            desc2 = getString(3, holder, false);
            boolean notes_ = Utils.hasNonBlankText(getString(5, holder, false));
            if (isSelectionActive() && !notes_) {
                desc2 = desc2 + (Utils.appendNewline("") + context.getString(R.string.character_create_date) + " " + Utils.formatDate(getLong(4, holder, false), true));
            }
        } else {
            desc2 = desc;
        }
        holder.detailView.setText(desc2);
        setCardColor(isKept(id), holder);
        // This id gets a theme icon instead of a database image, and returning here skips the
        // colour placeholder and the load.
        if (id == -4000001) {
            holder.iconView.loader.cancelLoad();
            Utils.setIconAttr(context, holder.iconView, R.attr.mio_attr_drawable_icon_target);
            return;
        }
        holder.iconView.loader.cancelLoad();
        // Each id gets its own placeholder colour from preferences, so a row keeps the same colour
        // across binds until its image arrives or when no image exists.
        int color = Utils.getOrCreatePrefColor(id, context, preferences);
        holder.iconView.loader.setPlaceholder(new ColorDrawable(color));
        // The label shows the name over the placeholder; the loader hides it once a bitmap is
        // shown.
        holder.iconView.loader.setLabel(holder.iconLabel, name);
        // On a holder's first bind, flag 4 is added so the loaded icon fades in. effectsShown is
        // then true, so later binds of the same holder remove the flag and load without the fade.
        if (CharacterViewHolder.getEffectsShown(holder)) {
            holder.iconView.loader.removeFlags(4);
        } else {
            CharacterViewHolder.setEffectsShown(holder, true);
            holder.iconView.loader.addFlags(4);
        }
        ImageLoadingController imageLoadingController = holder.iconView.loader;
        CharacterDatabase.getInstance(context);
        // Option 1 asks the loader to dim the placeholder with its alpha until the bitmap arrives.
        imageLoadingController.loadFromDatabase(CharacterDatabase.buildImmagineQuery(id, "pg_icon", false), CharacterDatabase.getInstance(context), 1);
    }

    @Override
    public void bindFooterHeight(RecyclerHolder recyclerHolder) {
        // Outside add mode the engine's own footer binding applies. In add mode the footer shows
        // columns 2 and 3 with the add icon and no overflow button.
        if (!addMode) {
            super.bindFooterHeight(recyclerHolder);
            return;
        }
        CharacterViewHolder holder = (CharacterViewHolder) recyclerHolder;
        String name = getString(2, recyclerHolder, false);
        String desc = getString(3, recyclerHolder, false);
        holder.nameView.setText(name);
        holder.detailView.setText(desc);
        holder.iconView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, Utils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_add, R.drawable.ic_cancel_outline_black_48)));
        holder.moreButton.setVisibility(View.GONE);
    }

    @Override
    public void bindTypeOne(RecyclerHolder recyclerHolder, int position) {
        CharacterViewHolder holder = (CharacterViewHolder) recyclerHolder;
        // The overflow button is shown only when getNextType returns 0 for this holder.
        holder.moreButton.setVisibility(getNextType(recyclerHolder, -1) == 0 ? View.VISIBLE : View.GONE);
        bindDefaultSelected(recyclerHolder, position);
    }

    @Override
    public void bindTypeTwo(RecyclerHolder recyclerHolder, int position) {
        int superGroup;
        CharacterViewHolder holder = (CharacterViewHolder) recyclerHolder;
        try {
            // The super-group id comes from the item id. If reading it throws, the failure is
            // logged and the row is left unbound.
            superGroup = (int) getItemIdOf(recyclerHolder);
        } catch (Exception exe_) {
            Utils.logDebug("RecyclerAdapterCharacters.onBindSuperGroup errore: " + exe_.getMessage());
            return;
        }

        // Ids other than these four leave the name view unchanged.
        switch (superGroup) {
            case -4000000:
                holder.nameView.setText(R.string.character_target_group_others);
                break;
            case -3000000:
                holder.nameView.setText(R.string.character_target_group_local);
                break;
            case -2000000:
                holder.nameView.setText(R.string.character_target_group_party);
                break;
            case -1000000:
                holder.nameView.setText(R.string.character_target_group_self);
                break;
        }
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CharacterViewHolder holder = new CharacterViewHolder(inflateLayout(parent, viewType), this, viewType);
        // Types 0 and 1 animate only the card; every other type animates the whole item view.
        switch(holder.viewType) {
            case 0:
            case 1:
                animateIn(animationKey, holder.cardView, R.anim.enter_appear_from_bottom_half, 4);
                break;
            default:
                animateIn(animationKey, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
                break;
        }
        return holder;
    }

    public void setShowEffects(boolean showEffects) {
        this.showEffects = showEffects;
    }

    /**
     * Caches the views of one row. Which fields are set depends on the view type, so the fields a
     * type does not use stay null.
     */
    public static class CharacterViewHolder extends RecyclerHolder {
        TextView detailView, iconLabel, nameView;
        View moreButton;
        CardView cardView;
        LoadingCircleImageView iconView;
        /**
         * Starts false and is set to true on the first bindCharacter call, which decides whether
         * the icon fade flag is added or removed.
         */
        private boolean effectsShown = false;
        static boolean getEffectsShown(CharacterViewHolder holder) {
            return holder.effectsShown;
        }
        static void setEffectsShown(CharacterViewHolder holder, boolean shown) {
            holder.effectsShown = shown;
        }
        public CharacterViewHolder(View v_, InventoryItemListener l_, int viewType) {
            super(v_, l_, viewType, false, true);
            // Type 1 wires the overflow click with id 1 and then falls through to bind the card
            // views that it shares with type 0.
            switch (viewType) {
                case 1:
                    moreButton = v_.findViewById(R.id.btn_more);
                    RecyclerEngine.bindClick(moreButton, 1, this);
                    // falls through: type 1 binds the card views as well
                case 0:
                    cardView = (CardView) v_.findViewById(R.id.card);
                    nameView = (TextView) v_.findViewById(R.id.txt1);
                    detailView = (TextView) v_.findViewById(R.id.txt2);
                    iconLabel = (TextView) v_.findViewById(R.id.pgIconTxt);
                    iconView = (LoadingCircleImageView) v_.findViewById(R.id.pgIconImg);
                    iconView.setDefaultBorder(0);
                    Utils.marqueeText(detailView);
                    return;
                case 2:
                    nameView = (TextView) v_.findViewById(R.id.text1);
                    v_.findViewById(R.id.layRiempitivo).setVisibility(View.VISIBLE);
                    return;
                case 8:
                    nameView = (TextView) v_.findViewById(R.id.txtHeader);
                    detailView = (TextView) v_.findViewById(R.id.txtHeaderSide);
                    return;
                case 9:
                    // For type 9, any failure while binding views (for example, a view missing
                    // from the layout) is swallowed, and the fields not yet assigned stay null.
                    try {
                        nameView = (TextView) v_.findViewById(R.id.txt1);
                        detailView = (TextView) v_.findViewById(R.id.txt2);
                        iconView = (LoadingCircleImageView) v_.findViewById(R.id.pgIconImg);
                        iconView.setDefaultBorder(0);
                        moreButton = v_.findViewById(R.id.btn_more);
                    } catch (Exception e) {
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemBound(int viewType, View v_, RecyclerHolder holder) {
        super.onItemBound(viewType, v_, holder);
        // Nothing further happens while the adapter is disabled, not even the group toggle. The
        // second check also guards the forward to the listener.
        if (!isEnabled()) {
            return;
        }
        // Binding a type 1 row toggles its group.
        if (viewType == 1) {
            toggleGroupOfHolder(holder);
        }
        if (!isEnabled() || listener == null) {
            return;
        }
        listener.onItemBound(viewType, v_, holder);
    }

    @Override
    public boolean onItemLongClick(View v_, RecyclerHolder holder) {
        // The engine's result is returned only when there is no active listener; otherwise the
        // listener's answer replaces it.
        boolean handled_ = super.onItemLongClick(v_, holder);
        if (!isEnabled() || listener == null) {
            return handled_;
        }
        return listener.onItemLongClick(v_, holder);
    }

    @Override
    public void onItemClick(View v_, RecyclerHolder holder) {
        super.onItemClick(v_, holder);
        if (!isEnabled() || listener == null) {
            return;
        }
        listener.onItemClick(v_, holder);
    }

    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position) {
        String desc;
        int id = getInt(0, holder, false);
        // Child ids from an earlier bind are cleared first, because this holder may be reused for
        // a different row.
        clearChildren(holder);
        if (showEffects) {
            desc = context.getString(R.string.character_target_with_effects);
        } else {
            desc = null;
        }
        // For this id, getOrDefault(0, -1) can give a replacement id. -1 means none, so the row
        // falls through to normal binding.
        if (id == -1000001) {
            int id2 = getOrDefault(0, -1);
            if (id2 != -1) {
                bindCharacter(id2, null, desc, holder);
                return;
            }
        }
        // This id also uses the "no effects" text when showEffects is set, and registers child ids
        // with argument 1.
        if (id == -4000001) {
            if (showEffects) {
                desc = context.getString(R.string.character_target_no_effects);
            }
            addChildIdsOf(holder, 1);
        }
        bindCharacter(null, null, desc, holder);
    }

    public CharacterSelectorAdapter(Context context_, boolean addMode_, SharedPreferences prefs_, boolean useSuperGroups, Cursor currentQuery, int... keepIds) {
        // Keys match the view types handled in CharacterViewHolder and onCreateViewHolder.
        layoutByType.put("8", Integer.valueOf(R.layout.character_selector_list_header));
        layoutByType.put("2", Integer.valueOf(R.layout.recycler_std_group_flat));
        layoutByType.put("1", Integer.valueOf(R.layout.character_selector_item));
        layoutByType.put("0", Integer.valueOf(R.layout.character_selector_item_min));
        layoutByType.put("9", Integer.valueOf(R.layout.character_selector_item_flat));
        searchText = null;
        showEffects = false;
        // Kept ids are set before init so that the first bind already tints kept cards.
        setKeptIds(keepIds);
        init(context_, false, useSuperGroups, currentQuery, layoutByType, idColumn);
        setHasStableIds(true);
        addMode = addMode_;
        // The type 9 entry is removed after init when add mode is off.
        if (!addMode_) {
            layoutByType.remove("9");
        }
        setTypeOneHeaderClickable(false);
        setTypeOneSelectable(true);
        setAutoCollapse(true);
        enableHeader(true);
        setCellSize(RecyclerEngine.getFixedSpacing(getContext()));
        setSelectAll(true);
        preferences = prefs_;
    }
}
