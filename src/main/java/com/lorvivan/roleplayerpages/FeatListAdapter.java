/*
 * Adapts a feat cursor to a RecyclerEngine list with flat group rows (view type 1) and card item
 * rows (view type 0), animating each holder as it is created. Binding a default selected row
 * derives child markers from the row's magic columns. It dims the row's text when a marker matches
 * one of the kept ids given to the constructor. Bind, click and long-click events go to
 * RecyclerEngine first and then, while the adapter is enabled, to the optional
 * InventoryItemListener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class FeatListAdapter extends RecyclerEngine
{	
	
	/**
	 * Delay passed to animateIn for every holder created. Because the field is static, changing it
	 * affects all instances.
	 */
	public static int enterAnimDelay = 30;
	private ContentValues layoutMap=new ContentValues();
	private InventoryItemListener clickListener;
	private String idColumn = "_id";

	@Override
	public RecyclerHolder onCreateViewHolder(ViewGroup p1, int viewType)
	{
		// The adapter passes itself as the holder's listener.
		RecyclerHolder holder = new FeatViewHolder(inflateLayout(p1, viewType), this, viewType);
		animateIn(enterAnimDelay, holder.itemView, R.anim.enter_appear_from_bottom_half, 4);
		return holder;
	}
	
	@Override
	public void bindTypeOne(RecyclerHolder holder, int p) {
		FeatViewHolder FeatHolder = (FeatViewHolder) holder;
		// Group rows show column 1 of the current cursor row, read by position rather than by
		// name.
		FeatHolder.nameText.setText(cursor.getString(1));
	}
	
	@Override
	public void bindDefaultSelected(RecyclerHolder holder, int p) {
		// Drops markers left on a recycled holder by its previous row before new ones are added.
		clearChildren(holder);
		boolean dimmable = true;
		final int MagicAptitude = getIntOrByName("TppkCheVieneSpecializzato",holder,false,0);
		final boolean hasChargedMagic = getBooleanByName("MagiaCariche",holder, false);
		final boolean hasLeveledMagic = getBooleanByName("MagiaCircoli",holder, false);
		final boolean hasDivineMagic = getBooleanByName("MagiaDivina",holder, false);
		final boolean hasPsionicPowers = getBooleanByName("PoteriPsichici",holder, false);
		final int MagicKind = (hasChargedMagic || hasDivineMagic || hasLeveledMagic|| hasPsionicPowers ? 1 : 0); 
		final int AptitudeKind = MagicAptitude == 0 ? 1 : 0;

		// Marker 1 is added when the aptitude column is 0, marker 2 when none of the four magic
		// flags is set, and marker 3 when psionic powers are set. Example: aptitude 0 with only
		// MagiaDivina true adds marker 1 alone.
		if (AptitudeKind == 1) {
			holder.addChildren(1);
		} 
		if (MagicKind == 0) {
			holder.addChildren(2);
		}
		
		if (hasPsionicPowers) {
			holder.addChildren(3);
		}
		
		// Only markers 1 and 2 can dim a row, and only when kept. For example, with keep {2}, a
		// row with no magic flag gets marker 2 and both of its texts are disabled.
		if (this.isKept(1) && AptitudeKind == 1) {
			dimmable = false;
		}
		if (this.isKept(2) && MagicKind == 0) {
			dimmable = false;
		}
		
		Cursor cursor = this.cursor;
		int nameId = cursor.getColumnIndex("Nome");
		final String name = cursor.getString(nameId);
		final FeatViewHolder hh = (FeatViewHolder) holder;
		final String bonus = "";
		hh.nameText.setText(name);
		if (!Utils.hasNonBlankText(bonus)) {
			hh.detailText.setVisibility(View.GONE);
		} else {
			hh.detailText.setVisibility(View.VISIBLE);
			hh.detailText.setText(bonus);
			getDecorator().decorate(hh.detailText);
		}
		hh.nameText.setEnabled(dimmable);
		hh.detailText.setEnabled(dimmable);
		// Stored under "nome" so that FeatViewHolder.getName can return it later.
		holder.putExtraString("nome", name);

	}
	
	public void setItemClickListener(InventoryItemListener listener) {
		this.clickListener = listener;
	}
	
	@Override
	public void onItemBound(int absolutePos, View view, RecyclerHolder holder)
	{
		super.onItemBound(absolutePos, view, holder);
		// The external listener runs after the base handling, and only while the adapter is
		// enabled.
		if (isEnabled() && this.clickListener != null) clickListener.onItemBound(absolutePos, view, holder);
	}
	
	@Override
	public boolean onItemLongClick(View view, RecyclerHolder holder)
	{
		boolean consume =  super.onItemLongClick(view, holder);
		// When the listener is called, its answer replaces the base result; otherwise the base
		// result decides whether the long click is consumed.
		if (isEnabled() && clickListener != null) return clickListener.onItemLongClick(view, holder);
		return consume;
	}

	@Override
	public void onItemClick(View view, RecyclerHolder holder)
	{
		super.onItemClick(view, holder);
		if (isEnabled() && clickListener != null) clickListener.onItemClick(view, holder);
		
	}
	
	public static class FeatViewHolder extends RecyclerHolder
	{
		TextView nameText;
		TextView detailText;


		public String getName() {
			return extras.getString("nome");
		}

		public boolean isSelectable() {
			// Rows carrying marker 2, that is rows with no magic flag, are not selectable.
			return !containsChildren(2);
		}
		public FeatViewHolder(View view, InventoryItemListener listener, int viewType)
		{
			super(view, listener, viewType, false, false);
			// Type 0 binds the name and detail views, and type 1 binds only the name and reveals
			// the filler layout. Any other type binds nothing, leaving both fields null.
			switch (viewType) {
				case (0):
					nameText = (TextView) view.findViewById(R.id.txt1);
					detailText = (TextView) view.findViewById(R.id.txt2);
					detailText .setMaxLines(4);
					break;
				case (1):
					nameText = (TextView) view.findViewById(R.id.text1);
					view.findViewById(R.id.layRiempitivo).setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}

			
		}
	}

	public FeatListAdapter(androidx.appcompat.app.AppCompatActivity activity, Cursor feats, int... keep)
	{
		// View types are the string keys, each mapped to a layout resource; the map is handed to
		// init.
		layoutMap.put("1", R.layout.recycler_std_group_flat);
		layoutMap.put("0", R.layout.recycler_std_item_card);
		setKeptIds(keep);
		init(activity, true, false, feats, layoutMap, idColumn);
		setBindEnabled(true);
		setAutoCollapse(true);
		
	}

	
}
