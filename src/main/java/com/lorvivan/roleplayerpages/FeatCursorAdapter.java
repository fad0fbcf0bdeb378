/*
 * Binds a cursor of feats to a recycler list, picks a row layout for each view type, and forwards
 * clicks, long clicks and bind events to an optional InventoryItemListener while the adapter is
 * enabled. Each row shows the feat name, with the instance description added in brackets when that
 * description has non-blank text. The holder wires its views for view type 0 only and sends icon
 * clicks back through the adapter.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// Adapter per le feat del personaggio.
class FeatCursorAdapter extends RecyclerEngine {

	//Layout per tipo di elemento e colonna id
	private ContentValues layoutValues;
	private String idColumn = BaseColumns._ID;

	private InventoryItemListener listener;

	public void setListener(InventoryItemListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemBound(int type, View view, final RecyclerHolder holder) {
		// The base handling always runs first, and the listener is called on top of it only when
		// the adapter is enabled and a listener is set.
		super.onItemBound(type, view, holder);
		if (isEnabled() && listener != null) {
			listener.onItemBound(type, view, holder);
		}
	}

	@Override
	public boolean onItemLongClick(View view, RecyclerHolder holder) {
		boolean b = super.onItemLongClick(view, holder);
		if (isEnabled() && listener != null) {
			// When the listener is used, its result replaces the base class's long-click result
			// instead of being combined with it.
			b = listener.onItemLongClick(view, holder);
		}
		return b;
	}

	@Override
	public void onItemClick(View view, RecyclerHolder holder) {
		super.onItemClick(view, holder);
		if (isEnabled() && listener != null) {
			listener.onItemClick(view, holder);
		}
	}

	@Override
	public void bindDefaultSelected(RecyclerHolder holder, int columnPartyName) {
		String s;
		String s2;
		String display;
		s = getString(cursor.getColumnIndex("nome"), holder, false);
		s2 = getString(cursor.getColumnIndex("descrizione_istanza_feat"), holder, false);
		if (AppUtils.hasNonBlankText(s2)) {
			// For example, name "Alertness" with description "ranged" shows "Alertness [ranged]".
			s = (s + " [" + s2 + "]");
		}
		display = s;
		FeatViewHolder holder2;
		holder2 = (FeatViewHolder) holder;
		holder2.nameText.setText(display);
	}

	@Override
	public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		FeatViewHolder feats = new FeatViewHolder(inflateLayout(parent, viewType), this, viewType);
		return feats;
	}

	//Inizializzazione
	public FeatCursorAdapter(Context c, boolean keepIds, Cursor cursor, int... keptIds) {
		layoutValues = new ContentValues();
		layoutValues.put("1", R.layout.tags_element_imgadd);
		layoutValues.put("0", R.layout.tags_element_child);
		setKeptIds(keptIds);
		init(c, false, keepIds, cursor, layoutValues, idColumn);
		setTypeSixAnimated(true);
		setTypeOneHeaderClickable(false);
	}

	//classe view holder per elemento singolo
	public static class FeatViewHolder extends RecyclerHolder {
		TextView nameText;
		ImageView iconView;

		public FeatViewHolder(View view, InventoryItemListener listener, int position) {
			super(view, listener, position, false, false);
			// The position argument receives the view type from onCreateViewHolder. Only type 0
			// looks up the name text and icon, so for other types both fields stay null.
			if (position == 0) {
				nameText = (TextView) view.findViewById(R.id.txt);
				iconView = (ImageView) view.findViewById(R.id.img1);
				RecyclerEngine.bindClick(iconView, 1, this);
			}
		}
	}
}
