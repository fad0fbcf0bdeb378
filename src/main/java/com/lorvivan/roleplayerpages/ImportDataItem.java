/*
 * Settings entry that shows the data import title, hint and package icon. When applied, it hands
 * off to the settings activity's import.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

/**
 * Import a datafile
 */
class ImportDataItem extends BaseLoader
{
	@Override
	public Integer getIconAttr()
	{
		return R.attr.mio_attr_drawable_icon_package;
	}

	@Override
	public String getHint(final Context appContext)
	{
		return appContext.getString(R.string.settings_data_import2);
	}

	@Override
	public String getTitle(final Context appContext)
	{
		return appContext.getString(R.string.settings_data_import);
	}

	@Override
	public void apply(final SettingsActivity activity, final SettingsListAdapter.SettingsViewHolder holder)
	{
		activity.importData();
	}

	public ImportDataItem(){
		super(205);
	}
}
