/*
 * Wraps a CharacterStat with a category name, a list position and a visibility flag, and gives
 * these items a sort order. Items in the fixed character category sort after all others. Within a
 * group, attack items in that category put dexterity formulas before strength ones. Numeric
 * formulas then compare by value, and any other formula falls back to descending rank.
 */
package com.lorvivan.roleplayerpages;

class CategoryItem extends CharacterStat implements Comparable
{
	private boolean visible=true;
	private String category;
	private int position=-1;
	
	public CategoryItem setPosition(int position)
	{
		this.position=position;
		return this;
	}

	public CategoryItem resetTags()
	{
		setPrefix(getLabelOr(""));
		return this;
	}

	public boolean isCharacterCategory()
	{
        return category != null && category.equals("Personaggi");
	}
	
	public CategoryItem setCategory(String category)
	{
		this.category=category;
		return this;
	}
	
	public int getPosition()
	{
		return position;
	}

	public String getCategory()
	{
		return category;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public CategoryItem(int index,
						String sub_type,
						int type,
						String name,
						String rule,
						String subdesc,
						boolean disabled,
						String category)
	{
	    // The name is passed to two of CharacterStat's fields, and the remaining fields stay null,
	    // zero or false.
	    super(index, sub_type, type, name, name, null, null, rule, null, 0, subdesc, null, false, disabled, null);
		setCategory(category);
	}
	
	public CategoryItem(CharacterStat r, String category)
	{
		this(r.getIndex(),
				r.getStatKey(),
				r.getRank(),
				r.getSubtitle(),//name
				r.getFormulaOr(""),//rule
				r.getLabelOr(""),//detail
				r.isEnabled(),//selected
				category);
	}

	@Override
	public int compareTo(Object o)
	{
		// Any object that is not a CategoryItem sorts before this item.
		if(!(o instanceof CategoryItem))
		return 1;
		
		CategoryItem c=(CategoryItem)o;
		if(isCharacterCategory()&&!c.isCharacterCategory())
		return 1;
		else if(c.isCharacterCategory()&&!isCharacterCategory())
			return -1;
		else
		{
			// A missing formula reads as "0", so an item without one compares as the number zero
			// against numeric formulas.
			String i1=getFormulaOr("0");
			String i2=c.getFormulaOr("0");
			if(getStatKey().equals("attacks")&&isCharacterCategory())
			{
				if(i1.contains("strength")&&i2.contains("dexterity"))
				return 1;
				else if(i1.contains("dexterity")&&i2.contains("strength"))
				return -1;
			}
			try
			{
			Integer c1=Integer.parseInt(i1);
			Integer c2=Integer.parseInt(i2);
			return c1.compareTo(c2);
			}
			catch(NumberFormatException e)
			{
				// If either formula is not an integer, higher rank comes first: with ranks 5
				// (this) and 3, the result is 3-5 = -2, so this item sorts first.
				return c.getRank()-getRank();
			}
		}
	}
}
