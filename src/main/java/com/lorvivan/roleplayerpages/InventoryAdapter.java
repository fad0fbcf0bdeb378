/*
 * Binds inventory rows from a cursor into cards through RecyclerEngine, using the single view type
 * "0". onCreateViewHolder inflates the card, wraps it in an InventoryViewHolder and animates its
 * entry; bindDefaultSelected fills it from the cursor's queryTipo, queryNome, querySlot, queryQta,
 * queryPeso and queryTotPeso columns. Bind, click and long-click events go through the base class
 * first and then to rowListener, but only while the adapter is enabled and a listener is set.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class InventoryAdapter extends RecyclerEngine
{

  private String idColumn = "_id";
  private ContentValues defaultValues = new ContentValues();
  private InventoryItemListener rowListener;

  /**
   * Static, so changing it affects the entry animation of every InventoryAdapter.
   */
  public static int animDuration = 50;


  @Override
    public RecyclerEngine.RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View itemView = inflateLayout(parent, viewType);
      // The adapter itself is handed to the holder as its item listener.
      RecyclerEngine.RecyclerHolder v = new InventoryViewHolder (itemView, this, viewType);
      animateIn (animDuration, v.itemView, R.anim.enter_appear_from_bottom_half, 4);
      return v;
    }

  public void setRowListener(InventoryItemListener v)
  {
    rowListener = v;
  }

  @Override
    public void onItemBound(int position, View itemView, RecyclerEngine.RecyclerHolder vh)
    {
      super.onItemBound (position, itemView, vh);
      if (isEnabled ())
	{
	  if (rowListener != null)
	    {
	      rowListener.onItemBound(position, itemView, vh);
	    }
	}
    }

  @Override
    public boolean onItemLongClick(View itemView, RecyclerEngine.RecyclerHolder vh)
    {
      // The base result is returned unless the adapter is enabled and has a listener, in which
      // case the listener's result replaces it.
      boolean b = super.onItemLongClick (itemView, vh);
      if (isEnabled ())
	{
	  if (rowListener != null)
	    {
	      return rowListener.onItemLongClick(itemView, vh);
	    }
	}
      return b;
    }

  @Override
    public void onItemClick(View itemView, RecyclerEngine.RecyclerHolder vh)
    {
      super.onItemClick (itemView, vh);
      if (isEnabled ())
	{
	  if (rowListener != null)
	    {
	      rowListener.onItemClick(itemView, vh);
	    }
	}
    }

  @Override
    public void bindDefaultSelected(RecyclerEngine.RecyclerHolder vh, int position)
    {
      InventoryViewHolder itemRow = (InventoryViewHolder) vh;
      // Obtain the item type, or category
      int tipo = cursor.getInt (cursor.getColumnIndex ("queryTipo"));
      // Sets the item name
      itemRow.nameView.setText (cursor.getString (cursor.getColumnIndex ("queryNome")));
      // Display the item slot
      String slot = InventoryActivity.getSlotName (context, cursor.getInt (cursor.getColumnIndex ("querySlot")));
      // Display item quantity, if greater than 1.  Also show its unit items weight
      int qta = cursor.getInt (cursor.getColumnIndex ("queryQta"));
      // The quantity suffix appears only above 1: for quantity 3 the slot text becomes the slot
      // name plus " (<unit weight> x 3)".
      if (qta > 1) {
	slot += " (" + InventoryActivity.formatWeight (context, cursor.getDouble (cursor.getColumnIndex ("queryPeso")), true) + " x " + qta + ")";
      }
      itemRow.slotQuantityView.setText (slot);

      // Display the total weight
      itemRow.totalWeightView.setText(InventoryActivity.formatWeight (context, cursor.getDouble (cursor.getColumnIndex ("queryTotPeso")), true));
      // Sets the item icon
      itemRow.iconView.setImageResource (AppUtils.getAttrResourceId
					 (getContext (), InventoryActivity.getItemTypeIconAttr (tipo), 0));
    }


  // Holds the views of one inventory row.
  public static class InventoryViewHolder extends RecyclerEngine.RecyclerHolder
  {
    View rootView;
    TextView nameView;
    TextView slotQuantityView;
    TextView typeView;
    TextView extraView;
    TextView totalWeightView;
    ImageView iconView;

    /**
     * Views are looked up only for view type 0; for any other type every view field stays null.
     */
    public InventoryViewHolder(View v, InventoryItemListener a, int viewType)
    {
      super (v, a, viewType, false, false); 
      if (viewType == 0)
	{
	  rootView = v.findViewById(R.id.rel_1);
	  nameView = v.findViewById(R.id.txt1);
	  slotQuantityView = v.findViewById(R.id.txt2);
	  typeView = v.findViewById(R.id.txt3);
	  totalWeightView = v.findViewById(R.id.txt4);
	  extraView = v.findViewById(R.id.txt5);
	  iconView = v.findViewById(R.id.img1);
	  iconView.setVisibility (View.VISIBLE);
	}
    }
  }


  public InventoryAdapter(Context C, Cursor cr, int... keptIds)
  {
    super();
    // Key "0" maps view type 0 to its card layout; this map and "_id" as the id column are passed
    // to init.
    defaultValues.put ("0", R.layout.recycler_std_item_card_squarttb_mquartlr);
    setKeptIds (keptIds);
    init (C, false, false, cr, defaultValues, idColumn);
    setTypeSixAnimated (true);
  }


}
