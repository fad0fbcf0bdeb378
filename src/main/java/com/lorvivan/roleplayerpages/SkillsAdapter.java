/*
 * RecyclerView adapter over a skills cursor with two layouts: view type 0 is a skill row and view
 * type 2 is a legend header. isKept(1) chooses how rows bind. Without it a row is read-only and
 * shows the precalculated total; with it the row has a visibility toggle, a grades field and a
 * proficiency seekbar. User actions come back through onItemBound with codes 2 (visibility), 3
 * (seekbar) and 4 (class checkbox). There the adapter keeps linked controls consistent before
 * forwarding the event to the external listener. The constructor's flags decide which controls and
 * legend rows appear.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

class SkillsAdapter extends RecyclerEngine {

	/**
	 * Flags copied from the constructor. They are read at every bind, so they decide which
	 * controls and legend rows appear.
	 */
	private boolean proficiencyEnabled, legendEnabled, showUntrainedMark, classBonusEnabled;
	private String idColumn = "_id";
    /**
     * Maps each view type, as a string key, to its layout; only types 0 and 2 get one.
     */
    private ContentValues layoutIds = new ContentValues();

	/**
	 * Receives forwarded clicks, long clicks and bound events, but only while the adapter is
	 * enabled.
	 */
	private InventoryItemListener itemListener;

	/**
	 * Looks up only the views that belong to its view type. Fields for the other layout stay null
	 * and must not be touched when binding that type.
	 */
	public static class SkillViewHolder extends RecyclerHolder {

		View bonusLayout;

		View pointsRow, proficiencyRow, legendClassRow, legendRow;
		TextView multiplierText, pointsText;

		TextView titleText, totalText, proficiencyText, classText;

		CheckBox classCheckBox;
		EditText gradiEdit;

		ImageView visibilityButton, editButton;
		SeekBar proficiencySeekBar;
		
		boolean iconVisible = true;

		public SkillViewHolder(View view, InventoryItemListener itemListener, int viewType) {
			super(view, itemListener, viewType, false, false);

            switch (viewType) {
                case (2): {
                    titleText = view.findViewById(R.id.txt1);

                    pointsText = view.findViewById(R.id.txt2);
                    multiplierText = view.findViewById(R.id.txt3);

                    pointsRow = view.findViewById(R.id.skillLegendaItemPoints);

                    proficiencyRow = view.findViewById(R.id.skillLegendaItemProfic);

                    legendClassRow = view.findViewById(R.id.skillLegendaItemClass);
                    // The class label lives inside the class row, so it is looked up there rather
                    // than in the whole item.
                    classText = legendClassRow.findViewById(R.id.skillLegendaItemClassTxt);

                    legendRow = view.findViewById(R.id.rel_2);

                    break;
                }
                case (0): {
                    classCheckBox = view.findViewById(R.id.skillClass);
                    gradiEdit = view.findViewById(R.id.skillValoreGradi);

                    totalText = view.findViewById(R.id.skillValoreTot);

                    proficiencyText = view.findViewById(R.id.skillProficiencyText);

                    visibilityButton = view.findViewById(R.id.btn_show);
                    editButton = view.findViewById(R.id.btn_edit);

                    proficiencySeekBar = view.findViewById(R.id.seekbar);
                    bonusLayout = view.findViewById(R.id.lay3);

                    // Codes 1 and 2 are the event types later seen by onItemBound. Code 2 flips
                    // the visibility icon there; code 1 is only forwarded.
                    bindClick(editButton, 1, this);
                    bindClick(visibilityButton, 2, this);

                    break;
                }
            }
        }
    }

	/**
	 * Applies the five show flags to a skill row; hidden inputs are also unbound or disabled, not
	 * only hidden. Each bound control carries a column and an event code: seekbar "proficienza"
	 * with 3, checkbox "di_classe" with 4, grades "gradi" with 0, and visibility "visibile" with
	 * 2.
	 */
	private void bindRowVisibility(SkillViewHolder holder, boolean showProficiency, boolean showClass, boolean showGradi, boolean showTotalText, boolean showVisibilityButtons) {

		if (showTotalText) holder.totalText.setVisibility(View.VISIBLE);
		else holder.totalText.setVisibility(View.GONE);
		
		if(showProficiency) {
			holder.bonusLayout.setVisibility(View.VISIBLE);
			bindSeekBar(holder.proficiencySeekBar, "proficienza", 3, holder);
		}
		else holder.bonusLayout.setVisibility(View.GONE);

		// The checkbox stays visible either way because it carries the skill name. Without the
		// class flag it only shows the stored state.
		if (showClass) {
            holder.classCheckBox.setEnabled(true);
            holder.classCheckBox.setClickable(true);
            bindCheckBox(holder.classCheckBox, "di_classe", 4, holder, false, 0);
		}
		else {
		    holder.classCheckBox.setOnClickListener(null);
            holder.classCheckBox.setEnabled(false);
            holder.classCheckBox.setClickable(false);
        }

		if (showGradi) {
			holder.gradiEdit.setVisibility(View.VISIBLE);
			bindEditText(holder.gradiEdit, "gradi", 0, holder, true);
		}
		else {
            holder.gradiEdit.setVisibility(View.GONE);
            unbindEditText(holder.gradiEdit, holder, "gradi");
        }

		if (showVisibilityButtons) {
            holder.visibilityButton.setVisibility(View.VISIBLE);

            holder.editButton.setVisibility(View.VISIBLE);
            // Only the visibility button is rebound here; the edit button's click was registered
            // in the holder constructor.
            bindImageView(holder.visibilityButton, "visibile", 2, holder);
        }
		else {
            holder.visibilityButton.setVisibility(View.GONE);

            holder.editButton.setVisibility(View.GONE);
        }
	}

	/**
	 * Value is the seekbar progress, so 3 shows "x1.5" and 2 shows "x1.0". With changeSeekBar set,
	 * the class checkbox follows the value: any positive value checks it and zero unchecks it.
	 */
	private void bindProficiency(SkillViewHolder holder, Integer value, boolean changeSeekBar) {

		// The seekbar works in half steps of proficiency
		double proficiency = (double)value / 2;
		holder.proficiencySeekBar.setProgress(value);

		holder.proficiencyText.setText(context.getString(R.string.proficiency) + ": x" + proficiency);
		
		if (changeSeekBar) {
            if (value > 0) {
                if(!holder.classCheckBox.isChecked())
                    holder.classCheckBox.setChecked(true);
            }
            else {
                if(holder.classCheckBox.isChecked())
                    holder.classCheckBox.setChecked(false);
            }
		}
	}
	
	/**
	 * Stores the new state both in the holder and as the "TRUE"/"FALSE" tag that onItemBound
	 * reads. It then loads the matching icon from a theme attribute, passing a fallback drawable
	 * id.
	 */
	private void bindVisibilityIcon(SkillViewHolder holder, boolean iconVisibility) {

        ImageView imageView;
        Context currentContext;
        int idAttributeToLoad;

		if (!iconVisibility) {
            holder.visibilityButton.setTag("FALSE");
            holder.iconVisible = false;

            imageView = holder.visibilityButton;
            currentContext = context;
            idAttributeToLoad = R.attr.mio_attr_drawable_icon_visibility_off;
        }
		else {
            holder.visibilityButton.setTag("TRUE");
            holder.iconVisible = true;

            imageView = holder.visibilityButton;
            currentContext = context;
            idAttributeToLoad = R.attr.mio_attr_drawable_icon_visibility;
        }

		imageView.setImageResource(AppUtils.getAttrResourceId(currentContext, idAttributeToLoad, R.drawable.ic_cancel_outline_black_48));
	}

	/**
	 * Binds the legend header. With the legend flag it shows the total points from "totGradi" and
	 * a cost text built from three strings around "moltiplicatoreGradiSeNDC". Without the flag it
	 * shows a generic title, clears the points text and hides both extra lines.
	 */
	@Override
	public void bindTypeTwo(RecyclerHolder holder, int position) {
		
		if (legendEnabled) {
            ((SkillViewHolder) holder).titleText.setText(context.getString(R.string.skills_legenda_title_points));

            ((SkillViewHolder) holder).pointsText.setText(cursor.getString(cursor.getColumnIndex("totGradi")));
            ((SkillViewHolder) holder).pointsRow.setVisibility(View.VISIBLE);

            ((SkillViewHolder) holder).multiplierText.setVisibility(View.VISIBLE);
            String text = context.getString(R.string.skills_legenda_costmultiplier_1) + " " + cursor.getString(cursor.getColumnIndex("moltiplicatoreGradiSeNDC")) + context.getString(R.string.skills_legenda_costmultiplier_2) + context.getString(R.string.skills_legenda_classbonus);
            ((SkillViewHolder) holder).multiplierText.setText(text);
        }
		else {
            ((SkillViewHolder) holder).titleText.setText(context.getString(R.string.skills_legenda_title_generic));
            ((SkillViewHolder) holder).multiplierText.setVisibility(View.GONE);
            ((SkillViewHolder) holder).pointsText.setText("");
            ((SkillViewHolder) holder).pointsRow.setVisibility(View.GONE);
        }
		
		// isKept(2) decides whether the legend is expanded. When collapsed, the legend body is
		// hidden and the rotator animates back to normal. When expanded, the body is shown, the
		// rotator flips, and the inner rows follow the class and proficiency flags.
		if(!isKept(2)) {
            ((SkillViewHolder) holder).legendRow.setVisibility(View.GONE);
            
            holder.rotator.animateToNormal(true);
        }
		else {
            ((SkillViewHolder) holder).legendRow.setVisibility(View.VISIBLE);
            
            holder.rotator.animateToFlipped(true);

            if (!classBonusEnabled)
                ((SkillViewHolder) holder).legendClassRow.setVisibility(View.GONE);
            else
                ((SkillViewHolder) holder).legendClassRow.setVisibility(View.VISIBLE);

            // With proficiency enabled, the class row uses the label variant that mentions
            // proficiency.
            if (!proficiencyEnabled) {
                ((SkillViewHolder) holder).proficiencyRow.setVisibility(View.GONE);
                ((SkillViewHolder) holder).classText.setText(context.getString(R.string.skills_legenda_class));
            }
            else {
                ((SkillViewHolder) holder).proficiencyRow.setVisibility(View.VISIBLE);
                ((SkillViewHolder) holder).classText.setText(context.getString(R.string.skills_legenda_class_prof));
            }
        }
	}

	@Override
	public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The adapter passes itself as the holder's listener, so holder events reach onItemBound
		// and the click overrides below.
		return new SkillViewHolder(inflateLayout(parent, viewType), this, viewType);
	}

	public boolean isSpecialType(int viewType) {
		return (getItemViewType(viewType) == 8 || getItemViewType(viewType) == 2);
	}
	
	public void setItemListener(InventoryItemListener i) {
		itemListener = i;
	}
	
    /**
     * Runs the base handling, then syncs linked controls by event code, and only then forwards to
     * the external listener, so that listener sees the updated views.
     */
    @Override
    public void onItemBound(int type, View view, RecyclerHolder holder) {
        super.onItemBound(type, view, holder);

        switch (type) {
        	// Class checkbox toggled: reset the proficiency
            case (4): {
                // Proficiency is reset only while the seekbar is visible: to 2 half steps (x1.0)
                // when the checkbox is checked, or to 0 when it is unchecked. Passing false keeps
                // bindProficiency from setting the checkbox again.
                if (((SkillViewHolder) holder).proficiencySeekBar.getVisibility() == View.VISIBLE) {

                    int value = 0;
                    if (((SkillViewHolder) holder).classCheckBox.isChecked())
                        value = 2;

                    bindProficiency(((SkillViewHolder) holder), value, false);
                }

                break;
            }
            // Proficiency seekbar moved
            case (3): {
                // Passing true makes the checkbox follow the new seekbar value.
                bindProficiency(((SkillViewHolder) holder), ((SkillViewHolder) holder).proficiencySeekBar.getProgress(), true);

                break;
            }
            // Visibility Button
            case (2): {
            	// The tag holds the current state, so the icon flips to its opposite.
            	if (((SkillViewHolder) holder).visibilityButton.getTag().toString().equalsIgnoreCase("TRUE"))
                    bindVisibilityIcon(((SkillViewHolder) holder), false);
            	else
                    bindVisibilityIcon(((SkillViewHolder) holder), true);

            	break;
            }
        }

        if (isEnabled() && itemListener != null)
            itemListener.onItemBound(type, view, holder);
    }
    
    @Override
    public boolean onItemLongClick(View view, RecyclerHolder holder) {
    	// When the external listener is active, its answer replaces the base result.
    	boolean shouldSelectItem = super.onItemLongClick(view, holder);

        if (isEnabled() && itemListener != null)
        	return itemListener.onItemLongClick(view, holder);

    	return shouldSelectItem;
    }
    
    @Override
    public void onItemClick(View view, RecyclerHolder holder) {
    	super.onItemClick(view, holder);
    	
        if (isEnabled() && itemListener != null)
            itemListener.onItemClick(view, holder);
    }
    
	@Override
	public void bindDefaultSelected(RecyclerHolder holder, int position) {
		
		// When the untrained mark is on, rows flagged in "senza_addestram" get the dot symbol
		// after the name.
		String skillName = getString(cursor.getColumnIndex("nome"), holder, false);
		if (showUntrainedMark) {
            if (getBoolean(cursor.getColumnIndex("senza_addestram"), holder, false))
                skillName += " " + context.getString(R.string.symbol_dot);
        }
		
		((SkillViewHolder) holder).classCheckBox.setText(skillName);

        boolean showProficiencyBottomBar, showClassCheckbox, showGradiEdit, showTotalText, showVisibilityButtons;
        // Without kept type 1 the row is read-only: the checkbox shows "di_classe", only the total
        // is visible, and "totalePrecalcolato" falls back to 0.
        if (!isKept(1)) {

            boolean checked = getBoolean(cursor.getColumnIndex("di_classe"), holder, false);
            ((SkillViewHolder) holder).classCheckBox.setChecked(checked);

            showProficiencyBottomBar = false;
            showClassCheckbox = false;
            showGradiEdit = false;
            showTotalText = true;
            showVisibilityButtons = false;

            int skillTotal = getIntOr(cursor.getColumnIndex("totalePrecalcolato"), holder, false, 0);
            ((SkillViewHolder) holder).totalText.setText(skillTotal + "");
        }
        else {
            boolean checked;
            showTotalText = false;
            showVisibilityButtons = true;

            String visible = getString(cursor.getColumnIndex("visibile"), holder, true);
            // Only the text "TRUE", in any letter case, counts as visible.
            boolean visibility = visible.equalsIgnoreCase("TRUE");
            checked = getBoolean(cursor.getColumnIndex("di_classe"), holder, true);
            ((SkillViewHolder) holder).classCheckBox.setChecked(checked);

            bindVisibilityIcon(((SkillViewHolder) holder), visibility);

            if (legendEnabled) {
                showGradiEdit = true;

                bindEditTextByColumn(((SkillViewHolder) holder).gradiEdit, ((SkillViewHolder) holder), cursor.getColumnIndex("gradi"));

                int grade = getInt(cursor.getColumnIndex("gradi"), holder, true);
                // A grade of zero or less leaves the field empty. Otherwise the cursor is placed
                // after the last digit; for example, grade 12 puts it at index 2.
                if (grade > 0) {
                    ((SkillViewHolder) holder).gradiEdit.setText(grade + "");
                    ((SkillViewHolder) holder).gradiEdit.setSelection((grade + "").length());
                }
                else
                    ((SkillViewHolder) holder).gradiEdit.setText("");
            }
            else
                showGradiEdit = false;

            if (proficiencyEnabled) {
                showProficiencyBottomBar = true;
                showClassCheckbox = classBonusEnabled;

                // The cursor's proficiency multiplier is doubled into seekbar half steps, so 1.5
                // becomes 3. A value stored for this item in valueStore takes priority, and any
                // exception falls back to the cursor value.
                double defProf = getDouble(cursor.getColumnIndex("proficienza"), holder, false, true);

                int totalProf;
                try {
                    int pkPgSel = (int) getItemIdOf(holder);
                    if (valueStore.hasKey(pkPgSel, "proficienza"))
                        totalProf = (int) valueStore.getNumber(pkPgSel, "proficienza", true);
                    else
                        totalProf = (int) (defProf * 2);
                }
                catch (Exception e) {
                    totalProf = (int) (defProf * 2);
                }

                bindProficiency(((SkillViewHolder) holder), totalProf, false);
            }
            else {
                // Without proficiency the seekbar bar stays hidden, while the class checkbox and
                // the grades field follow their own flags.
                showClassCheckbox = classBonusEnabled;
                showGradiEdit = legendEnabled;
                showProficiencyBottomBar = false;
            }
        }

        bindRowVisibility((SkillViewHolder) holder, showProficiencyBottomBar, showClassCheckbox, showGradiEdit, showTotalText, showVisibilityButtons);
	}

	/**
	 * typesToKeep sets which types isKept reports. The layout map and kept ids are prepared before
	 * init, and the flags are stored afterwards.
	 */
	public SkillsAdapter(Context context, Cursor c, boolean exclusive, boolean hasProficiency, boolean hasLegend, boolean hasClass, boolean hasSenzaAddestramento, int... typesToKeep) {

		layoutIds.put("0", R.layout.skills_item);
        layoutIds.put("2", R.layout.skills_legenda);

        setKeptIds(typesToKeep);
		init(context, false, exclusive, c, layoutIds, idColumn);

		setTypeSixAnimated(true);
 		setFooterEnabled(true);
		enableHeader(true, true);
		setTypeTwoHeaderClickable(false);
		setOverlayAnimated(true);
		
		proficiencyEnabled = hasProficiency;
		legendEnabled = hasLegend;
		showUntrainedMark = hasSenzaAddestramento;
		classBonusEnabled = hasClass;

	}

}
