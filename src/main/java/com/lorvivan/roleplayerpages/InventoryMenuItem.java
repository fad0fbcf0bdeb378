/*
 * Supplies a BaseLoader entry built with argument 5. It provides the inventory icon attribute,
 * title and hint strings from resources, and kind 2.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class InventoryMenuItem extends BaseLoader
{

	@Override
	public Integer getIconAttr()
	{
		return R.attr.mio_attr_drawable_icon_inventory;
	}

	@Override
	public String getHint(Context ctx)
	{
		return ctx.getString(R.string.settings_inventory2);
	}

	@Override
	public String getTitle(Context ctx)
	{
		return ctx.getString(R.string.settings_inventory);
	}

	@Override
	public int getKind()
	{
		return 2;
	}

	public InventoryMenuItem()
	{
		super(5);
	}
}
