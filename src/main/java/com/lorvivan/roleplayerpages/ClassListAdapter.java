/*
 * Binds rows of a class cursor for a RecyclerEngine list. The constructor maps view types to
 * layouts and passes them with the "_id" column to init; view holders pick their fields by type,
 * and the bind methods read the "Nome" and "Livello" columns. Click, long-click and bind events go
 * to the base class first and then, only while the adapter is enabled, to an optional
 * InventoryItemListener.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

class ClassListAdapter extends RecyclerEngine
  {
  private InventoryItemListener itemListener;
  private String idColumn = "_id";
  private ContentValues layoutsByType = new ContentValues();

  /**
   * Type 0 rows get three text fields and type 1 rows a name and an icon; any other type, such as
   * the divider type 7, leaves all fields null.
   */
  public static class ClassViewHolder extends RecyclerHolder
    {
    public ClassViewHolder(View v, InventoryItemListener listener, int type)
      {
      super(v, listener, type, false, false);

      switch (type)
        {
        case (0):
          nameText = (TextView) v.findViewById(R.id.txt1);
          secondaryText = (TextView) v.findViewById(R.id.txt2);
          tertiaryText = (TextView) v.findViewById(R.id.txt3);
          break;

        case (1):
          nameText = (TextView) v.findViewById(R.id.txt1);
          iconImage = (ImageView) v.findViewById(R.id.img1);
          break;
        }
      }

    TextView secondaryText;
    TextView tertiaryText;

    ImageView iconImage;
    TextView nameText;

    boolean expanded = false;
    }


  @Override
  public void bindTypeOne(RecyclerHolder holder, int pos)
    {
    ClassViewHolder h = ((ClassViewHolder) holder);

    // The type-one row shows only the name and a theme icon read from an attribute, with the
    // cancel drawable passed as the default.
    h.nameText.setText(getString(cursor.getColumnIndex("Nome"), holder, false));

    h.iconImage.setImageResource(
        AppUtils.getAttrResourceId(
            getContext(), R.attr.mio_attr_drawable_icon_classes,
            R.drawable.ic_cancel_black_48
            )
    );
    }

  @Override
  public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
    View theView = inflateLayout(parent, viewType);
    return new ClassViewHolder(theView, this, viewType);
    }

  public void setItemListener(InventoryItemListener itemListener)
    { this.itemListener = itemListener; }

  @Override
  public void onItemBound(int position, View root, RecyclerHolder holder)
    {
    super.onItemBound(position, root, holder);
    if (isEnabled())
      if (itemListener != null)
        itemListener.onItemBound(position, root, holder);
    }

  @Override
  public boolean onItemLongClick(View view, RecyclerHolder holder)
    {
    // When the listener is called its answer replaces the base class result; otherwise the base
    // result is returned.
    boolean longClickResult = super.onItemLongClick(view, holder);
    if (isEnabled())
      if (itemListener != null)
        longClickResult = itemListener.onItemLongClick(view, holder);

    return longClickResult;
    }

  @Override
  public void onItemClick(View view, RecyclerHolder holder)
    {
    super.onItemClick(view, holder);
    if (isEnabled())
      if (itemListener != null)
        itemListener.onItemClick(view, holder);
    }

  @Override
  public void bindDefaultSelected(RecyclerHolder holder, int pos)
    {
    // Levels above 1 are appended in brackets, e.g. name "Wizard" with level 3 shows "Wizard (3)";
    // level 1 or lower shows the bare name.
    String name = getString(cursor.getColumnIndex("Nome"), holder, false);
    int level = getInt(cursor.getColumnIndex("Livello"), holder, false);

    if (level > 1)
      name += " (" + level + ")";

    ((ClassViewHolder) holder).nameText.setText(name);
    }

  public ClassListAdapter(Context context, boolean enabled, Cursor cursor, int... keptIds)
    {
    super();

    // Keys are the view types as strings, which the base class uses to choose the layout inflated
    // in onCreateViewHolder.
    layoutsByType.put("1", R.layout.sheet_class_recycler_group);
    layoutsByType.put("0", R.layout.sheet_class_recycler_item);
    layoutsByType.put("7", R.layout.recycler_std_divider_nobottom);

    setKeptIds(keptIds);
    init(context, false, enabled, cursor, layoutsByType, idColumn);

    setHasStableIds(true);
    setTypeOneHeaderClickable(false);
    }
  }
