package com.lorvivan.roleplayerpages;

/**
 * Holds parameters of single roll result
 */
class RollResult {
	/**
	 * Enabled/disabled actions
	 */
	public boolean enabled;
	/**
	 * Which set this sheet belongs to
	 */
	public String title;
	/**
	 * Roll index result
	 */
	public int index;
	/**
	 * Roll count result
	 */
	public int count;
	/**
	 * Roll description result
	 */
	public String description;
	/**
	 * Hidden
	 */
	public boolean hidden;

	/**
	 * Constructor (sets fields to default values)
	 */
	RollResult(ImportEntryList entry, CharacterSheet sheet) {
		// Only enabled is derived; title and description are left null.
		enabled=entry.isUsed(sheet);
		count = 0;
		index = 0;
		hidden = false;
	}
}
