/*
 * Settings entry for upgrading that shows the upgrade title, hint and an empty-heart icon. It has
 * no preference key, and it opens the upgrade screen when applied.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

/**
 * Allows the user to upgrade
 */
class UpgradeItem extends BaseLoader
{
	private boolean highlighted;

	@Override
	public Integer getIconAttr()
	{
		return R.attr.mio_attr_drawable_icon_hearth_empty;
	}

	@Override
	public String getPreferenceKey(){
		return null;
	}

	@Override
	public String getHint(final Context appContext)
	{
		return appContext.getString(R.string.settings_support_upgrade_subtitle);
	}

	@Override
	public int getKind(){
		// A highlighted item reports kind 3; otherwise the base kind is kept, so only the
		// constructor flag decides the difference.
		if (highlighted){
			return 3;
		} else {
			return super.getKind();
		}
	}

	@Override
	public String getTitle(final Context appContext)
	{
		return appContext.getString(R.string.settings_support_upgrade_title);
	}

	@Override
	public void apply(final SettingsActivity activity, final SettingsListAdapter.SettingsViewHolder holder)
	{
		activity.showUpgrade();
	}

	public UpgradeItem(boolean isHighlighted){
		super(801);
		this.highlighted = isHighlighted;
	}
}
