/*
 * Binds settings rows from a cursor into a list, picking a layout for each row's view type from
 * the layoutIds map. The map's keys are view-type numbers held as strings. SettingsViewHolder
 * looks up the child views for that type, and the bind methods fill them from named columns. A
 * missing value or the literal text "null" hides the matching view. Type five rows turn the KEY
 * column and a "[tr]" title marker into star, cup and translator badges, and they follow the
 * loading flag. Click, long-click and bound events go to the base class first, then to an optional
 * external listener while the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

class SettingsListAdapter extends RecyclerEngine {
/**
 * Caches the child views of one row for its view type. Fields that the type does not look up stay
 * null, so a bind method may only touch the fields its own type sets: type 4 has no subtitleView,
 * and only types 0 and 3 have the switch and radio views.
 */
public static class SettingsViewHolder extends RecyclerHolder {
TextView titleView, subtitleView;
ImageView iconView;
SwitchCompat switchView;
RadioGroup radioGroup;
RadioButton radio1, radio2, radio3, radio4;
View separatorView;
View rankingLayout, star1View, star2View, star3View, star4View, star5View, cupView, translatorView;
/**
 * Copied from the adapter's checkableMode when the holder is created; bindDefaultSelected uses it
 * to choose the entrance animation.
 */
boolean checkable;

public SettingsViewHolder(View v, InventoryItemListener listener, int viewType, boolean checkable) {
    super(v, listener, viewType, false, false);
    this.checkable = checkable;
    switch (viewType) {
        // Types 0 and 3 both inflate settings_item, so they share these lookups; only type 3 goes
        // on to marquee the subtitle.
        case 0:
        case 3:
            iconView = (ImageView) v.findViewById(R.id.imageView);
            titleView = (TextView) v.findViewById(R.id.txt1);
            subtitleView = (TextView) v.findViewById(R.id.txt2);
            switchView = (SwitchCompat) v.findViewById(R.id.switch1);
            radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
            radio1 = (RadioButton) v.findViewById(R.id.rb1);
            radio2 = (RadioButton) v.findViewById(R.id.rb2);
            radio3 = (RadioButton) v.findViewById(R.id.rb3);
            radio4 = (RadioButton) v.findViewById(R.id.rb4);
            if (viewType != 3)
                break;
            Utils.marqueeText(subtitleView);
            break;
        case 1:
            titleView = (TextView) v.findViewById(R.id.text1);
            subtitleView = (TextView) v.findViewById(R.id.text2);

            iconView = (ImageView) v.findViewById(R.id.img1);
            iconView.setVisibility(View.VISIBLE);

            // Type 1 reuses a generic group layout: the rotator is made INVISIBLE, so it keeps its
            // space, and the filler layout is shown.
            v.findViewById(R.id.recycler_rotator).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.layRiempitivo).setVisibility(View.VISIBLE);
            break;
        case 2:
            iconView = (ImageView) v.findViewById(R.id.imgContent);
            titleView = (TextView) v.findViewById(R.id.txt1);
            subtitleView = (TextView) v.findViewById(R.id.txt2);
            break;
        case 4:
            iconView = (ImageView) v.findViewById(R.id.imageView);
            titleView = (TextView) v.findViewById(R.id.txt1);
            // separatorView is set only for type 4 and is used only by bindTypeFour.
            separatorView = v.findViewById(R.id.separatore_2);
            break;
        case 5:
            titleView = (TextView) v.findViewById(R.id.txt1);
            subtitleView = (TextView) v.findViewById(R.id.txt2);

            iconView = (ImageView) v.findViewById(R.id.imgNoConnection);
            // The ranking container and the badge views are found only for type 5 and are driven
            // by bindTypeFiveSelected.
            rankingLayout = v.findViewById(R.id.layRanking);
            star1View = v.findViewById(R.id.imgStar1);
            star2View = v.findViewById(R.id.imgStar2);
            star3View = v.findViewById(R.id.imgStar3);
            star4View = v.findViewById(R.id.imgStar4);
            star5View = v.findViewById(R.id.imgStar5);
            cupView = v.findViewById(R.id.imgCup);
            translatorView = v.findViewById(R.id.imgTranslator);
            Utils.marqueeText(titleView);
            break;
    }
}

/**
 * Returns the child position of the first checked button, or -1 if none is checked; the loop stops
 * at the first match. Hidden buttons still count, so rb3 checked gives 2, which matches the
 * 0-based RADIOS_N_SELECTED positions. It needs radioGroup, which only types 0 and 3 set, and each
 * child must be a RadioButton.
 */
public int getCheckedIndex() {
    int checkedIndex = -1;
    for (int i = 0; checkedIndex == -1 && i < radioGroup.getChildCount(); i++) {
        RadioButton current = (RadioButton) radioGroup.getChildAt(i);
        if (current.isChecked())
            checkedIndex = i;
    }

    return checkedIndex;
}

public boolean isCheckable() {
    return checkable;
}

public boolean isSwitchChecked() {
    return switchView.isChecked();
}

/**
 * Checks the child at id and unchecks every other child, so an id that is out of range, such as
 * -1, leaves all of them unchecked.
 */
public void setCheckedIndex(int id) {
    for (int i = 0; i < radioGroup.getChildCount(); i++) {
        RadioButton current = (RadioButton) radioGroup.getChildAt(i);
        current.setChecked(i == id);
    }
}

public void setRadio3Text(String text) {
    radio3.setText(text);
}

/**
 * switchView exists only on holders of type 0 or 3.
 */
public void setSwitchChecked(boolean checked) {
    switchView.setChecked(checked);
}

}

/**
 * Name of the row id column, handed to init together with the layout map.
 */
private String idColumn = "_id";
/**
 * Maps each view type, as a string key, to a layout resource; it is filled in the constructor
 * before init receives it.
 */
private ContentValues layoutIds = new ContentValues();
/**
 * Optional receiver for item events, set through setListener; null means events stop at the base
 * class.
 */
private InventoryItemListener listener;
private boolean checkableMode;

/**
 * Both this list and columnsOf hold twelve entries. Paired by position, columnsOf's first argument
 * lines up with _id, its second with TITOLO, and its last (viewType) with
 * recycler_tipo_gruppo_o_figlio.
 */
public static String[] getColumnNames() {
    return new String[]{
            "_id",
            "TITOLO",
            "TESTO",
            "ID_IMMAGINE",
            "KEY",
            "RADIOS_NAMES",
            "RADIOS_N_SELECTED",
            "SWITCH_SELECTED",
            "SEEKBAR_MAX",
            "SEEKBAR_CUR",
            "BOOL_NEWLINE",
            "recycler_tipo_gruppo_o_figlio"
    };
}

/**
 * Gates the entrance animation in every bind method except bindTypeOne, which always animates.
 */
private boolean animateEnabled;
/**
 * Static, so changing it affects every instance of this adapter.
 */
public static int animationDuration = 50;

public static String[] columnsOf(
        String title,
        String description,
        String info,
        String groupExpanded,
        String key, String radioNames, String radioSelectedId, String switchSelected, String seekBarMax, String seekBarCurrent, String addNewLine, String viewType) {
    return new String[]{title, description, info, groupExpanded, key, radioNames, radioSelectedId, switchSelected, seekBarMax, seekBarCurrent, addNewLine, viewType};
}

/**
 * The layout map must be complete before init is called. setLoading(true) makes type five rows
 * show the connecting title and hourglass until setLoading(false) is called. keptMItems goes
 * straight to setKeptIds.
 */
public SettingsListAdapter(Context context, boolean useHeader, Cursor itemCursor, boolean checkableMode, int... keptMItems) {
    // Types 0 and 3 share one layout. Key "7" has no case in the holder switch, so a holder of
    // that type keeps every view field null.
    layoutIds.put("2", R.layout.settings_group);
    layoutIds.put("1", R.layout.recycler_std_group_flat);
    layoutIds.put("0", R.layout.settings_item);
    layoutIds.put("3", R.layout.settings_item);

    layoutIds.put("4", R.layout.settings_item_credits);
    layoutIds.put("5", R.layout.settings_item_supporters);
    layoutIds.put("7", R.layout.recycler_std_divider_space_half);

    animateEnabled = true;
    setKeptIds(keptMItems);
    init(context, false, useHeader, itemCursor, layoutIds, idColumn);
    this.checkableMode = checkableMode;
    setLoading(true);

    setTypeSixAnimated(true);
    setExpandAnimated(false);
    setSlideAnimated(true);
    setSelectAll(true);
    setTypeThreeAnimated(false);
    setTypeFourAnimated(true);
    enableHeader(true);
    setFooterEnabled(true);
    setTypeOneHeaderClickable(true);
    setTypeTwoHeaderClickable(false);

    // getDimension returns a float pixel size, and the int cast drops any fraction.
    setCellSize((int) getContext().getResources().getDimension(R.dimen.mie_dim_spaz_fissa_half));
}

/**
 * Fills the icon, title, subtitle, radio group and switch for types 0 and 3. Each value is read by
 * column index; a null value or the text "null" hides its view. ID_IMMAGINE is parsed as a
 * drawable id, with ic_clear_black_48dp passed as the default.
 */
@Override
public void bindDefaultSelected(RecyclerHolder h, int position) {
    SettingsViewHolder holder = (SettingsViewHolder) h;
    String idImage = getString(cursor.getColumnIndex("ID_IMMAGINE"), h, false);
    String titleText = getString(cursor.getColumnIndex("TITOLO"), h, false);
    String descriptionText = getString(cursor.getColumnIndex("TESTO"), h, false);
    String radioNames = getString(cursor.getColumnIndex("RADIOS_NAMES"), h, false);
    // The default of -1 matches no child index, so with no stored selection the loop below checks
    // nothing.
    int radioNSelected = getIntOr(cursor.getColumnIndex("RADIOS_N_SELECTED"), h, true, -1);
    boolean radioGroup = radioNames != null && !radioNames.equalsIgnoreCase("null");
    String switchString = getString(cursor.getColumnIndex("SWITCH_SELECTED"), h, true);
    boolean switchEnabled = switchString != null && !switchString.equalsIgnoreCase("null");

    if (!idImage.equalsIgnoreCase("null")) {
        holder.iconView.setImageResource(Utils.parseIntOr(R.drawable.ic_clear_black_48dp, idImage));
        holder.iconView.setVisibility(View.VISIBLE);
    } else {
        holder.iconView.setVisibility(View.GONE);
    }

    if (Utils.hasNonBlankText(titleText) && !titleText.equalsIgnoreCase("null")) {
        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(titleText);
    } else
        holder.titleView.setVisibility(View.GONE);

    if (Utils.hasNonBlankText(descriptionText) && !descriptionText.equalsIgnoreCase("null")) {
        holder.subtitleView.setVisibility(View.VISIBLE);
        holder.subtitleView.setText(descriptionText);
    } else
        holder.subtitleView.setVisibility(View.GONE);

    if (radioGroup) {
        holder.radioGroup.setVisibility(View.VISIBLE);
        // Child i gets the i-th split name, and children past the end of the array are hidden. For
        // example, two names with RADIOS_N_SELECTED 1 show rb1 and rb2 with rb2 checked, while rb3
        // and rb4 are GONE.
        String radioArray[] = BaseLoader.splitValues(radioNames);
        for (int i = 0; i < holder.radioGroup.getChildCount(); i++) {
            CompoundButton radioButton = (CompoundButton) holder.radioGroup.getChildAt(i);
            String text = i < radioArray.length ? radioArray[i] : null;
            if (text != null) {
                radioButton.setVisibility(View.VISIBLE);
                radioButton.setText(text);
                if (i == radioNSelected)
                    radioButton.setChecked(true);
            } else
                radioButton.setVisibility(View.GONE);
        }
    } else {
        holder.radioGroup.setVisibility(View.GONE);
    }

    if (switchEnabled) {
        holder.switchView.setVisibility(View.VISIBLE);
        // Only "TRUE", in any case, checks the switch; any other non-null text still shows it,
        // unchecked.
        holder.switchView.setChecked(switchString.equalsIgnoreCase("TRUE"));
    } else {
        holder.switchView.setVisibility(View.GONE);
    }

    // Each radio button is bound to RADIOS_N_SELECTED with its 0-based position as the last
    // argument, the same positions that getCheckedIndex and setCheckedIndex use. These calls run
    // after the loop above.
    bindCheckBox(holder.radio1, "RADIOS_N_SELECTED", 1, holder, true, 0);
    bindCheckBox(holder.radio2, "RADIOS_N_SELECTED", 1, holder, true, 1);
    bindCheckBox(holder.radio3, "RADIOS_N_SELECTED", 1, holder, true, 2);
    bindCheckBox(holder.radio4, "RADIOS_N_SELECTED", 1, holder, true, 3);
    // Checkable rows slide in from the right, except type 3 rows, which rise from the bottom like
    // every non-checkable row.
    if (animateEnabled) {
        if (holder.isCheckable() && holder.viewType != 3)
            animateIn(animationDuration, h.itemView, R.anim.enter_appear_from_right_half, 4);
        else
            animateIn(animationDuration, h.itemView, R.anim.enter_appear_from_bottom_half, 4);
    }
}

/**
 * Type three binds exactly like the default type; its holder differs only by the marquee on the
 * subtitle.
 */
@Override
public void bindTypeThreeSelected(RecyclerHolder h, int position) {
    bindDefaultSelected(h, position);
}

/**
 * Binds a credits row. BOOL_NEWLINE "TRUE" shows the separator and the icon; otherwise the
 * separator is GONE and the icon INVISIBLE, so the title keeps its indent. The title is parsed as
 * HTML.
 */
@Override
public void bindTypeFour(RecyclerHolder h, int position) {
    SettingsViewHolder holder = (SettingsViewHolder) h;
    String titleText = getStringByName("TITOLO", h, false);
    String addSeparator = getStringByName("BOOL_NEWLINE", h, false);

    if (addSeparator != null && addSeparator.equalsIgnoreCase("TRUE")) {
        holder.separatorView.setVisibility(View.VISIBLE);
        holder.iconView.setVisibility(View.VISIBLE);
    } else {
        holder.separatorView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.INVISIBLE);
    }

    if (Utils.hasNonBlankText(titleText) && !titleText.equalsIgnoreCase("null")) {
        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(Html.fromHtml(titleText));
    } else
        holder.titleView.setVisibility(View.GONE);
    if (animateEnabled)
        animateIn(animationDuration, h.itemView, R.anim.enter_appear_from_bottom_half, 4);
}

public boolean isCheckableMode() {
    return checkableMode;
}

/**
 * Binds the same three fields as bindTypeTwo, but animates even when animateEnabled is false.
 */
@Override
public void bindTypeOne(RecyclerHolder h, int position) {
    SettingsViewHolder holder = (SettingsViewHolder) h;
    String idImage = getString(cursor.getColumnIndex("ID_IMMAGINE"), h, false);
    String titleText = getString(cursor.getColumnIndex("TITOLO"), h, false);
    String descriptionText = getString(cursor.getColumnIndex("TESTO"), h, false);

    if (!idImage.equalsIgnoreCase("null")) {
        holder.iconView.setImageResource(Utils.parseIntOr(R.drawable.ic_clear_black_48dp, idImage));
        holder.iconView.setVisibility(View.VISIBLE);
    } else
        holder.iconView.setVisibility(View.GONE);

    if (Utils.hasNonBlankText(titleText) && !titleText.equalsIgnoreCase("null")) {
        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(titleText);
    } else
        holder.titleView.setVisibility(View.GONE);

    if (Utils.hasNonBlankText(descriptionText) && !descriptionText.equalsIgnoreCase("null")) {
        holder.subtitleView.setVisibility(View.VISIBLE);
        holder.subtitleView.setText(descriptionText);
    } else
        holder.subtitleView.setVisibility(View.GONE);
    animateIn(animationDuration, h.itemView, R.anim.enter_appear_from_bottom_half, 4);
}

@Override
public void bindTypeTwo(RecyclerHolder h, int position) {
    SettingsViewHolder holder = (SettingsViewHolder) h;
    String idImage = getString(cursor.getColumnIndex("ID_IMMAGINE"), h, false);
    String titleText = getString(cursor.getColumnIndex("TITOLO"), h, false);
    String descriptionText = getString(cursor.getColumnIndex("TESTO"), h, false);

    if (!idImage.equalsIgnoreCase("null")) {
        holder.iconView.setImageResource(Utils.parseIntOr(R.drawable.ic_clear_black_48dp, idImage));
        holder.iconView.setVisibility(View.VISIBLE);
    } else {
        holder.iconView.setVisibility(View.GONE);
    }

    if (Utils.hasNonBlankText(titleText) && !titleText.equalsIgnoreCase("null")) {
        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(titleText);
    } else
        holder.titleView.setVisibility(View.GONE);

    if (Utils.hasNonBlankText(descriptionText) && !descriptionText.equalsIgnoreCase("null")) {
        holder.subtitleView.setVisibility(View.VISIBLE);
        holder.subtitleView.setText(descriptionText);
    } else
        holder.subtitleView.setVisibility(View.GONE);
    if (animateEnabled)
        animateIn(animationDuration, h.itemView, R.anim.enter_appear_from_bottom_half, 4);
}

/**
 * Binds a supporter row from TITOLO and KEY, where KEY defaults to 0. While loading, the title is
 * replaced by the connecting string before any parsing. Key 0 shows a status icon instead of the
 * ranking: a rotating hourglass while loading, otherwise a cloud icon, with clearAnimation
 * stopping a rotation left from an earlier bind.
 */
@Override
public void bindTypeFiveSelected(RecyclerHolder h, int position) {
    SettingsViewHolder holder = (SettingsViewHolder) h;
    String title = getStringByName("TITOLO", h, false);
    int key = getIntOrByName("KEY", h, false, 0);
    boolean translated = false;

    if (loading)
        title = getContext().getString(R.string.loading_connecting_title);

    if (key == 0) {
        holder.iconView.setVisibility(View.VISIBLE);
        holder.rankingLayout.setVisibility(View.GONE);
        if (loading) {
            holder.iconView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, Utils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_hourglass_empty, R.drawable.ic_cancel_outline_black_48)));

            Utils.animateView(getContext(), holder.iconView, R.anim.rotation_infinite);
        } else {
            holder.iconView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, Utils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_cloud_download, R.drawable.ic_cancel_outline_black_48)));
            holder.iconView.clearAnimation();
        }
    } else {
        holder.iconView.setVisibility(View.GONE);
        holder.rankingLayout.setVisibility(View.VISIBLE);
    }

    if (Utils.hasNonBlankText(title) && !title.equalsIgnoreCase("null")) {
        // Every "[tr]" in the title is removed, and its presence turns on the translator badge
        // further down.
        if (title.contains("[tr]")) {
            translated = true;
            title = title.replace("[tr]", "");
        }

        // split[1] is the text between the first and second " - ". For example, "X - Y" gives
        // title "X" and subtitle "Y", while "X - Y - Z" gives subtitle "Y" and title "X - Z",
        // because replace removes each " - Y".
        if (title.contains(" - ")) {
            String split[] = title.split(" - ", -1);
            String subTitle = split[1];
            title = title.replace(" - " + subTitle, "");

            holder.subtitleView.setText(subTitle);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            // Without a separator, keys 1 to 6 pick a support-level subtitle; any other key, 0
            // included, gives an empty string and hides the subtitle.
            String subTitle;
            switch (key) {
                case 1:
                    subTitle = getContext().getString(R.string.settings_support_level_1);
                    break;
                case 2:
                    subTitle = getContext().getString(R.string.settings_support_level_2);
                    break;
                case 3:
                    subTitle = getContext().getString(R.string.settings_support_level_3);
                    break;
                case 4:
                    subTitle = getContext().getString(R.string.settings_support_level_4);
                    break;
                case 5:
                    subTitle = getContext().getString(R.string.settings_support_level_5);
                    break;
                case 6:
                    subTitle = getContext().getString(R.string.settings_support_level_6);
                    break;
                default:
                    subTitle = "";
                    break;
            }
            if (Utils.hasNonBlankText(subTitle)) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(subTitle);
            } else
                holder.subtitleView.setVisibility(View.GONE);
        }

        holder.titleView.setVisibility(View.VISIBLE);
        holder.titleView.setText(title);
    } else {
        holder.titleView.setVisibility(View.GONE);
        holder.subtitleView.setVisibility(View.GONE);
    }

    // Ranking icons depend on the support level, translators get their own badge
    float starsOpacity = 1f;
    // INVISIBLE is kept only for key 4, the one case that does not assign star1.
    int star1Visibility = View.INVISIBLE;
    int star3Visibility;
    int star4Visibility;
    int star5Visibility;
    int trophyVisibility;
    int translatorVisibility;

    // star2 is always shown, so the number of visible stars is: key 1 one, key 2 two (star4
    // INVISIBLE keeps a gap), key 3 three, key 4 four (star1 INVISIBLE), key 5 five. Key 6 gives
    // five faded stars plus the cup, and any other key five faded stars with no cup.
    switch (key) {
        case 1:
            star1Visibility = star3Visibility = star4Visibility = star5Visibility = View.GONE;
            trophyVisibility = View.GONE;
            break;
        case 2:
            star1Visibility = star3Visibility = View.GONE;
            star4Visibility = View.INVISIBLE;
            star5Visibility = View.VISIBLE;
            trophyVisibility = View.GONE;
            break;
        case 3:
            star1Visibility = star3Visibility = View.GONE;
            star4Visibility = star5Visibility = View.VISIBLE;
            trophyVisibility = View.GONE;
            break;
        case 4:
            star3Visibility = star4Visibility = star5Visibility = View.VISIBLE;
            trophyVisibility = View.GONE;
            break;
        case 5:
            star1Visibility = star3Visibility = star4Visibility = star5Visibility = View.VISIBLE;
            trophyVisibility = View.GONE;
            break;
        case 6:
            star1Visibility = star3Visibility = star4Visibility = star5Visibility = View.VISIBLE;
            trophyVisibility = View.VISIBLE;
            starsOpacity = .3f;
            break;
        default:
            star1Visibility = star3Visibility = star4Visibility = star5Visibility = View.VISIBLE;
            trophyVisibility = View.GONE;
            starsOpacity = .3f;
            break;
    }

    // A translated title overrides the key: five faded stars, the translator badge and no cup.
    if (translated) {
        star5Visibility = star4Visibility = star3Visibility = star1Visibility = View.VISIBLE;
        translatorVisibility = View.VISIBLE;
        trophyVisibility = View.GONE;
        starsOpacity = .3f;
    } else {
        translatorVisibility = View.GONE;
    }

    // The alpha is applied to all five stars, star2 included, so a faded setting dims the whole
    // ranking.
    holder.star1View.setAlpha(starsOpacity);
    holder.star2View.setAlpha(starsOpacity);
    holder.star3View.setAlpha(starsOpacity);
    holder.star4View.setAlpha(starsOpacity);
    holder.star5View.setAlpha(starsOpacity);

    holder.cupView.setVisibility(trophyVisibility);
    holder.translatorView.setVisibility(translatorVisibility);
    holder.star1View.setVisibility(star1Visibility);
    holder.star2View.setVisibility(View.VISIBLE);
    holder.star3View.setVisibility(star3Visibility);
    holder.star4View.setVisibility(star4Visibility);
    holder.star5View.setVisibility(star5Visibility);
    if (animateEnabled)
        animateIn(animationDuration, h.itemView, R.anim.enter_appear_from_bottom_half, 4);
}

/**
 * The adapter itself is passed as the holder's InventoryItemListener, and the holder's checkable
 * flag is taken from checkableMode at creation time.
 */
@Override
public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new SettingsViewHolder(inflateLayout(parent, viewType), this, viewType, isCheckableMode());
}

public void setAnimateEnabled(boolean animate) {
    animateEnabled = animate;
}

/**
 * Only bindTypeFiveSelected reads it; rows that are already bound keep their look until they are
 * bound again.
 */
private boolean loading;

public void setLoading(boolean loading) {
    this.loading = loading;
}

public void setListener(InventoryItemListener listener) {
    this.listener = listener;
}

/**
 * The base class handles the event first; the external listener hears it only while the adapter is
 * enabled and a listener is set.
 */
@Override
public void onItemBound(int position, View view, RecyclerHolder holder) {
    super.onItemBound(position, view, holder);
    if (isEnabled() && listener != null)
        listener.onItemBound(position, view, holder);
}

/**
 * When the event is forwarded, the external listener's return value replaces the base class
 * result; otherwise the base result is returned.
 */
@Override
public boolean onItemLongClick(View view, RecyclerHolder holder) {
    boolean result = super.onItemLongClick(view, holder);
    if (isEnabled() && listener != null)
        result = listener.onItemLongClick(view, holder);
    return result;
}

@Override
public void onItemClick(View view, RecyclerHolder holder) {
    super.onItemClick(view, holder);
    if (isEnabled() && listener != null)
        listener.onItemClick(view, holder);
}
}
