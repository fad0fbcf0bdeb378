/*
 * Binds rows of a spell cursor into three layouts for a RecyclerEngine list: view type 0 for spell
 * cards, type 1 for icon rows and type 3 for a pair of action cards. Each bind method reads the
 * cursor at fixed column indexes and copies some of the values into holder extras. Selection is
 * tracked by row id rather than by position, and it is cleared with a pulse when that row is next
 * bound. Bound, click and long-click events go to the engine first and then, while the adapter is
 * enabled, to the optional InventoryItemListener. Clicks on type 3 rows go to neither.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class SpellCursorAdapter2 extends RecyclerEngine {
	/**
	 * Looks up only the views its layout has. Each view type fills a different subset of fields
	 * and leaves the rest null, so each bind method must only be used with its matching type.
	 */
	public static class SpellViewHolder extends RecyclerEngine.RecyclerHolder {
		TextView	 titleText, subtitleText, detailText, infoText, extraText;
		ImageView	iconImage, secondIcon;
		View	cardLeft, cardRight;

		public SpellViewHolder(View itemView, InventoryItemListener listener, int viewType) {
			super(itemView, listener, viewType, false, false);
			switch(viewType) {
			// Two cards side by side. The right card reuses subtitleText and secondIcon, and only
			// the left card is bound for clicks, with id 2.
			case 3:
				cardLeft = itemView.findViewById(R.id.card1);
				titleText = (TextView) itemView.findViewById(R.id.txt1);
				iconImage = (ImageView) itemView.findViewById(R.id.img1);

				cardRight = itemView.findViewById(R.id.card2);
				subtitleText = (TextView) itemView.findViewById(R.id.txt2);
				secondIcon = (ImageView) itemView.findViewById(R.id.img2);

				bindClick(cardLeft, 2, this);
				titleText.setVisibility(View.VISIBLE);
				break;
			// Here the icon comes from img2, and only the fourth text view is clickable, with id
			// 1.
			case 1:
				iconImage = (ImageView) itemView.findViewById(R.id.img2);
				titleText = (TextView) itemView.findViewById(R.id.text1);
				subtitleText = (TextView) itemView.findViewById(R.id.text2);
				detailText = (TextView) itemView.findViewById(R.id.text3);
				infoText = (TextView) itemView.findViewById(R.id.text4);
				bindClick(infoText, 1, this);
				itemView.findViewById(R.id.recycler_rotator).setVisibility(View.INVISIBLE);
				break;
			// Fills every text view and cardLeft, but no images.
			case 0:
				titleText = (TextView) itemView.findViewById(R.id.txt1);
				subtitleText = (TextView) itemView.findViewById(R.id.txt2);
				detailText = (TextView) itemView.findViewById(R.id.txt3);
				infoText = (TextView) itemView.findViewById(R.id.txt4);
				extraText = (TextView) itemView.findViewById(R.id.txt5);
				cardLeft = itemView.findViewById(R.id.rel_1);
				break;
			default:
				// other view types bind no views here
				break;
			}
		}
	}

	/**
	 * Maps each view type, as a string key, to its layout resource. It is handed to the engine
	 * through init.
	 */
	private ContentValues layoutMap;
	public static int defaultPageSize = 50;
	private String idColumn = "idUnivoco";
	private InventoryItemListener listener;
	/**
	 * Holds a row id from column 0, not an adapter position. A value of -1 means nothing is
	 * selected.
	 */
	private int selectedPosition;

	public SpellCursorAdapter2(Context context, Cursor c, int... headerLayoutRes) {
		layoutMap = new ContentValues();
		layoutMap.put("1", R.layout.recycler_std_group_flat);
		layoutMap.put("0", R.layout.recycler_std_item_card_squart);
		layoutMap.put("3", R.layout.recycler_std_item_round_icon_multiple);
		setKeptIds(headerLayoutRes);
		super.init(context, true, false, c, layoutMap, idColumn);
		setTypeSixAnimated(true);
		setTypeThreeAnimated(true);
		setSelectedPosition(-1);
	}
	@Override
	public void bindTypeOne(RecyclerEngine.RecyclerHolder holder, int p2) {
		SpellViewHolder vh = (SpellViewHolder) holder;
		vh.titleText.setText(cursor.getString(1));
		vh.subtitleText.setText(cursor.getString(2));
		if (!cursor.getString(3).equals("")) {
			vh.detailText.setText(cursor.getString(3));
			vh.detailText.setVisibility(View.VISIBLE);
		} else {
			vh.detailText.setVisibility(View.GONE);
		}
		if (!cursor.getString(4).equals("")) {
			vh.infoText.setText(cursor.getString(4));
			vh.infoText.setVisibility(View.VISIBLE);
		} else {
			vh.infoText.setVisibility(View.GONE);
		}
		holder.putExtraInt("tppkGr", (cursor.getInt(0) * -1));
		holder.putExtraInt("circolo", cursor.getInt(5));
		holder.putExtraString("formula_dc", cursor.getString(6));
		holder.putExtraString("formula_at", cursor.getString(7));
		holder.putExtraString("stat_base", cursor.getString(8));
		holder.putExtraString("modificatore_dc", cursor.getString(9));
		holder.putExtraString("modificatore_at", cursor.getString(10));
		holder.putExtraString("note_dc", cursor.getString(11));
		holder.putExtraString("note_at", cursor.getString(12));
		if (cursor.getString(14).equalsIgnoreCase("true")) {
			vh.iconImage.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_add_circle_outline_multi, R.drawable.ic_cancel_outline_black_48)));
			vh.iconImage.setVisibility(View.VISIBLE);
		} else {
			vh.iconImage.setVisibility(View.GONE);
		}
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerEngine.RecyclerHolder vh = new SpellViewHolder(inflateLayout(parent, viewType), this, viewType);
		if (viewType!= 1) {
			animateIn(defaultPageSize, vh.itemView, R.anim.enter_appear_from_bottom_half, 4);
		}
		return vh;
	}

	@Override
	public void bindDefaultSelected(RecyclerEngine.RecyclerHolder holder, int p2) {
		int tppkSp, usLevel, tppkGr, color;
		String primiLabel;
		SpellViewHolder vh = (SpellViewHolder) holder;
		boolean showLeft;
		boolean visibilitaUtilizzabile;
		if (holder.extras == null) {
			holder.extras=new Bundle();
		}
		int idUni = cursor.getInt(0);
		color = cursor.getInt(5);
		usLevel = cursor.getInt(7);
		tppkGr = cursor.getInt(8);
		String originalName = cursor.getString(1);
		String sourceName = cursor.getString(2);
		String descriptionText = cursor.getString(3);
		String infoText = cursor.getString(4);
		String formulaAt = cursor.getString(10);
		// The level in column 7 sets the child ids and the label. The row is drawn dimmed only at
		// level 0, unless column 6 is 0 and tppkGr is -1.
		switch (usLevel) {
			case -2:
			case 1:
				replaceChildIdsOf(holder, 1, 2);
				primiLabel = "";
				showLeft = true;
				break;
			case -1:
				replaceChildIdsOf(holder, 2);
				primiLabel = "";
				showLeft = true;
				break;
			case 0:
				if (cursor.getInt(6) == 0 && tppkGr == -1) {
					replaceChildIdsOf(holder, 2);
					showLeft = true;
				} else  {
					showLeft = false;
				}
				primiLabel = "";
				break;
			default:
				// any other level is shown as a multiplier label
				primiLabel = "x" + usLevel;
				replaceChildIdsOf(holder, 1, 2);
				showLeft = true;
				break;
		}
		// When tppkGr is -1, child id 3 takes the place of child id 1.
		if (tppkGr == -1) {
			removeChildIdsFrom(holder,1);
			addChildIdsOf(holder, 3);
		} else {
			removeChildIdsFrom(holder,3);
		}
		tppkSp = cursor.getInt(15);
		bindFields(vh, originalName, sourceName, descriptionText, primiLabel, infoText, formulaAt, color, showLeft);

		animateDeselect(idUni, vh);
		// A nonzero value under "visibilm_utilizz" strikes through both the title and the
		// subtitle.
		visibilitaUtilizzabile = (getIntByName("visibilm_utilizz", holder, false) == 0);
		AppUtils.setStrikethrough(vh.titleText, !visibilitaUtilizzabile);
		AppUtils.setStrikethrough(vh.subtitleText, !visibilitaUtilizzabile);
		// Column 8 is stored as read, unlike the negated value that bindTypeOne stores under the
		// same key.
		holder.putExtraInt("tppkGr", tppkGr);
		holder.putExtraInt("tppkSp", tppkSp);
		holder.putExtraInt("circolo", cursor.getInt(9));
		holder.putExtraInt("id_magia", cursor.getInt(11));
	}

	@Override
	public void bindTypeThreeSelected(RecyclerEngine.RecyclerHolder holder, int p2) {
		boolean showSecondCard;
		SpellViewHolder vh = (SpellViewHolder) holder;
		int tppkSp = cursor.getInt(15);
		int circolo = cursor.getInt(9);
		int tppkGr = cursor.getInt(8);
		holder.putExtraInt("tppkGr", tppkGr);
		holder.putExtraInt("circolo", circolo);
		holder.putExtraInt("tppkSp", tppkSp);
		showSecondCard = cursor.getString(16).equalsIgnoreCase("true");
		vh.iconImage.setImageResource(AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_add, R.drawable.ic_clear_black_48dp));
		vh.titleText.setText(getContext().getString(R.string.memorize));
		if (!showSecondCard) {
			vh.cardRight.setVisibility(View.GONE);
		} else {
			vh.cardRight.setVisibility(View.VISIBLE);
			vh.secondIcon.setImageResource(AppUtils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_done, R.drawable.ic_clear_black_48dp));
			vh.subtitleText.setText(getContext().getString(R.string.menu_done));
		}
	}

	/**
	 * Clears the selection only when it equals this row's id, so the pulse plays once. Later binds
	 * of the same row see -1 and do nothing.
	 */
	private void animateDeselect(int idUni, SpellViewHolder vh) {
		if (getSelectedPosition() != -1) {
			if (getSelectedPosition() == idUni) {
				setSelectedPosition(-1);
				AppUtils.animateWithDelay(getContext(), vh.itemView, R.anim.pulse_down, 100);
			}
		}
	}

	public void setSelectedPosition(int idUni) {
		selectedPosition = idUni;
	}

	public void setListener(InventoryItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Fills a type 0 holder. When showLeft is false, the texts are disabled, the subtitle fades to
	 * 0.6 alpha and cardLeft is hidden with INVISIBLE, so it keeps its space.
	 */
	private void bindFields(SpellViewHolder vh, String originalName, String sourceName, String descriptionText, String primiLabel, String infoText, String formulaAt, int color, boolean showLeft) {
		if (originalName != null) {
			vh.titleText.setText(originalName);
		}
		vh.titleText.setEnabled(showLeft);
		// A source "Core" shows as "[Core]", and a blank source clears the text.
		if (AppUtils.hasNonBlankText(sourceName)) {
			vh.extraText.setText("["+sourceName+"]");
		} else {
			vh.extraText.setText("");
		}
		vh.extraText.setEnabled(showLeft);
		if (!AppUtils.hasNonBlankText(descriptionText)) {
			vh.subtitleText.setVisibility(View.GONE);
		} else {
			vh.subtitleText.setVisibility(View.VISIBLE);
			vh.subtitleText.setText(descriptionText);
			vh.subtitleText.setAlpha(showLeft ? 1 : 0.6F);
			getDecorator().decorate(vh.subtitleText);
		}
		vh.infoText.setText(primiLabel);
		vh.infoText.setEnabled(showLeft);
		// Joins info and formula with " - ": info "A" and formula "B" give "A - B", a blank
		// formula gives "A", and null or empty info gives "B".
		String prefix;
		if (infoText != null) {
			prefix = "" + infoText;
		} else {
			prefix = "";
		}
		if (AppUtils.hasNonBlankText(formulaAt)) {
			if (!prefix.equals("")) {
				formulaAt = prefix+" - "+formulaAt;
			}
		} else {
			formulaAt = prefix;
		}
		vh.detailText.setText(formulaAt);
		vh.detailText.setEnabled(showLeft);
		if (showLeft) {
			vh.cardLeft.setVisibility(View.VISIBLE);
			vh.cardLeft.setBackgroundColor(color);
		} else {
			vh.cardLeft.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemBound(int index, View v, RecyclerEngine.RecyclerHolder vh) {
		super.onItemBound(index, v, vh);
		if (isEnabled() && listener != null) {
			listener.onItemBound(index, v, vh);
		}
	}

	@Override
	public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder vh) {
		boolean output =  super.onItemLongClick(v, vh);
		if (isEnabled() && listener != null) {
			output = listener.onItemLongClick(v, vh);
		}
		return output;
	}

	@Override
	public void onItemClick(View v, RecyclerEngine.RecyclerHolder vh) {
		if (vh.viewType == 3) {
			return;
		}
		super.onItemClick(v, vh);
		if (isEnabled() && listener != null) {
			listener.onItemClick(v, vh);
		}
	}
}
