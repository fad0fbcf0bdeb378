/*
 * Shows one text column, "testo", from a cursor, one row per record, using the shared
 * RecyclerEngine machinery. Layout types 0 and 1 both inflate changelog_item, and type-one rows
 * are drawn in bold. Bind, click and long-click events go to RecyclerEngine first. When the
 * adapter is enabled and a listener is set, they are then forwarded to that listener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class CharacterTextAdapter extends RecyclerEngine {
	private InventoryItemListener listener;
	private String idColumnName = "_id";
	private ContentValues columnValues2 = new ContentValues();

	public static class TextViewHolder extends RecyclerEngine.RecyclerHolder {
		TextView textView;

		public TextViewHolder(View view, InventoryItemListener listener, int layoutId) {
			super(view, listener, layoutId, false, false);
			// Only layout ids 0 and 1 look up txt1. For any other id, textView stays null.
			switch (layoutId) {
				case 0:
				case 1:
					textView = (TextView) view.findViewById(R.id.txt1);
					break;
			}
		}
	}
	@Override
	public TextViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
		// The adapter passes itself as the holder's listener, so the holder's events reach the
		// overrides below.
		return new TextViewHolder(inflateLayout(parent, layoutId), this, layoutId);
	}
	@Override
	public void bindTypeOne(RecyclerEngine.RecyclerHolder viewHolder, int position) {
		TextViewHolder holder = (TextViewHolder) viewHolder;
		holder.textView.setText(getString(cursor.getColumnIndex("testo"), viewHolder, false));
		// Passing the current typeface keeps its family and only adds the bold style.
		holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
	}
	@Override
	public void bindDefaultSelected(RecyclerEngine.RecyclerHolder viewHolder, int position) {
		TextViewHolder holder = (TextViewHolder) viewHolder;
		holder.textView.setText(getString(cursor.getColumnIndex("testo"), viewHolder, false));
	}
	public void setListener(InventoryItemListener listener) {
		this.listener = listener;
	}
	@Override
	public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder viewHolder) {
		super.onItemBound(position, view, viewHolder);
		if (isEnabled() && listener!=null) {
			listener.onItemBound(position, view, viewHolder);
		}
	}
	@Override
	public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder viewHolder) {
		// The base handler always runs first. When a listener is forwarded to, its return value
		// replaces the base result.
		boolean result = super.onItemLongClick(view, viewHolder);
		if (isEnabled() && listener!=null) {
			return listener.onItemLongClick(view, viewHolder);
		}
		return result;
	}
	@Override
	public void onItemClick(View view, RecyclerEngine.RecyclerHolder viewHolder) {
		super.onItemClick(view, viewHolder);
		if (isEnabled() && listener!=null) {
			listener.onItemClick(view, viewHolder);
		}
	}

	public CharacterTextAdapter(Context context, boolean freezeColumns, Cursor rowCursor, int... keptIds) {
		// The string keys "0" and "1" map layout types to layout resources. They must be put
		// before init, which receives this map.
		columnValues2.put("1", R.layout.changelog_item);
		columnValues2.put("0", R.layout.changelog_item);
		setKeptIds(keptIds);

		init(context, false, freezeColumns, rowCursor, columnValues2, idColumnName);
		setTypeSixAnimated(true);
		setFooterEnabled(true);
		// The dimension is read in pixels and truncated to an int for the row height.
		setRowHeight((int) context.getResources().getDimension(R.dimen.mie_dim_tasto_altezza_con_margini));
	}
}
