/*
 * Lists cursor rows through RecyclerEngine with two layouts. Type 0 is a card with title,
 * description, name and quantity text views, and type 1 is a flat row that shows only a title.
 * bindDefaultSelected builds each card from named columns: it picks the name by origine and dims
 * or disables the card based on cariche_tot and cariche_res. Bind, click and long-click events go
 * to the base class first, then to the listener set through setSheetClickListener while the
 * adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class SheetListAdapter extends RecyclerEngine {

	private ContentValues layoutMap = new ContentValues();
	private String idColumn = "_id";
	private InventoryItemListener clickListener;

	public SheetListAdapter(androidx.appcompat.app.AppCompatActivity context, Cursor cursor, int... keptIds) {
		// Keys are view types as strings: "0" maps to the card layout and "1" to the flat layout.
		layoutMap.put("0", R.layout.recycler_std_item_card_squart);
		layoutMap.put("1", R.layout.recycler_std_group_flat);
		setKeptIds(keptIds);
		init(context, true, false, cursor, layoutMap, idColumn);
		setCardAnimated(true);
		enableHeader(true, false);
		setFooterEnabled(true);
	}

	@Override
	public RecyclerHolder onCreateViewHolder(ViewGroup parent, int type) {
		View v = inflateLayout(parent, type);
		// Passing this as the listener routes holder events through the overrides below.
		return new SheetViewHolder(v, this, type);
	}

	public void setSheetClickListener(InventoryItemListener itemListener) {
		clickListener = itemListener;
	}

	public static class SheetViewHolder extends RecyclerHolder {
		TextView descriptionView;
		TextView titleView;
		TextView quantityView;
		TextView nameView;
		View rowContainer;

		public SheetViewHolder(View v, InventoryItemListener itemListener, int layoutType) {
			super(v, itemListener, layoutType, false, false);

			// Type 1 binds only titleView, so only bindTypeOne may be used with it.
			switch (layoutType) {
				case 0: {
					titleView = v.findViewById(R.id.txt1);
					descriptionView = v.findViewById(R.id.txt2);
					quantityView = v.findViewById(R.id.txt4);
					nameView = v.findViewById(R.id.txt3);
					rowContainer = v.findViewById(R.id.rel_1);
					break;
				}
				case 1: {
					titleView = v.findViewById(R.id.text1);
					View filler = v.findViewById(R.id.layRiempitivo);
					filler.setVisibility(View.VISIBLE);
					break;
				}
			}
		}

	}

	@Override
	public void bindTypeOne(RecyclerHolder holder, int pos) {
		SheetViewHolder viewHolder = (SheetViewHolder) holder;
		String tit = getStringByName("nome", holder, false);
		viewHolder.titleView.setText(tit);
	}

	@Override
	public void bindDefaultSelected(RecyclerHolder holder, int pos) {
		SheetViewHolder viewHolder = (SheetViewHolder) holder;

		int origine = getIntByName("origine", holder, false);
		int livello_istanza = getIntByName("livello_istanza_feat", holder, false);
		int quantita = getIntByName("cariche_tot", holder, false);
		int quantita_res = getIntByName("cariche_res", holder, false);
		String desc = getStringByName("descrizione", holder, false);
		String desc_istanza = getStringByName("descrizione_istanza_feat", holder, false);
		String tit = getStringByName("nome", holder, false);
		boolean abilitato = getIntByName("visibilm_utilizz", holder, false) == 0;
		String nome_classe = getStringByName("nomeClasse", holder, false);
		String nome_bonus_pg = getStringByName("nomeBonusPg", holder, false);
		String nome_bonus_da_magia = getStringByName("nomeBonusDaMagia", holder, false);
		String nome_bonus_da_oggetto = getStringByName("nomeBonusDaOggetto", holder, false);
		String nome_bonus_da_classe = getStringByName("nomeBonusDaClasse", holder, false);

		// Only rows whose origine is 5 are registered with addChildIdsOf for id 1; all other rows
		// are removed from it.
		if (origine == 5)
			addChildIdsOf(viewHolder, 1);
		else
			removeChildIdsFrom(viewHolder, 1);

		// When id 2 is kept, the level moves in front of the title, as "3) title", and is not
		// appended to the name line later.
		if(isKept(2)){
			tit = livello_istanza + ") " + tit;
		}

		viewHolder.titleView.setText(tit);

		// The instance description goes first, in brackets and followed by a newline; the card's
		// description view is hidden when the combined text is blank.
		if (AppUtils.hasNonBlankText(desc_istanza))
			desc = AppUtils.appendNewline("[" + desc_istanza + "]") + desc;
		if (!AppUtils.hasNonBlankText(desc))
			viewHolder.descriptionView.setVisibility(View.GONE);
		else {
			viewHolder.descriptionView.setVisibility(View.VISIBLE);
			viewHolder.descriptionView.setText(desc);
			getDecorator().decorate(viewHolder.descriptionView);
		}

		// origine 0 uses nomeClasse, and any other value except 5 uses SheetActivity's name for
		// it. For 5, a blank nomeBonusPg falls back to the first non-blank of the object, spell
		// and class names, or to "".
		if (origine == 0) {
			nome_bonus_pg = nome_classe;
		} else if (origine != 5) {
			nome_bonus_pg = SheetActivity.getOriginName(context, origine);
		} else if(!AppUtils.hasNonBlankText(nome_bonus_pg)){
			if(AppUtils.hasNonBlankText(nome_bonus_da_oggetto)) nome_bonus_pg = nome_bonus_da_oggetto;
			else if(AppUtils.hasNonBlankText(nome_bonus_da_magia)) nome_bonus_pg = nome_bonus_da_magia;
			else if(AppUtils.hasNonBlankText(nome_bonus_da_classe)) nome_bonus_pg = nome_bonus_da_classe;
			else nome_bonus_pg = "";
		}

		if(!isKept(2) && livello_istanza > 0)
			nome_bonus_pg += " (" + livello_istanza + ")";

		viewHolder.nameView.setText(nome_bonus_pg);

		TextView view = viewHolder.quantityView;
		// A quantity label is shown only for positive cariche_res, for example "x 2".
		if (quantita_res > 0)
			view.setText("x " + quantita_res);
		else
			view.setText("");

		boolean usable = true;
		float alpha = 1;
		// cariche_tot 0 leaves the row usable at full alpha. A nonzero total dims the description
		// to 0.6 and disables the row when the total is -1 or cariche_res is 0; otherwise alpha
		// goes back to 1. For example, tot 3 and res 0 gives a disabled, dimmed row, while tot 3
		// and res 2 gives an enabled one.
		if (quantita != 0) {
			alpha = 0.6f;
			if (quantita == -1 || quantita_res == 0) {
				usable = false;
			} else {
				alpha = 1;
			}
		}
		viewHolder.titleView.setEnabled(usable);
		viewHolder.quantityView.setEnabled(usable);
		viewHolder.nameView.setEnabled(usable);
		viewHolder.descriptionView.setAlpha(alpha);
		// Rows whose visibilm_utilizz is not 0 get their title and description struck through.
		AppUtils.setStrikethrough(viewHolder.titleView, !abilitato);
		AppUtils.setStrikethrough(viewHolder.descriptionView, !abilitato);
	}

	@Override
	public void onItemBound(int position, View v, RecyclerHolder holder) {
		super.onItemBound(position, v, holder);
		if (isEnabled() && clickListener != null)
			clickListener.onItemBound(position, v, holder);
	}

	@Override
	public boolean onItemLongClick(View v, RecyclerHolder holder) {
		// When the listener runs, its result replaces the base class result.
		boolean res = super.onItemLongClick(v, holder);
		if (isEnabled() && clickListener != null)
			res = clickListener.onItemLongClick(v, holder);
		return res;
	}

	@Override
	public void onItemClick(View v, RecyclerHolder holder) {
		super.onItemClick(v, holder);
		if (isEnabled() && clickListener != null)
			clickListener.onItemClick(v, holder);
	}

}
