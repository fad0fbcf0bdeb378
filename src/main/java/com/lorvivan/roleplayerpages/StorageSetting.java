/*
 * Describes a settings-list entry of kind 2 with an SD-storage icon and a title and hint taken
 * from string resources.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class StorageSetting extends BaseLoader
{
	public StorageSetting()
	{
		super(2);
	}
	
	@Override
	public Integer getIconAttr()
	{
		return R.attr.mio_attr_drawable_icon_sd_storage;
	}
	@Override
	public String getHint(Context ctx)
	{
		return ctx.getString(R.string.settings_data2);
	}
	
	@Override
	public int getKind()
	{
		return 2;
	}
	
	@Override
	public String getTitle(Context ctx)
	{
		return ctx.getString(R.string.settings_data);
	}
}
