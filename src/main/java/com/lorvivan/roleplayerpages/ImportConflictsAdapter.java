/*
 * Shows the rows of an import conflicts list, read from a database cursor, inside a RecyclerEngine
 * list. Group rows sum up how many items of a content type will be created, updated or ignored, or
 * still need checking. Character rows and item rows show the chosen solution, package rows show an
 * info hint, and an optional header holds the action buttons. Header state is kept in fields set
 * by setHeaderState and read by bindCellSize. Binds and clicks pass through the adapter to an
 * optional listener, and in read-only mode no header layout is registered.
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

class ImportConflictsAdapter extends RecyclerEngine {
    /**
     * Static, so one value is shared by every adapter instance; it is the delay passed to
     * animateIn for each holder created in onCreateViewHolder.
     */
    public static int animationDelay = 50;

    /**
     * Header flags written only by setHeaderState: confirmMode shows just the check button,
     * saveMode picks save, backup and terms over cancel, and infoVisible shows the info button
     * outside confirm mode.
     */
    private boolean saveMode, infoVisible, confirmMode;
    private String headerTitle, headerWarning;
    /**
     * Set once in the constructor; when true no header layout is registered, bindCellSize returns
     * at once and row binds hide the subtitle.
     */
    private boolean readOnly;
    private String idColumn = "_id";
    /**
     * Colour of the ColorDrawable used as the placeholder for character icons.
     */
    private int fallbackColor = -19000;
    /**
     * Maps each view type, as a string key, to its layout; it is filled in the constructor before
     * init is handed the map.
     */
    private ContentValues viewTypeLayouts = new ContentValues();
    /**
     * Optional receiver of forwarded binds and clicks; while null the adapter handles them alone.
     */
    private InventoryItemListener listener;

    /**
     * Localized labels read once in the constructor and reused for every row by bindTypeOne and
     * bindTypeTwo.
     */
    private String createNewLabel, updateLabel, ignoreLabel, verifyLabel;
    private String packageTitle, packageTapHint, packageNoneHint;

    /**
     * Holds the views of one row; which fields are set depends on the view type, and a field not
     * looked up for a type stays null, so bind code must only touch fields of the type it binds.
     */
    public static class ViewHolder extends RecyclerHolder {
        LoadingCircleImageView pgIconImage;
        ImageView contentImage;
        TextView descriptionText, countText, iconText;
        TextView titleText;
        TextView subtitleText;
        View checkButton, cancelButton, saveButton, backupButton, infoButton, termsButton;
        View backgroundView;

        public ViewHolder(View itemView, InventoryItemListener listener, int viewType) {
            super(itemView, listener, viewType, false, false);
            switch (viewType) {
                case 0:
                    titleText = (TextView) itemView.findViewById(R.id.txt1);
                    subtitleText = (TextView) itemView.findViewById(R.id.txt2);
                    descriptionText = (TextView) itemView.findViewById(R.id.txt3);
                    contentImage = (ImageView) itemView.findViewById(R.id.img);
                    backgroundView = itemView.findViewById(R.id.bg_1);
                    break;
                case 1:
                    titleText = (TextView) itemView.findViewById(R.id.txt1);
                    countText = (TextView) itemView.findViewById(R.id.txt3);
                    subtitleText = (TextView) itemView.findViewById(R.id.txt2);
                    iconText = (TextView) itemView.findViewById(R.id.pgIconTxt);
                // Type 1 falls through into type 2 so both share the icon and image lookups; the
                // guard keeps type 1 from looking up title and subtitle a second time.
                case 2:
                    if (viewType != 1) {
                        titleText = (TextView) itemView.findViewById(R.id.txt1);
                        subtitleText = (TextView) itemView.findViewById(R.id.txt2);
                    }
                    pgIconImage = (LoadingCircleImageView) itemView.findViewById(R.id.pgIconImg);
                    contentImage = (ImageView) itemView.findViewById(R.id.imgContent);
                    break;
                // Header type, present only when the adapter is not read-only.
                case 8:
                    titleText = (TextView) itemView.findViewById(R.id.txtHeader);
                    subtitleText = (TextView) itemView.findViewById(R.id.txtWarning);
                    checkButton = itemView.findViewById(R.id.btn_check);
                    saveButton = itemView.findViewById(R.id.btn_save);
                    cancelButton = itemView.findViewById(R.id.btn_cancel);
                    backupButton = itemView.findViewById(R.id.btn_backup);
                    infoButton = itemView.findViewById(R.id.btn_info);
                    termsButton = itemView.findViewById(R.id.btn_terms_conditions);

                    // Each button is registered with bindClick under its own code: 1 save, 2
                    // cancel, 3 check, 4 backup, 5 info, 6 terms.
                    bindClick(checkButton, 3, this);
                    bindClick(cancelButton, 2, this);
                    bindClick(saveButton, 1, this);
                    bindClick(backupButton, 4, this);
                    bindClick(infoButton, 5, this);
                    bindClick(termsButton, 6, this);
            }
        }
    }

    /**
     * Dims a row to 0.3 alpha when hasChild is false and restores full alpha otherwise; on restore
     * only the image chosen by isOnContent is reset. It needs countText and iconText, which only
     * type 1 holders have. A parentCount of 5 shows "x5", and zero or less clears the count.
     */
    private void setCountAndAlpha(ViewHolder holder, boolean hasChild, int parentCount, boolean isOnContent) {
        if (hasChild) {
            if (isOnContent)
                holder.pgIconImage.setAlpha(1f);
            else
                holder.contentImage.setAlpha(1f);
            holder.titleText.setAlpha(1f);
            holder.subtitleText.setAlpha(1f);
            holder.iconText.setAlpha(1f);
        } else {
            holder.pgIconImage.setAlpha(.3f);
            holder.contentImage.setAlpha(.3f);
            holder.titleText.setAlpha(.3f);
            holder.subtitleText.setAlpha(.3f);
            holder.iconText.setAlpha(.3f);
        }
        holder.countText.setText(parentCount > 0 ? "x" + parentCount : "");
    }

    /**
     * Turns a solution code into subtitle text; the update and ignore labels get a space and
     * conflictType appended, the new label does not, and any other code gives the no-operation
     * label.
     */
    private String conflictLabel(String solution, String conflictType) {
        switch (solution) {
            case "1_nuovo":
                return getContext().getString(R.string.import_item_new);
            case "2_sovrascrivi":
                return getContext().getString(R.string.import_item_updates) + " " + conflictType;
            case "3_mantieni":
                return getContext().getString(R.string.import_item_ignored) + " " + conflictType;
            default:
                return getContext().getString(R.string.import_item_no_operation);
        }
    }

    /**
     * Binds a group row. A tipo_contenuto of "#characters;" marks a single character, shown with
     * its icon loaded from CharacterDatabase; any other content type is a summary with a type icon
     * and counts for each outcome.
     */
    @Override
    public void bindTypeOne(RecyclerHolder holder, int position) {
        String contentType = cursor.getString(cursor.getColumnIndex("tipo_contenuto")),
                name = cursor.getString(cursor.getColumnIndex("testo_est_1")),
                conflictSolution = cursor.getString(cursor.getColumnIndex("soluzione")),
                conflictType = cursor.getString(cursor.getColumnIndex("testo_int_1"));
        String description;

        boolean appears, mandatory;
        if (contentType.equals("#characters;")) {
            replaceChildIdsOf(holder, 1);

            int id = cursor.getInt(cursor.getColumnIndex("id_esterno"));
            description = conflictLabel(conflictSolution, conflictType);

            ViewHolder realHolder = (ViewHolder) holder;

            realHolder.pgIconImage.setVisibility(View.VISIBLE);
            realHolder.contentImage.setVisibility(View.INVISIBLE);

            realHolder.pgIconImage.loader.setPlaceholder(new ColorDrawable(fallbackColor));
            realHolder.pgIconImage.loader.setLabel(realHolder.iconText, name);
            CharacterDatabase.getInstance(context);
            realHolder.pgIconImage.loader.loadFromDatabase(CharacterDatabase.buildImmagineQuery(id, "pg_icon", true), CharacterDatabase.getInstance(context));

            // A character marked "3_mantieni" is dimmed, and the count of 0 leaves the count text
            // empty.
            appears = !conflictSolution.equals("3_mantieni");
            setCountAndAlpha(realHolder, appears, 0, true);
        } else {
            removeChildIdsFrom(holder, 1);
            // Counts come from the cursor with 0 as the fallback passed to parseIntOr, and
            // testo_int_1 holds the total here. For example, total 10, countNew 3, countUpdates 2
            // and countMatches 4 give confirmableItems 5 and toBeDetermined 10 - (5 + 4) = 1.
            int resourceType,
                    alternativeResource,
                    total = Utils.parseIntOr(0, conflictType),
                    newItems = Utils.parseIntOr(0, cursor.getString(cursor.getColumnIndex("countNew"))),
                    updateItems = Utils.parseIntOr(0, cursor.getString(cursor.getColumnIndex("countUpdates"))),
                    ignoredItems = Utils.parseIntOr(0, cursor.getString(cursor.getColumnIndex("countMatches"))),
                    confirmableItems = newItems + updateItems,
                    toBeDetermined = total - (confirmableItems + ignoredItems);

            description = "";

            // Each part is added only when its count is positive, in the order verify, new,
            // update, ignored; the first part does not build on description, which is still empty
            // here.
            if (toBeDetermined > 0)
                description = Utils.appendNewline(toBeDetermined + " " + verifyLabel);
            if (newItems > 0)
                description = Utils.appendNewline(description + newItems + " " + createNewLabel);
            if (updateItems > 0)
                description = Utils.appendNewline(description + updateItems + " " + updateLabel);
            if (ignoredItems > 0)
                description = description + ignoredItems + " " + ignoreLabel;

            ViewHolder realHolder = (ViewHolder) holder;

            realHolder.pgIconImage.setVisibility(View.INVISIBLE);
            realHolder.contentImage.setVisibility(View.VISIBLE);

            // The icon comes from ImportStyles.iconByType for the content type, resolved as a
            // theme attribute with icon_x as the alternative.
            alternativeResource = R.attr.mio_attr_drawable_icon_x;
            resourceType = ImportStyles.iconByType.getAsInteger(contentType);
            resourceType = Utils.getAttrResourceId(context, resourceType, alternativeResource);
            realHolder.contentImage.setImageResource(resourceType);

            // Cleared so no text from an earlier bind of this holder stays.
            realHolder.iconText.setText("");

            // A group stays fully opaque while anything is left to verify or confirm: in the
            // example 1 + 5 = 6 > 0 and the count reads "x5". A group whose items are all ignored
            // (total 4, countMatches 4) is dimmed and its count cleared.
            mandatory = (toBeDetermined + confirmableItems) > 0;
            setCountAndAlpha(realHolder, mandatory, confirmableItems, false);
        }

        // Read-only rows hide the subtitle and pass the name through appendNewline instead;
        // otherwise the description built above fills the subtitle.
        if (readOnly) {
            name = Utils.appendNewline(name);
            ((ViewHolder) holder).subtitleText.setVisibility(View.GONE);
        } else {
            ((ViewHolder) holder).subtitleText.setVisibility(View.VISIBLE);
            ((ViewHolder) holder).subtitleText.setText(description);
        }
        ((ViewHolder) holder).titleText.setText(name);
    }

    /**
     * Binds the header from the header fields, returning at once in read-only mode, where no
     * header layout exists. Confirm mode shows only the check button and hides the warning;
     * otherwise the warning shows and the other buttons follow saveMode and infoVisible.
     */
    @Override
    public void bindCellSize(RecyclerHolder holder) {
        if (readOnly)
            return;

        ((ViewHolder) holder).titleText.setText(headerTitle);
        ((ViewHolder) holder).subtitleText.setText(headerWarning);

        if (confirmMode) {
            ((ViewHolder) holder).subtitleText.setVisibility(View.GONE);
            ((ViewHolder) holder).checkButton.setVisibility(View.VISIBLE);
            ((ViewHolder) holder).cancelButton.setVisibility(View.GONE);
            ((ViewHolder) holder).saveButton.setVisibility(View.GONE);
            ((ViewHolder) holder).backupButton.setVisibility(View.GONE);
            ((ViewHolder) holder).termsButton.setVisibility(View.GONE);

            ((ViewHolder) holder).infoButton.setVisibility(View.GONE);
        } else {
            ((ViewHolder) holder).subtitleText.setVisibility(View.VISIBLE);
            ((ViewHolder) holder).checkButton.setVisibility(View.GONE);
            if (saveMode) {
                ((ViewHolder) holder).saveButton.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).backupButton.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).termsButton.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).cancelButton.setVisibility(View.GONE);
            } else {
                ((ViewHolder) holder).cancelButton.setVisibility(View.VISIBLE);
                ((ViewHolder) holder).saveButton.setVisibility(View.GONE);
                ((ViewHolder) holder).backupButton.setVisibility(View.GONE);
                ((ViewHolder) holder).termsButton.setVisibility(View.GONE);
            }
            if (infoVisible)
                ((ViewHolder) holder).infoButton.setVisibility(View.VISIBLE);
            else
                ((ViewHolder) holder).infoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a package row. testo_est_1 is the title, with packageTitle used when it is blank, and
     * testo_est_2 is optional extra info. With info, the row gets child ids under code 2, keeps
     * the info as the "pk_infos" extra and shows the info icon with the tap hint. Without it, the
     * children are cleared and the closed-package icon shows with the none hint.
     */
    @Override
    public void bindTypeTwo(RecyclerHolder holder, int position) {
        String head = cursor.getString(cursor.getColumnIndex("testo_est_1")), info = cursor.getString(cursor.getColumnIndex("testo_est_2")), desc;

        if (Utils.hasNonBlankText(info)) {
            replaceChildIdsOf(holder, 2);
            holder.putExtraString("pk_infos", info); // Informazione in più passata alla cella
        } else
            clearChildren(holder);

        ((ViewHolder) holder).pgIconImage.setVisibility(View.INVISIBLE);
        ((ViewHolder) holder).contentImage.setVisibility(View.VISIBLE);

        if (!Utils.hasNonBlankText(head))
            head = packageTitle;

        if (!Utils.hasNonBlankText(info)) {
            ((ViewHolder) holder).contentImage.setImageResource(Utils.getAttrResourceId(this.context, R.attr.mio_attr_drawable_icon_package_closed, R.attr.mio_attr_drawable_icon_x));
            desc = packageNoneHint;
        } else {
            ((ViewHolder) holder).contentImage.setImageResource(Utils.getAttrResourceId(this.context, R.attr.mio_attr_drawable_icon_info, R.attr.mio_attr_drawable_icon_x));
            desc = packageTapHint;
        }

        ((ViewHolder) holder).titleText.setText(head);
        ((ViewHolder) holder).subtitleText.setText(desc);
    }

    /**
     * Fills the layout map, applies keptIds, then calls init with the map, cursor and "_id"
     * column. The header type 8 is added only after readOnly is known and before init.
     */
    public ImportConflictsAdapter(Context context, Cursor cursor, boolean readOnly, int... keptIds) {
        // Types 1 and 2 share the group layout; 0 is the item row and 3 a divider layout.
        viewTypeLayouts.put("1", R.layout.popup_import_conflitti_group);
        viewTypeLayouts.put("2", R.layout.popup_import_conflitti_group);
        viewTypeLayouts.put("0", R.layout.popup_import_conflitti_item);
        viewTypeLayouts.put("3", R.layout.recycler_std_divider_space_half);
        setKeptIds(keptIds);

        this.readOnly = readOnly;
        if (!readOnly)
            viewTypeLayouts.put("8", R.layout.popup_import_conflitti_header);

        this.init(context, false, false, cursor, viewTypeLayouts, idColumn);

        this.setTypeSixAnimated(true);
        this.showConfirmHeader(false); // Instazia i campi senza mostrarli
        this.setSlideAnimated(false);

        this.setExpandAnimated(false);
        this.setTypeThreeAnimated(true);

        this.setTypeTwoHeaderClickable(false);
        this.setAutoCollapse(true);

        // Labels
        this.createNewLabel = getContext().getString(R.string.import_group_to_create_new);
        this.updateLabel = getContext().getString(R.string.import_group_to_update);
        this.ignoreLabel = getContext().getString(R.string.import_group_to_ignore);
        this.verifyLabel = getContext().getString(R.string.import_group_to_verify);

        this.packageTitle = getContext().getString(R.string.import_package_title);
        this.packageTapHint = getContext().getString(R.string.import_package_description_tap);
        this.packageNoneHint = getContext().getString(R.string.import_package_description_none);
    }

    /**
     * Every new holder gets the bottom entrance animation through animateIn with the static delay;
     * the holder receives this adapter as its InventoryItemListener.
     */
    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerHolder holder = new ViewHolder(inflateLayout(parent, viewType), this, viewType);
        this.animateIn(animationDelay, holder.itemView, R.anim.enter_appear_from_bottom_half, 4); // Configura la prima animazione del box
        return holder;
    }

    /**
     * Confirm header: check button only, with no save and no info; animate true also calls
     * notifyChange.
     */
    public void showConfirmHeader(boolean animate) {
        this.setHeaderState(getContext().getString(R.string.import_header_title), getContext().getString(R.string.import_warning_confirm), true, false, false, animate);
    }

    /**
     * Switches to save mode with the same title and warning strings, and always notifies.
     */
    public void showSaveHeader() {
        this.setHeaderState(getContext().getString(R.string.import_header_title), getContext().getString(R.string.import_warning_confirm), false, true, false, true);
    }

    /**
     * False while the confirm header is shown.
     */
    public boolean isEditable() {
        return !this.confirmMode;
    }

    /**
     * A warning is the header in neither confirm nor save mode: its message and the cancel button.
     */
    public boolean isWarningShown() {
        return !this.confirmMode && !this.saveMode;
    }

    /**
     * Goes back to the confirm header the adapter starts with.
     */
    public void hideWarning(boolean animate) {
        showConfirmHeader(animate);
    }

    /**
     * Stores the header texts and flags. Only when animate is true does it call notifyChange;
     * otherwise the new state appears the next time the header is bound. confirmMode is checked
     * first in bindCellSize, so passing both mode flags true shows the confirm layout.
     */
    public void setHeaderState(String headerTitle, String headerWarning, boolean showConfirmMode, boolean showConfirmAndSaveMode, boolean showInfo, boolean animate) {
        this.headerTitle = headerTitle;
        this.headerWarning = headerWarning;

        this.confirmMode = showConfirmMode;
        this.saveMode = showConfirmAndSaveMode;
        this.infoVisible = showInfo;

        if (animate)
            this.notifyChange();
    }

    /**
     * Replaces any earlier listener; null stops forwarding.
     */
    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    /**
     * Calls super first. When a type 2 row is bound, it resets the header to confirm mode and
     * refreshes, then forwards to the listener if isEnabled() is true and a listener is set.
     */
    @Override
    public void onItemBound(int type, View created, RecyclerHolder holder) {
        super.onItemBound(type, created, holder);
        if (type == 2)
            this.showConfirmHeader(true);
        if (this.isEnabled() && this.listener != null)
            this.listener.onItemBound(type, created, holder);
    }

    /**
     * super is always called first; when the event is forwarded, the listener's result replaces
     * super's.
     */
    @Override
    public boolean onItemLongClick(View v, RecyclerHolder holder) {
        boolean value = super.onItemLongClick(v, holder);
        if (this.isEnabled() && this.listener != null)
            return this.listener.onItemLongClick(v, holder);
        return value;
    }

    @Override
    public void onItemClick(View v, RecyclerHolder holder) {
        super.onItemClick(v, holder);
        if (this.isEnabled() && this.listener != null)
            this.listener.onItemClick(v, holder);
    }

    /**
     * Binds an item row: testo_est_2, read through getIntOr with -1 as the fallback, goes to
     * CharacterDatabase.getEditionLabel for the description text, and testo_est_1 is the title.
     */
    @Override
    public void bindDefaultSelected(RecyclerHolder holder, int position) {
        int edition = getIntOr(this.cursor.getColumnIndex("testo_est_2"), holder, false, -1);
        String label = CharacterDatabase.getEditionLabel(edition, "");

        ViewHolder fixedHolder = (ViewHolder) holder;

        fixedHolder.descriptionText.setText(label);
        fixedHolder.titleText.setText(cursor.getString(cursor.getColumnIndex("testo_est_1")));

        String conflictSolution = cursor.getString(cursor.getColumnIndex("soluzione")),
                conflictDescription = cursor.getString(cursor.getColumnIndex("testo_int_1"));

        String solution;

        // Read-only rows hide the subtitle and are always styled as "3_mantieni", whatever
        // solution is stored; otherwise the stored solution drives both the subtitle and the
        // styling.
        if (readOnly) {
            ((ViewHolder) holder).subtitleText.setVisibility(View.GONE);
            solution = "3_mantieni";
        } else {
            ((ViewHolder) holder).subtitleText.setVisibility(View.VISIBLE);
            solution = conflictSolution;
            ((ViewHolder) holder).subtitleText.setText(this.conflictLabel(solution, conflictDescription));
        }

        // ImportStyles picks the icon and background colour from the solution code.
        ImportStyles.setImageViewIcon(this.getContext(), solution, fixedHolder.contentImage);
        ImportStyles.setViewBackgroundColor(getContext(), solution, fixedHolder.backgroundView);
    }
}
