/*
 * Shows cursor rows as checkboxes labelled from "Nome" and tracks which row ids are checked. The
 * id list passed to the constructor is kept as the same instance and returned by getCheckedIds, so
 * the caller sees every change. Binding reads each checkbox state from the list. A checkbox click
 * comes back as action 1 in onItemBound, which updates the list. Events are then forwarded to the
 * listener as in the other adapters.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;

class CheckableAdapter extends RecyclerEngine {
	private InventoryItemListener listener;
	private String idColumnName = "_id";
	private ContentValues columnValues2 = new ContentValues();
	 /**
	  * This is a raw list of boxed Integer row ids.
	  */
	 private ArrayList checkedIds;

	public static class CheckBoxViewHolder extends RecyclerEngine.RecyclerHolder {
		CheckBox checkBox;

		public CheckBoxViewHolder(View view, InventoryItemListener listener, int layoutId) {
			super(view, listener, layoutId, false, false);
			switch (layoutId) {
				case 0:
					checkBox = (CheckBox) view.findViewById(R.id.conosciMagiaClasse);
					RecyclerEngine.bindClick(checkBox, 1, this);
					break;
			}
		}
	}
	@Override
	public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
		return new CheckBoxViewHolder(inflateLayout(parent, layoutId), this, layoutId);
	}

	private void onCheckboxToggled(CheckBoxViewHolder holder) {
    	boolean isChecked = holder.checkBox.isChecked();
    	// id is kept as a boxed Integer, so remove below calls remove(Object) and drops the value
    	// 7, not the element at index 7.
    	Integer id = -1;
     try {
			// A failed lookup leaves id at -1, and the method then returns without touching the
			// list.
			id = (int) getItemIdOf(holder);
		} catch (Exception ex) {
			AppUtils.logDebug("Catch su RecyclerAdapterSpecializzazioni.cliccataCheckboxSpecializzazione: " + ex.getMessage());
		}
    	if (id == -1) return;
	 	if (!isChecked) {
			checkedIds.remove(id);
	  	} else {
		  // The contains check keeps duplicates out, so one remove is enough to uncheck.
		  if (!checkedIds.contains(id)) checkedIds.add(id);
	  	}
    }
	@Override
	 public void bindDefaultSelected(RecyclerEngine.RecyclerHolder viewHolder, int position) {
		 CheckBoxViewHolder holder = (CheckBoxViewHolder) viewHolder;
		 holder.checkBox.setText(getString(cursor.getColumnIndex("Nome"), viewHolder, false));
		 // The int from getInt is boxed before contains. For example, a row with _id 7 is checked
		 // when the list holds Integer 7.
		 boolean isChecked = checkedIds.contains(getInt(cursor.getColumnIndex("_id"), viewHolder, false));
		 holder.checkBox.setChecked(isChecked);
	}
	public void setListener(InventoryItemListener listener) {
		this.listener = listener;
	}
	@Override
	public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder viewHolder) {
		super.onItemBound(position, view, viewHolder);
		 // 1 is the action bound to the checkbox in the view holder
		 if (position == 1) {
			onCheckboxToggled((CheckBoxViewHolder) viewHolder);
		}
		if (isEnabled() && listener!=null) {
			listener.onItemBound(position, view, viewHolder);
		}
	}
	@Override
	public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder viewHolder) {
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
	 public  ArrayList getCheckedIds() {
        return  checkedIds;
    }

	 public CheckableAdapter(Context context, boolean freezeColumns, Cursor rowCursor,  ArrayList checkedIds, int... keptIds) {
		// Only layout type 0 is registered, which matches the only case the holder handles.
		columnValues2.put("0", R.layout.recycler_std_item_checkbox);
		setKeptIds(keptIds);

		init(context, false, freezeColumns, rowCursor, columnValues2, idColumnName);
		setTypeSixAnimated(true);
		// A null argument gets a fresh empty list. Otherwise the caller's list is used directly,
		// not a copy.
		if (checkedIds == null) {
			this.checkedIds = new ArrayList();
		} else {
			this.checkedIds = checkedIds;
		}
	}
}
