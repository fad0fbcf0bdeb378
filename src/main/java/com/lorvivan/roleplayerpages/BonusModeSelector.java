package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.HashMap;

class BonusModeSelector extends RadioButtonRecyclerAdapter
{

  private boolean enabled2 = true;

  @Override
    protected boolean shouldAnimateEntry()
    {
      return false;
    }


  @Override
    protected int[] getItemIds()
    {
      // These ids must match the keys of the icon, title and subtitle maps.
      return new int[]
      {
        0, 1, 2 
      };
    }

  /**
   * Icons and titles are filled only when enabled2 is true. Subtitles are always filled, so with
   * enabled2 false only the subtitles are present.
   */
  @Override
    protected HashMap createIconResMap()
    {
      HashMap map = new HashMap();
      if (enabled2)
	{
	  map.put (0, R.attr.mio_attr_drawable_icon_link);
	}
      if (enabled2)
	{
	  map.put (1, R.attr.mio_attr_drawable_icon_link_off);
	}
      if (enabled2)
	{
	  map.put (2, R.attr.mio_attr_drawable_icon_target);
	}
      return map;
    }

  @Override
    protected HashMap createSubtitleResMap()
    {
      HashMap map = new HashMap();
      map.put (0, R.string.bonus_hints_dynamic);
      map.put (1, R.string.bonus_hints_static);
      map.put (2, R.string.bonus_hints_activate_first);
      return map;
    }

  @Override
    protected HashMap createTitleResMap()
    {
      HashMap map = new HashMap();
      if (enabled2)
	{
	  map.put (0, R.string.bonus_resolve_dynamic);
	}
      if (enabled2)
	{
	  map.put (1, R.string.bonus_resolve_static);
	}
      if (enabled2)
	{
	  map.put (2, R.string.bonus_resolve_first);
	}
      return map;
    }

  @Override
    protected boolean usesMinLayout ()
    {
      return true;
    }

  
  public BonusModeSelector(Context context, int selected, boolean enabled, int... ids) {
    super (context, selected, ids);
    // Field initializers run only after super() returns, so any map built during super() sees
    // enabled2 as false; setState rebuilds the maps with the real flag.
    setState (selected, enabled);
  }

  public void setState(int selectedId, boolean enableSplit)
  {
    this.setSelectedId (selectedId);
    // The flag must be set before initMaps, which reads it.
    this.enabled2 = enableSplit;
    initMaps (true);
  }
  
}
