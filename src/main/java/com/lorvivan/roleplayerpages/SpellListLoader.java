/*
 * Builds, on a background thread, one MatrixCursor of spell rows for each spell circle 0 to 9 of a
 * character and stores it in the public results array. The constructor attaches the task to its
 * AsyncTaskFragment and starts it at once. loadAllLevels calls buildSpellCursor for each circle.
 * That method walks the character's spellbooks, picks a row-filling helper by the spellbook's flag
 * columns and mode, and emits a group row followed by its child rows, then a bonus group. The
 * helpers share spellIds, spellCount and the has* flags with the builder, so they only work in the
 * order buildSpellCursor calls them. When the load is done, the fragment is reset and the
 * ExportListener gets a null Bundle, so callers read results and the flags.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;

public class SpellListLoader extends AsyncTask<String, Void, Bundle> implements ProgressListener {

	private int ownerId;
	/**
	 * One cursor per circle, indexed 0 to 9. All entries stay null if the task is cancelled before
	 * loadAllLevels starts its loop.
	 */
	public Cursor[] results;
	private Context context;
	/**
	 * Picks the helpers in buildSpellCursor: 1 uses addPreparedSpells or addPowerSpells. In the
	 * charge branch, 0 uses addSpellsWithSlots and any other value adds no group.
	 */
	private int mode;
	private boolean abbreviate;
	private int casterLevel;

	/**
	 * These are set true during the load and never reset, so they cover all circles. hasRows is
	 * set when a spellbook query returns rows, hasSpells when any spell row is added, hasBonusRow
	 * when a free-slot row is added, and hasPrepared for mode-1 charge spellbooks and column-12
	 * spellbooks.
	 */
	public boolean hasRows = false;
	public boolean hasSpells = false;
	public boolean hasBonusRow = false;
	public boolean hasPrepared = false;
	/**
	 * Scratch counter shared with the helpers. It is reset to 0 per spellbook, then set or summed
	 * from column 17 and compared with the charge total to choose the error text.
	 */
	public int spellCount = 0;

	private ExportListener listener;
	private AsyncTaskFragment fragment;

	public Bundle extras;

	/**
	 * Negated spellbook ids of the current circle. Utils.findFreeId reads it to make ids for the
	 * bonus group row and the free-slot rows.
	 */
	private ArrayList spellIds;

	/**
	 * Every array written by buildRowValues, addSpellRow, buildSummaryRow and copyRows has exactly
	 * these 17 positions in this order, so adding a column means changing all of them.
	 */
	public static String[] getColumnNames() {
		String[] names = { "idUnivoco", "nome", "componenti", "Sunto1_o_errore_gruppo", "Sunto2", "Colore", "MemTot", "MemRes", "Tppk", "circolo", "meta", "idMagia", "slotVuoto", "recycler_tipo_gruppo_o_figlio", "flagPreferita", "TppkRiga", "visibilm_utilizz"};
		return names;
	}

	/**
	 * Constructing the loader also runs it: the task is attached to the fragment, then execute is
	 * called. The application context, not the activity, serves database and string lookups in the
	 * background.
	 */
	public SpellListLoader(AsyncTaskFragment fragment, ExportListener listener, int ownerId, int mode, boolean abbreviate, int casterLevel, Bundle extras) {
		super();
		this.listener = listener;
		this.fragment = fragment;
		this.context = fragment.getActivity().getApplicationContext();

		fragment.attachTask(this, this);

		this.ownerId = ownerId;
		this.mode = mode;
		this.abbreviate = abbreviate;
		this.casterLevel = casterLevel;
		this.extras = extras;

		this.results = new Cursor[10];
		this.execute();
	}

	@Override
	protected Bundle doInBackground(String... params) {
		return loadAllLevels(params);
	}

	/**
	 * Returns null in every case; the output is the results array. The cancel check runs only
	 * once, before the loop.
	 */
	protected Bundle loadAllLevels(String... params) {
		if (this.isCancelled()) {
			return null;
		}

		Cursor cursor;
		for (int circle = 0; circle < 10; circle++) {
			// Reset per circle, so free ids are chosen only against this circle's spellbook ids.
			spellIds = new ArrayList();

			cursor = buildSpellCursor(circle);
			results[circle] = cursor;
		}

		return null;
	}

	/**
	 * Each spellbook whose helper reports a positive count adds a group row (id -idSpell) and then
	 * its child rows. The child rows are built in a temporary cursor and copied. Bonus spells
	 * follow as one last group. The spellbook query is the same for every circle; only the
	 * circle-suffixed charge columns and the spell queries differ.
	 */
	private Cursor buildSpellCursor(int circle) {
		MatrixCursor rowsSpells = new MatrixCursor(getColumnNames());

		Cursor cursor = CharacterDatabase.getInstance(context).getSpellbookLivelli(this.ownerId, true, true, false, true, true, true);

		MatrixCursor rowsCursor = null;

		// An empty query gives no spellbook groups, but the bonus spells below are still added.
		if (cursor.moveToFirst()) {

			if (!hasRows) {
				hasRows = true;
			}
			// This call also rewinds the cursor to its first row, which the loop below relies on.
			this.collectSpellIds(cursor);

			MatrixCursor tableSpells = null;

			for (int index = 0; index < cursor.getCount(); index++) {
				// the rows of the previous spellbook were already copied
				if (tableSpells != null && !tableSpells.isClosed()) {
					tableSpells.close();
				}
				tableSpells = new MatrixCursor(getColumnNames());

				// rowsCursor tracks the latest temporary cursor so that the one left after the
				// loop can be closed.
				rowsCursor = tableSpells;

				int idSpell = cursor.getInt(10);
				// The charge columns carry the circle as a suffix, e.g. circle 3 reads
				// CaricheCircolo3 and CaricheResCircolo3.
				int myChargesTotal = cursor.getInt(cursor.getColumnIndex("CaricheCircolo" + circle));
				int myChargesResult = cursor.getInt(cursor.getColumnIndex("CaricheResCircolo" + circle));
				int memRes = CharacterDatabase.getInstance(this.context).sumCaricheRes(this.ownerId, circle, idSpell);
				this.spellCount = 0;
				String parentTppk = cursor.getString(15);

				String statName = cursor.getString(cursor.getColumnIndex("spellbook_stat_di_riferimento"));
				String dc = cursor.getString(cursor.getColumnIndex("spellbook_dc"));
				String attack = cursor.getString(cursor.getColumnIndex("spellbook_attack"));

				int dcMod = cursor.getInt(cursor.getColumnIndex("spellbook_dc_mod"));
				int attackMod = cursor.getInt(cursor.getColumnIndex("spellbook_attack_mod"));

				String dcNotes = cursor.getString(cursor.getColumnIndex("spellbook_dc_notes"));
				String attackNotes = cursor.getString(cursor.getColumnIndex("spellbook_attack_notes"));
				// sunto holds the evaluated DC line, then the attack line on a new line. Either
				// line is skipped when its formula is null or empty.
				String sunto = "";
				if (dc != null) { if (!dc.equalsIgnoreCase("")) {
					sunto += context.getString(R.string.spellbook_dc_short) + " " + CharacterDatabase.getInstance(context).evaluateFormula(dc, ownerId, circle, this.casterLevel, dcMod, statName);
				}}
				if (attack != null) { if (!attack.equalsIgnoreCase("")) {
					if (!sunto.equalsIgnoreCase("")) { sunto = Utils.appendNewline(sunto); }
					sunto += context.getString(R.string.spellbook_attack_short) + " " + CharacterDatabase.getInstance(context).evaluateFormula(attack, ownerId, circle, this.casterLevel, attackMod, statName);
				}}

				if (cursor.getString(14).equalsIgnoreCase("TRUE")) {
					// spells paid from the power pool
					int currentPower = CharacterDatabase.getInstance(this.context).computeRemainingCharges(this.ownerId, "current_power", false, null, null, null);
					int power = CharacterDatabase.getInstance(this.context).computeRemainingCharges(this.ownerId, "power", false, null, null, null);
					// The header shows powerResult / power, e.g. current 2 and power 5 give "7 /
					// 5".
					int powerResult = currentPower + power;

					int c2 = addSpellsUpTo(rowsCursor, powerResult, idSpell, circle);
					if (c2 > 0) {
						this.addSpellRow(rowsSpells, -idSpell, parentTppk, powerResult + " / " + power, "", sunto, circle, statName, dc, attack, "" + dcMod, "" + attackMod, dcNotes, attackNotes, false);
						this.copyRows(rowsCursor, rowsSpells);
					}

				} else if ((cursor.getString(11).equalsIgnoreCase("TRUE") || cursor.getString(13).equalsIgnoreCase("TRUE")) && myChargesTotal != 0) {

					// Charge branch: the spellbook is flagged in column 11 or 13 and has a
					// non-zero charge total. A total of 0 skips the spellbook entirely.
					String available = "";

					if (mode == 1) {
						this.hasPrepared = true;

						int maxPrepared = 0;
						int usedPrepared = 0;

						// Circle 0 uses the cantrip limit column and counts entries with level 0.
						// Other circles use the spell limit column and the -1, true count.
						if (circle == 0) {
							maxPrepared = cursor.getInt(cursor.getColumnIndex("trucchetti_preparabili_fifth"));
							usedPrepared = CharacterDatabase.getInstance(context).countSpellbookEntries(this.ownerId, idSpell, 0, false);
						} else {
							maxPrepared = cursor.getInt(cursor.getColumnIndex("magie_preparabili_fifth"));
							usedPrepared = CharacterDatabase.getInstance(context).countSpellbookEntries(this.ownerId, idSpell, -1, true);
						}
						// A free-slot row is added only while fewer entries are prepared than the
						// limit: 3 of 4 adds one, 4 of 4 adds none.
						int c2 = addPreparedSpells(rowsCursor, idSpell, circle, usedPrepared < maxPrepared, memRes);

						available = myChargesResult + " / " + myChargesTotal;

						if (c2 > 0) {
							String msg_error;
							// A total of -1 shows the infinite symbol and never sets the error.
							// Otherwise the error text appears once spellCount exceeds the total.
							if (myChargesTotal != -1) {
								if (this.spellCount > myChargesTotal) {
									msg_error = context.getString(R.string.spell_error_maxvalue);
								} else {
									msg_error = "";
								}
							} else {
								available = context.getString(R.string.symbol_infinite);
								msg_error = "";
							}
							this.addSpellRow(rowsSpells, -idSpell, parentTppk, available, msg_error, sunto, circle, statName, dc, attack, "" + dcMod, "" + attackMod, dcNotes, attackNotes, false);
							this.copyRows(rowsCursor, rowsSpells);
						}

					}
					else if (mode == 0) {
						// Here c2 is the sum of column 16, plus one for a free-slot row, not a row
						// count. A group whose rows all hold 0 there, with no free slot, is
						// therefore not added.
						int c2 = addSpellsWithSlots(rowsCursor, idSpell, circle, myChargesTotal);
						if (myChargesTotal == -1) {
							available = context.getString(R.string.symbol_infinite);
						} else {
							// For example, spellCount 2 with a total of 3 gives "2 / 3".
							available = this.spellCount + " / " + myChargesTotal;
						}

						if (c2 > 0) {
							String msg_error;
							if (myChargesTotal != -1 && this.spellCount > myChargesTotal) {
								msg_error = context.getString(R.string.spell_error_maxvalue);
							} else {
								msg_error = "";
							}
							this.addSpellRow(rowsSpells, -idSpell, parentTppk, available, msg_error, sunto, circle, statName, dc, attack, "" + dcMod, "" + attackMod, dcNotes, attackNotes, false);
							this.copyRows(rowsCursor, rowsSpells);
						}
					}

				} else if (cursor.getString(12).equalsIgnoreCase("TRUE")) {

					// Column-12 spellbooks: mode 1 calls addPowerSpells with memRes, and any other
					// mode calls addSpellsAtLevel with the remaining charges.
					this.hasPrepared = true;
					int c2;
					if (mode == 1) {
						c2 = addPowerSpells(rowsCursor, idSpell, circle, memRes);
					} else {
						c2 = addSpellsAtLevel(rowsCursor, idSpell, circle, myChargesResult);
					}

					String availableSlot = "";
					// The text is "res / total" for a positive total, the infinite symbol for -1,
					// and empty for 0 or other negative totals.
					if (myChargesTotal > 0) {
						availableSlot = myChargesResult + " / " + myChargesTotal;
					} else if (myChargesTotal == -1) {
						availableSlot = context.getString(R.string.symbol_infinite);
					}

					if (c2 > 0) {
						this.addSpellRow(rowsSpells, -idSpell, parentTppk, availableSlot, "", sunto, circle, statName, dc, attack, "" + dcMod, "" + attackMod, dcNotes, attackNotes, false);
						this.copyRows(rowsCursor, rowsSpells);
					}
				}
				// The loop is counted rather than driven by moveToNext, so the cursor must be
				// advanced here.
				cursor.moveToNext();
			}

		}

		cursor.close();

		// Cleared so that the bonus spells start counting from zero.
		this.spellCount = 0;
		// Closes only the last temporary cursor; the earlier ones were closed inside the loop.
		if (rowsCursor != null && !rowsCursor.isClosed()) {
			rowsCursor.close();
		}

		MatrixCursor rowsBonus = new MatrixCursor(getColumnNames());

		addBopgSpells(rowsBonus, circle);

		if (rowsBonus.getCount() > 0) {
			// The bonus group header takes an id from findFreeId and the bonus label as its name,
			// with empty charge and error text.
			this.addSpellRow(rowsSpells, Utils.findFreeId(spellIds, true, true, 0), context.getString(R.string.bonus), "", "", "", circle, "", "", "", "" + 0, "" + 0, "", "", false);
			this.copyRows(rowsBonus, rowsSpells);
		}

		if (!rowsBonus.isClosed()) {
			rowsBonus.close();
		}

		return rowsSpells;
	}

	/**
	 * Precondition: the cursor is on its first row. The method negates column 10 of each row to
	 * match the group-row ids, skips duplicates, and rewinds to the first row for the caller.
	 */
	private void collectSpellIds(Cursor cursor) {
		for (int index = 0; index < cursor.getCount(); index++) {
			Integer pk = cursor.getInt(10) * -1;
			if (!spellIds.contains(pk)) {
				spellIds.add(pk);
			}

			cursor.moveToNext();
		}
		cursor.moveToFirst();
	}

	private void addRow(MatrixCursor mRow, String[] params) {
		mRow.addRow(params);
	}

	/**
	 * Tests the stored string for each database marker in the order V, S, M, F, D, X and joins the
	 * short texts of the hits with ';'. For example, the V and M markers give the V short text,
	 * ';', then the M short text. Matching is by substring, and a null string gives an empty
	 * label.
	 */
	public static String getComponentsText(Context context, String stringComponents) {
		if (stringComponents == null) return "";
		String s = "";

		if (stringComponents.contains(context.getString(R.string.DB_spell_components_V))) {
			s += context.getString(R.string.spell_components_V_short);
		}
		if (stringComponents.contains(context.getString(R.string.DB_spell_components_S))) {
			if (!s.equalsIgnoreCase("")) { s += ";"; }
			s += context.getString(R.string.spell_components_S_short);
		}
		if (stringComponents.contains(context.getString(R.string.DB_spell_components_M))) {
			if (!s.equalsIgnoreCase("")) { s += ";"; }
			s += context.getString(R.string.spell_components_M_short);
		}
		if (stringComponents.contains(context.getString(R.string.DB_spell_components_F))) {
			if (!s.equalsIgnoreCase("")) { s += ";"; }
			s += context.getString(R.string.spell_components_F_short);
		}
		if (stringComponents.contains(context.getString(R.string.DB_spell_components_D))) {
			if (!s.equalsIgnoreCase("")) { s += ";"; }
			s += context.getString(R.string.spell_components_D_short);
		}
		if (stringComponents.contains(context.getString(R.string.DB_spell_components_X))) {
			if (!s.equalsIgnoreCase("")) { s += ";"; }
			s += context.getString(R.string.spell_components_X_short);
		}

		return s;
	}

	// row marking a free slot of the spellbook
	private String[] buildSummaryRow(int idSpell, int circle, boolean isResourcesReset) {
		// The row carries slotVuoto "true", recycler type 3 and the spellbook id in both Tppk and
		// TppkRiga. The reset flag goes in the last column.
		String[] row = new String[]
			{"" + Utils.findFreeId(spellIds, true, true, 0), "", "", "", "", "", "", "", "" + idSpell, "" + circle, "", "", "true", "3", "2", "" + idSpell, "" + isResourcesReset};
		return row;
	}

	/**
	 * Group header row. Its values fill the shared columns with other meanings (tppk in nome, the
	 * charge text in componenti, DC and attack data further on) and recycler type 1, so readers
	 * must check column 13 before they interpret a row.
	 */
	private void addSpellRow(MatrixCursor mRow, int idSpell, String tppk, String caricheStringa, String msgError, String sunto, int circle, String statName, String dc, String attack, String dcMod, String attackMod, String dcNotes, String attackNotes, boolean isResourcesReset) {
		this.addRow(mRow, new String[] {"" + idSpell, tppk, caricheStringa, msgError, sunto, "" + circle, dc, attack, statName, dcMod, attackMod, dcNotes, attackNotes, "1", "" + isResourcesReset, "", ""});
	}

	/**
	 * Builds a child spell row with recycler type 0 and slotVuoto "false". spellResistance is
	 * always dereferenced, so a null value throws. The other summary fields are read only when
	 * abbreviate is true. For example, an abbreviated row with only castingTime set, power 0 and
	 * resistance "FALSE" gives a casting-time tag, then a resistance tag with the no text, each
	 * followed by three spaces.
	 */
	public static String[] buildRowValues(Context context, boolean abbreviate, int spellId, String nome,
			String sunto, String spellResistance, String castingTime, String range, String target, String duration,
			String save, String colore, int power, String componenti, int memTot, int memRes, int tppk,
			int tppkRiga, int circle, String meta, int uniqueId, int sunto2Mode, String sunto2, int favorite, int visibility)
	{
		String msg_resistenza;

		// Any value other than FALSE, in any letter case and including an empty string, reads as
		// yes.
		if (spellResistance.equalsIgnoreCase("FALSE")) {
			msg_resistenza = context.getString(R.string.no);
		} else {
			msg_resistenza = context.getString(R.string.yes);
		}

		String[] newRowVals = new String[]
				{
						"" + uniqueId, nome,
						getComponentsText(context, componenti),
						( !abbreviate ? sunto :
								( ""
										+ (!castingTime.equalsIgnoreCase("") ? ("[" + context.getString(R.string.abbreviato_castingTime) + ": " + castingTime + "]   ") : "")
										+ (!range.equalsIgnoreCase("") ? ("[" + context.getString(R.string.abbreviato_range) + ":" + range + "]   ") : "")
										+ (!target.equalsIgnoreCase("") ? ("[" + context.getString(R.string.abbreviato_target) + ":" + target + "]   ") : "")
										+ (!duration.equalsIgnoreCase("") ? ("[" + context.getString(R.string.abbreviato_duration) + ":" + duration + "]   ") : "")
										+ (!save.equalsIgnoreCase("") ? ("[" + context.getString(R.string.abbreviato_save) + ":" + save + "]   ") : "")
										+ ("[" + context.getString(R.string.abbreviato_spellres) + ":" + msg_resistenza + "]   ")
										+ (power > 0 ? ("[" + context.getString(R.string.abbreviato_power) + ":" + power + "]   ") : "")
								)),
						(sunto2Mode == 0 ? sunto2 : ""),
						colore, "" + memTot, "" + memRes, "" + tppk, "" + circle, "" + meta, "" + spellId, "false", "0", "" + favorite, "" + tppkRiga, "" + visibility
				};

		return newRowVals;
	}

	/**
	 * Returns the number of rows added, counting the optional free-slot row.
	 */
	private int addPreparedSpells(MatrixCursor tableSpells, int idSpell, int circle, boolean flagExtraMagia, int memRes)
	{
		Cursor spellCursor;
		int rowsSubtot = 0;
		String clone_id;

		spellCursor = CharacterDatabase.getInstance(this.context).querySpellbook(this.ownerId, idSpell, circle, "all", true, false, true, false, null);

		spellCursor.moveToFirst();

		// Every row gets the same marker: -2 when memRes is positive, else 0.
		if (memRes > 0) {
			memRes = -2;
		} else {
			memRes = 0;
		}

		for (int i = 0; i < spellCursor.getCount(); i++) {
			// When column 21 is present, it is resolved to a talent name and shown in the meta
			// column.
			if (spellCursor.getString(21) != null) {
				clone_id = CharacterDatabase.getInstance(context).getTalentName(spellCursor.getInt(21));
			} else {
				clone_id = "";
			}

			int tppkRow = spellCursor.getInt(18);

			tableSpells.addRow(buildRowValues(this.context, this.abbreviate,
					spellCursor.getInt(0),spellCursor.getString(1),spellCursor.getString(2),spellCursor.getString(3),spellCursor.getString(4),
					spellCursor.getString(5),spellCursor.getString(6),spellCursor.getString(7),spellCursor.getString(8),spellCursor.getString(12),
					spellCursor.getInt(14),spellCursor.getString(15),spellCursor.getInt(16), memRes, idSpell, tppkRow, circle, clone_id, spellCursor.getInt(22),spellCursor.getInt(24),spellCursor.getString(25),spellCursor.getInt(26),spellCursor.getInt(28)));

			// The value is assigned, not summed, so spellCount ends as column 17 of the last row.
			this.spellCount = spellCursor.getInt(17);
			rowsSubtot++;

			this.hasSpells = true;

			spellCursor.moveToNext();
		}

		spellCursor.close();
		if (flagExtraMagia) {

			tableSpells.addRow(this.buildSummaryRow(idSpell, circle, false));
			this.hasBonusRow = true;

			rowsSubtot++;
		}

		return rowsSubtot;
	}

	/**
	 * Sums column 16 of each row into usedSlots and column 17 into spellCount, and adds a
	 * free-slot row when slots remain. Example: a total of 4 with rows of 1 and 2 leaves 1, so the
	 * slot row is added and 4 is returned.
	 */
	private int addSpellsWithSlots(MatrixCursor tableSpells, int idSpell, int circle, int totalSlots)
	{
		Cursor spellCursor;
		int memTot;
		int usedSlots = 0;
		String clone_id;

		spellCursor = CharacterDatabase.getInstance(this.context).querySpellbook(this.ownerId, idSpell, circle, "all", true, false, true, false, null);
		spellCursor.moveToFirst();

		for (int i = 0; i < spellCursor.getCount(); i++) {
			int curMemTot = spellCursor.getInt(16);
			memTot = curMemTot;
			usedSlots += curMemTot;
			int curMemRes = spellCursor.getInt(17);
			int memRes = curMemRes;

			if (spellCursor.getString(21) != null) {
				clone_id = CharacterDatabase.getInstance(context).getTalentName(spellCursor.getInt(21));
			} else {
				clone_id = "";
			}

			int tppkRow = spellCursor.getInt(18);

			tableSpells.addRow(buildRowValues(this.context, this.abbreviate,
				spellCursor.getInt(0),spellCursor.getString(1),spellCursor.getString(2),spellCursor.getString(3),spellCursor.getString(4),
				spellCursor.getString(5),spellCursor.getString(6),spellCursor.getString(7),spellCursor.getString(8),spellCursor.getString(12),
				spellCursor.getInt(14),spellCursor.getString(15),memTot, memRes, idSpell, tppkRow, circle, clone_id, spellCursor.getInt(22),spellCursor.getInt(24),spellCursor.getString(25),spellCursor.getInt(26),spellCursor.getInt(28)));

			this.spellCount += spellCursor.getInt(17);
			this.hasSpells = true;
			spellCursor.moveToNext();
		}

		spellCursor.close();

		int rimanenti = totalSlots - usedSlots;
		// -1 means unlimited slots
		if (rimanenti > 0 || totalSlots == -1) {
			usedSlots++;
			tableSpells.addRow(this.buildSummaryRow(idSpell, circle, false));
			this.hasBonusRow = true;
		}

		return usedSlots;
	}

	/**
	 * Every row gets MemRes -1 when memRes is positive, else 0. Returns the row count.
	 */
	private int addPowerSpells(MatrixCursor tableSpells, int idSpell, int circle, int memRes) {
		int rowCount = 0;
		Cursor spellCursor;
		String clone_id;

		spellCursor = CharacterDatabase.getInstance(this.context).querySpellbook(this.ownerId, idSpell, circle, "all", true, false, false, false, null);

		spellCursor.moveToFirst();
		for (int i = 0; i < spellCursor.getCount(); i++) {

			int rowMemRes;
			if (memRes > 0) rowMemRes = -1;
			else rowMemRes = 0;

			if (spellCursor.getString(21) != null) {
				clone_id = CharacterDatabase.getInstance(context).getTalentName(spellCursor.getInt(21));
			} else {
				clone_id = "";
			}
			int tppkRow = spellCursor.getInt(18);
			tableSpells.addRow(buildRowValues(this.context, this.abbreviate,
					spellCursor.getInt(0),spellCursor.getString(1),spellCursor.getString(2),spellCursor.getString(3),spellCursor.getString(4),
					spellCursor.getString(5),spellCursor.getString(6),spellCursor.getString(7),spellCursor.getString(8),spellCursor.getString(12),
					spellCursor.getInt(14),spellCursor.getString(15),spellCursor.getInt(16), rowMemRes, idSpell, tppkRow, circle, clone_id, spellCursor.getInt(22),spellCursor.getInt(24),spellCursor.getString(25),spellCursor.getInt(26),spellCursor.getInt(28)));

			spellCursor.moveToNext();
			rowCount++;
			this.hasSpells = true;

		}

		spellCursor.close();

		return rowCount;
	}

	/**
	 * When memRes is non-zero, it is rewritten to -1 at the first row, so every row shows -1 or 0.
	 * Returns the row count.
	 */
	private int addSpellsAtLevel(MatrixCursor tableSpells, int idSpell, int circle, int memRes) {
		int rowCount = 0;
		Cursor spellCursor;
		String pkClone;

		spellCursor = CharacterDatabase.getInstance(this.context).querySpellbook(this.ownerId, idSpell, circle, "all", true, false, false, false, null);

		spellCursor.moveToFirst();
		for (int i = 0; i < spellCursor.getCount(); i++) {

			if (memRes != 0) memRes = -1;

			if (spellCursor.getString(21) != null) {
				pkClone = CharacterDatabase.getInstance(context).getTalentName(spellCursor.getInt(21));
			} else {
				pkClone = "";
			}

			int tppkRow = spellCursor.getInt(18);

			tableSpells.addRow(buildRowValues(this.context, this.abbreviate,
					spellCursor.getInt(0), spellCursor.getString(1),spellCursor.getString(2),spellCursor.getString(3),spellCursor.getString(4),
					spellCursor.getString(5),spellCursor.getString(6),spellCursor.getString(7),spellCursor.getString(8),spellCursor.getString(12),
					spellCursor.getInt(14),spellCursor.getString(15),spellCursor.getInt(16), memRes, idSpell, tppkRow, circle, pkClone, spellCursor.getInt(22),spellCursor.getInt(24),spellCursor.getString(25),spellCursor.getInt(26),spellCursor.getInt(28)));

			spellCursor.moveToNext();
			rowCount++;
			this.hasSpells = true;

		}
		spellCursor.close();

		return rowCount;
	}

	/**
	 * Adds the bonus spells of the circle. The meta column gets the first name from listIds, or an
	 * empty string when it is null. Column 18 fills both Tppk and TppkRiga, and column 17 is added
	 * to spellCount.
	 */
	private int addBopgSpells(MatrixCursor mRow, int circle) {
		int usedSlots = 0;

		Cursor spellsCursor = CharacterDatabase.getInstance(context).queryBonusSpells(this.ownerId, circle);
		if (spellsCursor.moveToFirst()) {
			for (int i = 0; i < spellsCursor.getCount(); i++) {
				int id = spellsCursor.getInt(spellsCursor.getColumnIndex("bopg_pk"));
				String bopgName = CharacterDatabase.getInstance(context).listIds(id, false)[0];
				if (bopgName == null) bopgName = "";

				int tppkRow = spellsCursor.getInt(18);

				mRow.addRow(buildRowValues(this.context, this.abbreviate,
						spellsCursor.getInt(0),spellsCursor.getString(1),spellsCursor.getString(2),spellsCursor.getString(3),spellsCursor.getString(4),
						spellsCursor.getString(5),spellsCursor.getString(6),spellsCursor.getString(7),spellsCursor.getString(8),spellsCursor.getString(12),
						spellsCursor.getInt(14),spellsCursor.getString(15),spellsCursor.getInt(16), spellsCursor.getInt(17), spellsCursor.getInt(18), tppkRow, circle, bopgName, spellsCursor.getInt(22),spellsCursor.getInt(24),spellsCursor.getString(25),spellsCursor.getInt(26),spellsCursor.getInt(28)));

				this.spellCount += spellsCursor.getInt(17);
				usedSlots += spellsCursor.getInt(16);
				this.hasSpells = true;
				spellsCursor.moveToNext();
			}
		}
		spellsCursor.close();
		return usedSlots;
	}

	/**
	 * For each row, MemRes becomes 0 when the pool can't pay the cost parsed from column 14, and
	 * -1 otherwise. An unparsable cost counts as 0.
	 */
	private int addSpellsUpTo(MatrixCursor tableSpells, int memResult, int idSpell, int level)
	{
		Cursor spellCursor;
		int rctSubTot = 0;
		String clone_id;

		spellCursor = CharacterDatabase.getInstance(this.context).querySpellbook(this.ownerId, idSpell, level, "all", true, false, false, false, null);

		spellCursor.moveToFirst();

		for (int i = 0; i < spellCursor.getCount(); i++) {
			int tppkRow = spellCursor.getInt(18);
			int power = Utils.parseIntOr(0, spellCursor.getString(14));
			// not enough power left for this spell
			int memRes = memResult < power ? 0 : -1;

			if (spellCursor.getString(21) != null) {
				clone_id = CharacterDatabase.getInstance(context).getTalentName(spellCursor.getInt(21));
			} else {
				clone_id = "";
			}
			tableSpells.addRow(buildRowValues(this.context, this.abbreviate,
					spellCursor.getInt(0), spellCursor.getString(1),spellCursor.getString(2),spellCursor.getString(3),spellCursor.getString(4),
					spellCursor.getString(5),spellCursor.getString(6),spellCursor.getString(7),spellCursor.getString(8),spellCursor.getString(12),
					power,spellCursor.getString(15),spellCursor.getInt(16), memRes, idSpell, tppkRow, level, clone_id, spellCursor.getInt(22),spellCursor.getInt(24),spellCursor.getString(25),spellCursor.getInt(26),spellCursor.getInt(28)));

			this.spellCount = spellCursor.getInt(17);
			spellCursor.moveToNext();
			rctSubTot++;
			this.hasSpells = true;
		}

		spellCursor.close();

		return rctSubTot;
	}

	/**
	 * Copies all 17 columns of every source row in order. The source is rewound first, so it may
	 * be copied wherever it was left.
	 */
	private void copyRows(MatrixCursor fromRows, MatrixCursor toRows) {
		fromRows.moveToFirst();
		for (int index = 0; index < fromRows.getCount(); index++) {
			this.addRow(toRows, new String[] {fromRows.getString(0), fromRows.getString(1), fromRows.getString(2), fromRows.getString(3), fromRows.getString(4), fromRows.getString(5), fromRows.getString(6), fromRows.getString(7), fromRows.getString(8), fromRows.getString(9), fromRows.getString(10), fromRows.getString(11), fromRows.getString(12), fromRows.getString(13), fromRows.getString(14), fromRows.getString(15), fromRows.getString(16)});
			fromRows.moveToNext();
		}
	}

	/**
	 * Cancellation only resets the fragment; the listener is not told.
	 */
	@Override
	protected void onCancelled(Bundle results) {
		this.onLoadCancelled(results);
	}
	@Override
	protected void onPostExecute(Bundle results) {
		this.onLoadFinished(results);
	}
	@Override
	protected void onPreExecute() {
		if (this.isCancelled()) {
			return;
		}
	}
	@Override
	protected void onProgressUpdate(Void... x) {
		this.onUpdateProgress(x);
	}
	/**
	 * ProgressListener hook: publishProgress reaches onUpdateProgress through onProgressUpdate on
	 * the UI thread.
	 */
	@Override
	public void onProgress() {
		this.publishProgress();
	}
	protected void onUpdateProgress(Void... x) {
		// Skips updates when the fragment has no running task or the task was cancelled.
		if (fragment.task == null) {
			return;
		}
		if (this.isCancelled()) {
			return;
		}
		Dialog dialog = fragment.progressDialog;
		if (dialog != null) {
			dialog.isShowing();
		}
		// Like ExportDataTask2, an update only reads the progress.
		fragment.getProgressKey();
	}
	/**
	 * The fragment is reset before the listener is notified.
	 */
	protected void onLoadFinished(Bundle results) {
		fragment.reset();
		listener.onTaskComplete(this, results, this.getActivity());
	}
	protected void onLoadCancelled(Bundle results) {
		fragment.reset();
	}
	/**
	 * The activity is read from the fragment at each call, not stored.
	 */
	public Activity getActivity() {
		return fragment.getActivity();
	}
}
