package com.lorvivan.roleplayerpages;

import android.content.Context;

class DynamicMenuItem extends BaseLoader
{
	private int preferenceId;
	private String label;
	
	@Override
	public int getKind()
	{
		return 5;
	}

	@Override
	public String getTitle(Context mContext)
	{
		return label;

	}
	
	@Override
	public String getPreferenceKey(){
		// The preference key is preferenceId as text, not the id given to the base class, e.g.
		// preferenceId 42 gives "42".
		return preferenceId+"";
	}

	@Override
	public void apply(SettingsActivity activity, SettingsListAdapter.SettingsViewHolder callback)
	{
		// The callback is not used here.
		activity.showUpgrade();
	}
	
	public DynamicMenuItem(int id, String label, int preferenceId){
		super(id);
		this.label=label;
		this.preferenceId=preferenceId;
	}

}
