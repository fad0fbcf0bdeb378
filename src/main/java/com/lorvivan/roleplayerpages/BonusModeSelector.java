package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.HashMap;

class BonusModeSelector extends RadioButtonRecyclerAdapter
{

  private boolean splitEnabled = true;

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
   * Icons and titles are filled only when splitEnabled is true. Subtitles are always filled, so
   * with splitEnabled false only the subtitles are present.
   */
  @Override
    protected HashMap createIconResMap()
    {
      HashMap map = new HashMap();
      if (splitEnabled)
	{
	  map.put (0, R.attr.mio_attr_drawable_icon_link);
	}
      if (splitEnabled)
	{
	  map.put (1, R.attr.mio_attr_drawable_icon_link_off);
	}
      if (splitEnabled)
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
      if (splitEnabled)
	{
	  map.put (0, R.string.bonus_resolve_dynamic);
	}
      if (splitEnabled)
	{
	  map.put (1, R.string.bonus_resolve_static);
	}
      if (splitEnabled)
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
    // splitEnabled as false; setState rebuilds the maps with the real flag.
    setState (selected, enabled);
  }

  public void setState(int selectedId, boolean enableSplit)
  {
    this.setSelectedId (selectedId);
    // The flag must be set before initMaps, which reads it.
    this.splitEnabled = enableSplit;
    initMaps (true);
  }
  
}
