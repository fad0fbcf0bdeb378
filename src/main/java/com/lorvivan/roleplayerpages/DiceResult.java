/*
 * Holds one dice result: a numeric value, an optional label shown in place of the value,
 * accumulated text, and visibility and selection flags.
 */
package com.lorvivan.roleplayerpages;

import java.io.Serializable;

/*
 * A formatted dice result
 */
class DiceResult implements Serializable
{
	private boolean visible;
	private int value;
	/**
	 * When this is null, getDisplayLabel falls back to the value, so a value of 7 displays as "7".
	 */
	private String label; // Aka displayed value
	private boolean primary;
	private String text;
	private boolean selected = false;

	/**
	 * Adds to the end of the existing text, which the single-argument constructor starts as empty.
	 */
	public void appendText(final String textCode)
	{
		this.text += textCode;
	}

	public String getDisplayLabel() { //Return the variable label, or the value
		return (label != null ? label : "" + getValue());
	}

	public String getText()
	{
		return text;
	}

	public int getValue()
	{
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setSelected(final boolean isSelected){
		this.selected = isSelected;
	}
	public void  setVisible(final boolean isVisible)
	{
		this.visible = isVisible;
	}

	public void setLabel(final String label)
	{
		this.label = label;
	}

	public void setValue(final int value)
	{
		this.value = value;
	}

	DiceResult(final boolean primary)
	{
		// Starts hidden with value 0 and empty text. The label stays null, so the display label is
		// "0".
		visible = false;
		this.primary = primary;
		this.value = 0;
		this.text = "";
	}

	DiceResult(final boolean primary, final int value, final String label, final String text, final boolean visible)
	{
		super();
		this.visible = visible;
		this.value = value;
		this.label = label;
		this.primary = primary;
		this.text = text;
	}

}
