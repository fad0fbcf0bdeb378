/*
 * Settings menu entry of kind 3 with fixed id 605. It shows the changelog news title and a hint
 * from SettingsActivity, and opens the news screen when applied.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;

class NewsMenuItem extends BaseLoader
{

	@Override
	public Integer getIconAttr()
	{
		return R.attr.mio_attr_drawable_icon_new;
	}

	@Override
	public String getHint(Context mContext)
	{
		return SettingsActivity.getNewsHint(mContext,true,true);
	}

	@Override
	public int getKind()
	{
		return 3;
	}

	@Override
	public String getTitle(Context mContext)
	{
		return mContext.getString(R.string.changelog_news);

	}

	@Override
	public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback)
	{
		activity.openNews();
	}
	
	public NewsMenuItem(){
		super(605);
	}

}
