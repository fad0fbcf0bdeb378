/*
 * Holds one serializable import entry with a title, a subtitle, a reference text returned by
 * getCaption, and hidden and checked flags, all fixed at construction.
 */
package com.lorvivan.roleplayerpages;

import java.io.Serializable;

class ImportRule implements Serializable
{
	private String title, subtitle, reference;
	private boolean checked, hidden;

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCaption()
	{
		return reference;
	}

	public boolean isChecked()
	{
		return checked;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	/**
	 * The four-argument form always leaves the entry not hidden.
	 */
	public ImportRule(String title, String subtitle, String caption, boolean checked)
	{
		this(title, subtitle, caption, false, checked);
	}
	
	public ImportRule(String title, String subtitle, String caption, boolean hidden, boolean checked)
	{
		this.title=title;
		this.subtitle=subtitle;
		this.reference=caption;
		this.hidden=hidden;
		this.checked=checked;
	}
}
