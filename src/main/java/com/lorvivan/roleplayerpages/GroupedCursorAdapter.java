/*
 * Shows the rows of one Cursor in a RecyclerView, where the integer column
 * recycler_tipo_gruppo_o_figlio marks each row as type 0, 1, 2 or 7, and that type is also the
 * view type. Collapsing a type-1 row rebuilds the cursor as a MatrixCursor without the type-0 rows
 * that follow it. Those rows are stored in groupCursors, and their index is recorded in
 * groupStates under the row's id. Expanding the row splices the stored rows back in and drops that
 * entry. Holders send presses to onItemPressed, which toggles one type-1 row, or every type-1 row
 * under a type-2 row, and then forwards the press to the outer listener. Each rebuild closes the
 * previous cursor and notifies the removed or inserted range.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public class GroupedCursorAdapter extends RecyclerView.Adapter<GroupedCursorAdapter.ItemViewHolder> implements ItemTouchListener {
	private Cursor cursor;
	public int viewType;
	private ItemTouchListener itemListener;
	int itemLayout;
	private Activity activity;
	private boolean firstRowFlag = false;
	private boolean grouped = false;
	private int spanCount = 0;
	private int dividerLayout = R.layout.divider_std;
	private boolean startEdgeFlag = false;
	private boolean endEdgeFlag = false;
	/**
	 * This list only grows, because expandGroup closes a stored cursor but leaves it in place, so
	 * the indexes kept in groupStates stay valid.
	 */
	ArrayList groupCursors = new ArrayList();
	/**
	 * Maps a type-1 row id, as a string, to the index of its stored cursor in groupCursors; a key
	 * exists only while that row is collapsed.
	 */
	ContentValues groupStates = new ContentValues();
	private int groupCount = 0;
	ArrayList groupPositions = new ArrayList();
	int outerSpacing;
	int innerSpacing;
	CharacterDatabase headerCallback;
	Bundle state = new Bundle();
	private ViewGroup parent;

	public GroupedCursorAdapter(Activity activity, Cursor cursor, int viewType, ItemTouchListener itemListener, int itemLayout) {
		this(activity, cursor, viewType, itemListener, null, itemLayout);
	}

	public GroupedCursorAdapter(Activity activity, Cursor cursor, int viewType, ItemTouchListener itemListener, CharacterDatabase headerCallback, int itemLayout) {
		this.cursor = cursor;
		this.viewType = viewType;
		this.itemListener = itemListener;
		this.activity = activity;
		this.itemLayout = itemLayout;
		this.headerCallback = headerCallback;
		// The overlap dimension is negated, so innerSpacing is mie_dim_spaz_var_quart minus
		// mie_dim_sovrapposizione_cardview, while outerSpacing is mie_dim_spaz_var_quart alone.
		int spaceTemp = -(int) activity.getResources().getDimension(R.dimen.mie_dim_sovrapposizione_cardview);
		innerSpacing = (int) activity.getResources().getDimension(R.dimen.mie_dim_spaz_var_quart) + spaceTemp;
		outerSpacing = (int) activity.getResources().getDimension(R.dimen.mie_dim_spaz_var_quart);
		// Must run after the cursor is assigned, because it walks that cursor.
		countGroups();
	}

	private boolean isClickConsumed(View v, ItemViewHolder holder) {
		return false;
	}

	/**
	 * Counts the type-2 rows and leaves the cursor on its first row; a null or empty cursor gives
	 * 0.
	 */
	private void countGroups() {
		groupCount = 0;
		if (cursor != null && cursor.moveToFirst()) {
			for (int i = 0; i < cursor.getCount(); i++) {
				int rowType = 0;
				try {
					// If the type column is missing, getColumnIndexOrThrow throws and the row is
					// treated as type 0; every scan in this class follows the same rule.
					rowType = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
				} catch (IllegalArgumentException iae) { }
				if (rowType == 2) groupCount++;
				cursor.moveToNext();
			}
			cursor.moveToFirst();
		}
	}

	/**
	 * Type-7 rows get the divider layout; for view types 24 and 25 every other row gets the
	 * checkbox layout.
	 */
	private View createItemView(ViewGroup parent, int layoutType) {
		if (layoutType == 7) {
			return LayoutInflater.from(parent.getContext()).inflate(dividerLayout, parent, false);
		}
		if(viewType == 24 || viewType == 25){
			return LayoutInflater.from(parent.getContext()).inflate(R.layout.class_editor_checkbox_item, parent, false);
		}
		return null;
	}

	/**
	 * Starts from the margins the holder recorded at inflation, so binding again never adds
	 * spacing twice. For example, with 10 items and spanCount 2, positions 8 and 9 are greater
	 * than 10-1-2=7, so in grouped mode they get outerSpacing added to their bottom margin.
	 */
	private void applyMargins(ItemViewHolder holder, int position) {
		int top = holder.marginTop;
		int bottom = holder.marginBottom;
		int left = holder.marginLeft;
		int right = holder.marginRight;
		if (position < spanCount && firstRowFlag) top += innerSpacing;

		if (grouped && position > getItemCount() - 1 - spanCount && position < getItemCount())
			bottom = holder.marginBottom + outerSpacing;

		// With more than one span and an edge flag, left and right depend on the span the item
		// lands in, which is only known once the view is attached.
		if (spanCount > 1 && (startEdgeFlag || endEdgeFlag)) {
			View.OnAttachStateChangeListener listener = createAttachListener(holder, top, bottom, startEdgeFlag, endEdgeFlag);
			holder.itemContainer.addOnAttachStateChangeListener(listener);
		} else {
			((ViewGroup.MarginLayoutParams) holder.itemContainer.getLayoutParams()).setMargins(left, top, right, bottom);
			holder.itemContainer.requestLayout();
		}
	}

	/**
	 * A key in groupStates means the row's children are stored away, so the press expands the row;
	 * otherwise it collapses it.
	 */
	private void toggleGroup(ItemViewHolder holder) {
		boolean isGroupLocked = groupStates.containsKey("" + holder.groupId);
		if (isGroupLocked) expandGroup(holder.groupId);
		else collapseGroup(holder.groupId);
	}

	/**
	 * Scans the rows that follow the type-2 row with this id. If any type-0 row is showing there,
	 * or any type-1 row is open, it calls expandGroups, which collapses every open type-1 row in
	 * that section. Otherwise it calls collapseGroups, which expands every closed one.
	 */
	private void expandOrCollapseGroup(ItemViewHolder holder) {
		boolean isGroupLocked = false;
		boolean b = cursor.moveToFirst();
		if (b) {
			boolean entraFiglio = false;
			for (int i = 0; i < cursor.getCount() && !isGroupLocked; i++) {
				int rowType = 0;
				try {
					rowType = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
				} catch (IllegalArgumentException iae) { }
				if (rowType == 2) {
					if (cursor.getInt(0) == holder.groupId) entraFiglio = true;
					else if (entraFiglio) {
						entraFiglio = false;
						// Setting i to the count ends the loop at the next type-2 row.
						i = cursor.getCount();
					}
				} else if (entraFiglio && (rowType == 0 || !groupStates.containsKey("" + cursor.getInt(0)))) {
					isGroupLocked = true;
				}
				cursor.moveToNext();
			}
		}
		if (isGroupLocked) expandGroups("" + holder.groupId);
		else collapseGroups("" + holder.groupId);
	}

	// Margins depend on the span the item lands in, so they are applied once the view is attached
	private View.OnAttachStateChangeListener createAttachListener(ItemViewHolder holder, int top, int bottom, boolean startEdge, boolean endEdge) {
		return new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				// spanPos is 1-based; -1 means no span could be read.
				int spanPos = -1;
				int left = holder.marginLeft, right = holder.marginRight;
				try {
					spanPos = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
					spanPos++;
				} catch (ClassCastException cce) {
					if (!cce.toString().contains("GridLayoutManager")) {
						spanPos = -1;
					} else {
						int spanIndex = (((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex());
						spanPos = spanIndex + 1;
					}
				}
				// With startEdge, inner edges lose their margin: for 3 spans, span 1 keeps only
				// its left margin, span 2 keeps neither, and span 3 keeps only its right margin.
				// endEdge halves those same sides instead.
				if (startEdge) {
					if (spanPos != getSpanCount(GroupedCursorAdapter.this)) {
						right = 0;
						if (spanPos != 1) left = 0;
					} else left = 0;
				} else if (endEdge) {
					if (spanPos != getSpanCount(GroupedCursorAdapter.this)) {
						right = right / 2;
						if (spanPos != 1) left = left / 2;
					} else left = left / 2;
				}
				((ViewGroup.MarginLayoutParams) holder.itemContainer.getLayoutParams()).setMargins(left, top, right, bottom);
				holder.itemContainer.requestLayout();
				// The listener removes itself, so it runs once; applyMargins registers a new one
				// on every bind.
				view.removeOnAttachStateChangeListener(this);
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
			}
		};
	}

	/**
	 * Without spanCount of at least 1, the last-row test in applyMargins (position > count-1-0)
	 * never matches, so the last item would not get its extra bottom margin.
	 */
	public void setGrouped() {
		grouped = true;
		if (spanCount == 0) spanCount = 1;
	}

	/**
	 * Closes the previous cursor, so it must not be used afterwards, then recounts the type-2
	 * rows.
	 */
	public void swapCursor(Cursor c) {
		if (cursor != null && !cursor.isClosed()) cursor.close();
		cursor = c;
		countGroups();
	}

	/**
	 * Collects the ids of open type-1 rows, under every type-2 row when startGroupId is null or
	 * only under the matching one otherwise, and then collapses each. The ids are collected first
	 * because collapseGroup replaces the cursor. ContentValues serves as a list keyed "0", "1" and
	 * so on.
	 */
	public void expandGroups(String startGroupId) {
		ContentValues values = new ContentValues();
		boolean b = cursor.moveToFirst();
		if (b) {
			boolean doIt = false;
			for (int i = 0; i < cursor.getCount(); i++) {
				int rowType = 0;
				try {
					rowType = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
				} catch (IllegalArgumentException iae) { }
				if (rowType == 2) { // teste
					if (startGroupId == null || cursor.getInt(0) == Integer.parseInt(startGroupId))
						doIt = true;
					else if (doIt) {
						doIt = false;
						i = cursor.getCount();
					}
				} else if (rowType == 1) { // gruppi
					if (doIt || startGroupId == null) {
						if (!groupStates.containsKey("" + cursor.getInt(0))) {
							values.put("" + values.size(), "" + cursor.getInt(0));
						}
					}
				}
				cursor.moveToNext();
			}
		}
		for (int i = 0; i < values.size(); i++) { collapseGroup(values.getAsInteger("" + i)); }
	}

	/**
	 * Example: a type-1 row at position 3 followed by type-0 rows at 4, 5 and 6 sends those three
	 * rows into c2, so positions becomes [4,5,6]. The range starting at 4 with count 3 is removed
	 * and item 3 is redrawn. A type-1 row with no children still gets an empty stored cursor.
	 */
	public void collapseGroup(int groupId) {
		cursor.moveToFirst();
		// Values are copied with getString, so later getInt calls on this MatrixCursor parse those
		// strings.
		MatrixCursor c = new MatrixCursor(cursor.getColumnNames()) { };
		MatrixCursor c2 = null;
		ArrayList positions = new ArrayList<Integer>();
		int targetGroupId = 0, adderState = 0;
		for (int i = 0; i < cursor.getCount(); i++) {
			int rowType = 0;
			try {
				rowType = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
			} catch (IllegalArgumentException iae) { }
			if (rowType == 1 || rowType == 2) { // gruppi
				if (rowType == 1 && cursor.getInt(0) == groupId) {
					c2 = new MatrixCursor(cursor.getColumnNames()) { };
					targetGroupId = groupId;
					// adderState 1 sends the following type-0 rows into c2; the next type-1 or
					// type-2 row stores c2 and ends the capture.
					adderState = 1;
				} else if (c2 != null) {
					addGroupCursor(targetGroupId, c2);
					adderState = 2;
					c2 = null;
				}
				String[] temp = new String[cursor.getColumnCount()];
				for (int j = 0; j < cursor.getColumnCount(); j ++) {
					temp[j] = cursor.getString(j);
				}
				c.addRow(temp);
			} else { // figli
				String[] temp = new String[cursor.getColumnCount()];
				if (adderState != 1) {
					for (int j = 0; j < cursor.getColumnCount(); j ++) {
						temp[j] = cursor.getString(j);
					}
					c.addRow(temp);
				} else {
					for (int j = 0; j < cursor.getColumnCount(); j ++) {
						temp[j] = cursor.getString(j);
					}
					c2.addRow(temp);
					positions.add(i);
				}
			}
			cursor.moveToNext();
		}
		if (c2 != null) {
			addGroupCursor(targetGroupId, c2);
		}
		Cursor oldCursor = cursor;
		cursor = c;
		if (!oldCursor.isClosed()) oldCursor.close();
		if (positions.size() > 0) {
			notifyItemRangeRemoved((Integer) positions.get(0), positions.size());
			notifyItemChanged((Integer) positions.get(0) - 1);
		}
	}

	// Keeps the hidden child rows of a collapsed group
	private void addGroupCursor(int groupId, Cursor c2) {
		// A newly stored cursor gets index groupCursors.size() before it is appended, so the value
		// in groupStates points at it.
		if (groupCursors.contains(c2)) {
			groupCursors.add(groupCursors.indexOf(c2), c2);
		} else {
			groupStates.put("" + groupId, "" + groupCursors.size());
			groupCursors.add(c2);
		}
	}

	/**
	 * Mirror of expandGroups: it collects the type-1 ids present in groupStates in scope and
	 * expands each after the scan.
	 */
	public void collapseGroups(String startGroupId) {
		ContentValues values = new ContentValues();
		boolean b = cursor.moveToFirst();
		if (b) {
			boolean doIt = false;
			for (int i = 0; i < cursor.getCount(); i++) {
				int rowType = 0;
				try {
					rowType = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
				} catch (IllegalArgumentException iae) { }
				if (rowType == 2) { // teste
					if (startGroupId == null || cursor.getInt(0) == Integer.parseInt(startGroupId))
						doIt = true;
					else if (doIt) {
						doIt = false;
						i = cursor.getCount();
					}
				} else if (rowType == 1) { // gruppi
					if (doIt || startGroupId == null) {
						if (groupStates.containsKey("" + cursor.getInt(0))) {
							values.put("" + values.size(), "" + cursor.getInt(0));
						}
					}
				}
				cursor.moveToNext();
			}
		}
		for (int i = 0; i < values.size(); i++) { expandGroup(values.getAsInteger("" + i)); }
	}

	/**
	 * Requires a groupStates entry for groupId whenever a type-1 row with that id exists, because
	 * getAsInteger would otherwise return null; toggleGroup and collapseGroups check for the key
	 * first.
	 */
	public void expandGroup(int groupId) {
		cursor.moveToFirst();
		MatrixCursor c = new MatrixCursor(cursor.getColumnNames()) { };
		ArrayList positions = new ArrayList<Integer>();
		for (int i = 0; i < cursor.getCount(); i++) {
			int rowType = 0;
			try {
				rowType = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
			} catch (IllegalArgumentException iae) { }
			if (rowType == 1 || rowType == 2) { // gruppi
				String[] temp = new String[cursor.getColumnCount()];
				for (int j = 0; j < cursor.getColumnCount(); j ++) {
					temp[j] = cursor.getString(j);
				}
				c.addRow(temp);
				if (rowType == 1 && cursor.getInt(0) == groupId) {
					Cursor c2 = (Cursor) groupCursors.get(groupStates.getAsInteger("" + groupId));
					if (c2.moveToFirst()) {
						for (int j = 0; j < c2.getCount(); j ++) {
							temp = new String[cursor.getColumnCount()];
							for (int k = 0; k < c2.getColumnCount(); k ++) {
								temp[k] = c2.getString(k);
							}
							c.addRow(temp);
							// Rows before the type-1 row keep their index, so i is also its new
							// position. Three stored rows after a row at 3 are inserted at 4, 5
							// and 6.
							int when = i + j + 1;
							positions.add(when);
							c2.moveToNext();
						}
					}
					// The stored cursor is closed but stays in groupCursors, keeping the other
					// indexes stable.
					c2.close();
					groupStates.remove("" + groupId);
				}
			} else { // figli
				String[] temp = new String[cursor.getColumnCount()];
				for (int j = 0; j < cursor.getColumnCount(); j ++) {
					temp[j] = cursor.getString(j);
				}
				c.addRow(temp);
			}
			cursor.moveToNext();
		}
		Cursor oldCursor = cursor;
		cursor = c;
		if (!oldCursor.isClosed()) oldCursor.close();
		if (positions.size() > 0) {
			notifyItemRangeInserted((Integer) positions.get(0), positions.size());
			notifyItemChanged((Integer) positions.get(0) - 1);
		}
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int rowType) {
		// Passing this as the holder's listener routes every click through onItemPressed before it
		// reaches itemListener.
		this.parent = parent;
		View v = createItemView(parent, rowType);
		return new ItemViewHolder(v, viewType, this, rowType, itemLayout);
	}

	public void bindItem(ItemViewHolder holder, int pos) {
		applyMargins(holder, pos);
		if((viewType == 24 || viewType == 25) && holder.rowType != 7) bindCheckbox(holder, pos);
	}

	private void bindCheckbox(ItemViewHolder holder, int pos) {
		// holder.groupId is set only here, and it is what toggleGroup and expandOrCollapseGroup
		// read.
		cursor.moveToPosition(pos);
		holder.groupId = cursor.getInt(0);
		((CheckBox)holder.checkBox).setText(cursor.getString(cursor.getColumnIndex("Nome")));
		// A row counts as checked only when its CHECKED text equals "TRUE", ignoring case.
		boolean isChecked = cursor.getString(cursor.getColumnIndex("CHECKED")).equalsIgnoreCase("TRUE");
		CheckBox checkBox = ((CheckBox)holder.checkBox);
		if(isChecked) checkBox.setChecked(true);
		else checkBox.setChecked(false);
	}

	@Override
	public void onItemPressed(View v, ItemViewHolder holder) {
		if (isClickConsumed(v, holder)) return;
		if (holder.rowType == 1) toggleGroup(holder);
		else if (holder.rowType == 2) expandOrCollapseGroup(holder);
		itemListener.onItemPressed(v, holder);
	}

	@Override
	public boolean onItemLongPressed(View v, ItemViewHolder holder) {
		// Long presses on type-1 rows are not consumed and are not forwarded.
		if (holder.rowType != 1) return itemListener.onItemLongPressed(v, holder);
		return false;
	}

	@Override
	public int getItemCount() {
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Moves the shared cursor as a side effect; the result is the row type, or 0 when the
		// column is absent.
		cursor.moveToPosition(position);
		int rowType = 0;
		try {
			rowType = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
		} catch (IllegalArgumentException iae) { }
		return rowType;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		bindItem(holder, position);
	}

	private static int getSpanCount(GroupedCursorAdapter adapter) {
		return adapter.spanCount;
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public View itemContainer;
		public View checkBox;
		public ItemTouchListener itemListener;
		int marginLeft, marginTop, marginRight, marginBottom, viewType, rowType, layoutType, groupId;
		Bundle extras;

		public ItemViewHolder(View v, int viewType, ItemTouchListener itemListener, int rowType, int layoutType) {
			super(v);
			itemContainer = v;
			extras = new Bundle();
			// Stores the inflated margins as the base that applyMargins adds to on every bind.
			marginTop = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin;
			marginBottom = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin;
			marginLeft = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin;
			marginRight = ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin;
			this.itemListener = itemListener;
			this.viewType = viewType;
			this.rowType = rowType;
			this.layoutType = layoutType;

			if((viewType == 24 || viewType == 25) && rowType != 7){
				checkBox = v.findViewById(R.id.cb_1);
				// The checkbox is made inert so the row's own click listener gets the touch.
				checkBox.setClickable(false);
				checkBox.setFocusable(false);
				checkBox.setFocusableInTouchMode(false);
			}

			// Divider rows (type 7) get no click handling.
			if (itemListener != null && rowType != 7) {
				v.setOnClickListener(this);
				v.setOnLongClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			itemListener.onItemPressed(v, this);
		}

		@Override
		public boolean onLongClick(View view) {
			return itemListener.onItemLongPressed(view, this);
		}
	}
}
