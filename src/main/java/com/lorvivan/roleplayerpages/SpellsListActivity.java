/*
 * Shows a character's spells in four lists (favorites, known, available and all) on the pages of a
 * ViewPager with tabs; large screens get three hand-made tabs. Each list has its own SourcesLoader
 * slot, 35 to 38. The loader's transformCursor copies the query result into a MatrixCursor with an
 * extra marker column, and the known and available lists also get class and circle header rows.
 * onResult stores the cursor and loader and calls the matching updateX method, which builds or
 * swaps the adapter and then calls selectTab. selectTab picks a page and hides the loading overlay
 * only once all four loaded flags are true. A long press starts an ActionMode limited to one list;
 * its actions run tasks whose callbacks call refreshLists, which marks adapters unbound and
 * notifies the slots so the loaders reload.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvivan.roleplayerpages.RecyclerEngine.RecyclerHolder;

import java.util.ArrayList;

/**
 * Page changes end any multiselection, the search card's callbacks toggle the FAB and apply
 * filters, and onReset reloads every list.
 */
public class SpellsListActivity extends RolePlayerActivity implements ViewPager.OnPageChangeListener,
		SearchCardBase.SearchListener, RolePlayerActivity.CardSelectionListener {
	TabPagerAdapter pagerAdapter = null;
	RecyclerView favoritesRecycler, knownRecycler, availableRecycler, allRecycler;
	InstructionsFragment instructionsFragment;
	SearchCardSpellsList searchCard;

	TextView favoritesEmptyText, knownEmptyText, availableEmptyText, allEmptyText;

	OverlayLoadingLinear loadingOverlay;

	ActionMode actionMode;

	/**
	 * The four adapter, cursor and loader sets run in parallel, one per list. Adapters are created
	 * on the first result and reused afterwards. Loaders are assigned only inside onResult, so
	 * they stay null until a list first delivers data.
	 */
	SpellCursorAdapter knownAdapter, favoritesAdapter, availableAdapter, allAdapter;
	Cursor knownCursor, favoritesCursor, availableCursor, allCursor;
	SourcesLoader favoritesLoader, knownLoader, availableLoader, allLoader;

	/**
	 * While true, the next result for the list is passed to its update method as restart. That
	 * expands its groups and lets selectTab move the pager. The flag is cleared after each result
	 * and set again by a restarting filter.
	 */
	boolean knownFirstLoad = true;
	boolean availableFirstLoad = true;

	/**
	 * selectTab acts only when all four flags are true. Each flag is cleared when its load starts,
	 * and filterByColumn clears three of them.
	 */
	boolean favoritesLoaded, knownLoaded, availableLoaded, allLoaded;

	/**
	 * These hold the column and the search text from the search card. Either one being non-empty
	 * counts as an active filter. They survive recreation through onSaveInstanceState.
	 */
	String filtroFrom = null;
	String filtroWhere = null;

	ViewPager viewPager = null;
	TabLayout tabLayout = null;

	private void showMultiselectionNotAllowed() {
		AppUtils.showSnackbarShort(this, getString(R.string.multiselection_no_multiple_lists), true);
	}

	private void showDeleteCompleted() {
		AppUtils.showSnackbarShort(this, getString(R.string.delete_completed), true);
	}

	private void showSpellLearnedMass() {
		AppUtils.showSnackbarShort(this, getString(R.string.spell_learned_mass), true);
	}

	private void showSpellUnlearnedMass() {
		AppUtils.showSnackbarShort(this, getString(R.string.spell_unlearned_mass), true);
	}

	/*
	The known spells and the available spells are displayed in a grouped recycler view,
	so grouping headers must be inserted (class and circle).
	We recreate from scratch a new cursor that contains in addition to the
	starting info, also:
	1) header rows carrying a negative group id in the first column
	2) a group type: 0 spell, 1 circle header spell, 2 class header spell
	The source cursor is read from the last row and the result is reversed at the end.
	*/

	public static Cursor buildGroupedCursor(Cursor originalCursor, String intestazioneIniziale, Context context) {
		// A null label becomes an empty string. In grouped mode it is written into the count
		// column of class headers.
		String intestazioneIniziale2 = "" + (intestazioneIniziale == null ? "" : intestazioneIniziale);

		long DB_ID_classe;
		boolean newGroup, newCircle;
		// The columns are the source columns plus a trailing marker column: 0 for a spell, 1 for a
		// circle header, 2 for a class header.
		MatrixCursor matrixCursor = new MatrixCursor(columnNamesWithMarker(originalCursor));
		// Counts the spells copied since the last circle header was written. It becomes that
		// header's count and is reset after each one.
		int countConsec = 0;
		int circoloCorrente;
		long classeCorrente;

		if (originalCursor.moveToLast()) {
			// The cursor starts on the last row and steps back once per iteration. On the final
			// iteration moveToPrevious fails, which marks the end of both the circle and the
			// class.
			for (int i = 0; i < originalCursor.getCount(); i++) {
				// Because rows are read backwards, each header is appended after its spells.
				// Example with rows (class 7, circle 1, A), (7, 1, B), (7, 2, C): the output is C,
				// circle 2 header (1), B, A, circle 1 header (2), class 7 header. Reversed, this
				// reads class 7 header, circle 1 header (2), A, B, circle 2 header (1), C.
				copyRow(matrixCursor, originalCursor);
				countConsec++;
				// The source must contain the columns Tppk_della_Classe, circolo and
				// Nome_della_Classe. These values are read before moveToPrevious moves the cursor.
				classeCorrente = originalCursor.getLong(originalCursor.getColumnIndex("Tppk_della_Classe"));
				DB_ID_classe = classeCorrente;
				circoloCorrente = originalCursor.getInt(originalCursor.getColumnIndex("circolo"));
				String classeCorrenteName = originalCursor.getString(originalCursor.getColumnIndex("Nome_della_Classe"));

				//checks if it is the end and if the elements following the current one belong to the same class/circle
				if (!originalCursor.moveToPrevious()) {
					newGroup = true;
					newCircle = true;
				} else {
					long DB_ID_prossimaClasse = originalCursor.getLong(originalCursor.getColumnIndex("Tppk_della_Classe"));
					int circoloProssimo = originalCursor.getInt(originalCursor.getColumnIndex("circolo"));
					// A change of class also closes the current circle, so the last circle of
					// every class gets its own header.
					if (DB_ID_prossimaClasse != DB_ID_classe) {
						newGroup = true;
						newCircle = true;
					} else {
						newGroup = false;
						newCircle = circoloProssimo != circoloCorrente;
					}
				}

				//new circle handling
				if (newCircle) {
					addCircleHeader(matrixCursor, circoloCorrente, DB_ID_classe, countConsec, context);
					countConsec = 0;
				}

				//new class handling
				if (newGroup) {
					// The id is the negated computeGroupId with the middle digits "99" and circle
					// 0. Class 7 gives 7990, so -7990. Its circle headers get "-7001", "-7002" and
					// so on, so the two kinds of header never share an id within a class.
					addClassHeader(matrixCursor, classeCorrenteName, intestazioneIniziale2, -computeGroupId(DB_ID_classe, 0, "99"));
				}

			}
			// The source is closed only when it had rows. An empty source is left open and yields
			// an empty cursor with the extended columns.
			originalCursor.close();
		}

		// Reversing puts every class header first, followed by its circle headers, each above its
		// own spells.
		return AppUtils.reverseCursor(matrixCursor, true);
	}

	/*
	Implements the MatrixCursor (reproducing the original data), with any header also determined by name
	 */

	public static MatrixCursor buildSimpleCursor(Cursor originalCursor, String header) {

		// Uses the same extended column layout as the grouped cursor, so one adapter type can read
		// both.
		MatrixCursor matrixCursor = new MatrixCursor(columnNamesWithMarker(originalCursor));

		// A header is added only for a non-empty source. It gets id -1, the given title, and the
		// row count as text, so 12 spells give "12".
		if (originalCursor.moveToFirst()) {
			if (header != null)
				addClassHeader(matrixCursor, header, "" + originalCursor.getCount(), -1);

			// Rows are copied in source order, and moveToNext steps the cursor for the next
			// copyRow.
			for (int i = 0; i < originalCursor.getCount(); i++) {
				copyRow(matrixCursor, originalCursor);
				originalCursor.moveToNext();
			}
			originalCursor.close();
		}
		return matrixCursor;
	}

	/**
	 * Re-registers every loader's content observers. Loaders that have not delivered yet are still
	 * null here. This pairs with stopLoaders in onPause.
	 */
	private void refreshLoaders() {
		SourcesLoader.registerObservers(true, favoritesLoader, knownLoader, availableLoader, allLoader);
	}

	private void grantSpellAchievements() {
		AchievementsEngine.unlockWithDefaultDelay(this, R.string.achievement_id_spells_bronze);
		AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_spells_silver);
		AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_spells_gold);
	}

	private void stopLoaders() {
		SourcesLoader.unregisterObservers(favoritesLoader, knownLoader, availableLoader, allLoader);
	}

	/**
	 * Multiselection is kept to one list at a time. Click and long-press handlers check this
	 * across all four adapters, so all four must already exist.
	 */
	private boolean hasAnySelection() {
		return favoritesAdapter.isSelectionActive() || knownAdapter.isSelectionActive()
				|| availableAdapter.isSelectionActive() || allAdapter.isSelectionActive();
	}

	/**
	 * Empty strings count as no filter, so clearing the search text leaves the lists unfiltered.
	 */
	private boolean hasSourceFilter() {
		return (filtroFrom != null && !filtroFrom.equals("")) || (filtroWhere != null && !filtroWhere.equals(""));
	}

	/**
	 * Returns early on an empty selection. Known-list ids are LibroMagie rows and available-list
	 * ids are TipiMagie rows; both are first mapped to Magie ids with database.mapIdsToLocal.
	 * After an edit only the available and all lists are reloaded, and no result is set.
	 */
	private void showSourceEditor(ArrayList ids, boolean isLibrary, boolean isDefinitions) {
		if (ids.size() == 0) return;

		if (isLibrary)
			ids = database.mapIdsToLocal(ids, "LibroMagie", "Magie");
		else if (isDefinitions)
			ids = database.mapIdsToLocal(ids, "TipiMagie", "Magie");

		SourceEditorDialog.create("Magie", edition, ids, this, null, new SelectionListener() {
			@Override
			public void onItemSelected(int id, String tag) {
				if (actionMode != null) actionMode.finish();
				refreshLists(false, false, true, true, false);
			}
		});
	}

	private void showExportSheet(ArrayList ids, String tipo) {
		if (ids != null && ids.size() != 0) {
			//When source editing inside library or custom spells
			String fonte = null;
			String tipoFonte = null;
			if (tipo != null && !tipo.equals("Magie")) {
				fonte = tipo;
				tipoFonte = "Magie";
			}

			(new ExportBottomSheet()).showSingleType(getSupportFragmentManager(), asyncFragment, true, "#spells;", ids, null, fonte, tipoFonte);
		}
	}

	/**
	 * Nothing is shown for a null or empty selection. On confirmation the action mode is finished
	 * before the delete task starts, and the dialog returns true.
	 */
	private void confirmDeleteSpells(ArrayList ids, String source) {
		if (ids != null && ids.size() != 0) {
			ConfirmDialog.showCustomDialog(new ConfirmDialog.DialogListener() {
				@Override
				public boolean onDialogResult(int requestCode, int resultCode, Bundle data, Dialog mDialog) {
					actionMode.finish();
					deleteSpells(ids, source);
					return true;
				}
			}, this, getString(R.string.spell_delete_mass_title), getString(R.string.spell_delete_mass_text), getString(R.string.menu_delete_all), null, null, R.style.Tasto_rosso_pieno, 0, 0);
		}
	}

	/**
	 * On confirmation the menu items are swapped back before the mode is finished, then the
	 * unlearn task runs on the captured ids.
	 */
	private void confirmUnlearnSpells(ArrayList ids, Menu menu) {
		if (ids != null && ids.size() != 0) {
			ConfirmDialog.showCustomDialog(new ConfirmDialog.DialogListener() {
				@Override
				public boolean onDialogResult(int requestCode, int resultCode, Bundle data, Dialog mDialog) {
					menu.findItem(R.id.menu_remove_all).setVisible(false);
					menu.findItem(R.id.menu_add_spell).setVisible(true);
					actionMode.finish();
					unlearnSpells(ids);
					return true;
				}
			}, this, getString(R.string.spell_confirm_unlearn_mass_title), getString(R.string.spell_confirm_unlearn_mass_text), getString(R.string.spell_unlearn_mass), null, null, R.style.Tasto_blu_pieno, 0, 0);
		}
	}

	/**
	 * Runs in the background through asyncFragment for the current character. When it completes,
	 * only the known list reloads and the result is set to 1.
	 */
	private void learnSpells(ArrayList ids) {
		if (ids != null && ids.size() != 0) {
			new SpellKnowledgeTask(asyncFragment,
					new ExportListener() {
						@Override
						public void onTaskComplete(AsyncTask task, Bundle args, Activity activity) {
							showSpellLearnedMass();
							refreshLists(false, true, false, false, true);
						}
					},
					characterKey, ids
			);
		}
	}

	/**
	 * Runs synchronously with the ids joined into a single list string, then reloads the favorites
	 * slot and sets the result.
	 */
	private void removeFavorites(ArrayList ids) {
		if (ids != null && ids.size() != 0) {
			database.removePreferredSpells(characterKey, AppUtils.joinIntList(ids));
			refreshLists(true, false, false, false, true);
		}
	}

	/**
	 * Ends multiselection first, then updates the visibility of the selected LibroMagie rows and
	 * reloads the known list.
	 */
	private void updateLibraryVisibility(ArrayList ids) {
		if (actionMode != null) actionMode.finish();

		CharacterDatabase db = CharacterDatabase.getInstance(this);
		db.updateUsableVisibility("LibroMagie", ids);
		refreshLists(false, true, false, false, true);
	}


	public static void copyRow(MatrixCursor matrixCursor, Cursor originalCursor) {
		// The matrix has one column more than the source. Every source column is copied as a
		// string, and the extra last cell gets "0" to mark a spell row. The source must already be
		// on a row.
		int colCount = matrixCursor.getColumnCount();
		String[] matrixRowArray = new String[colCount];

		for (int j = 0; j < colCount; j++) {
			if (j == colCount - 1) //Attenzione all'indice aggiunto
				matrixRowArray[j] = "0";
			else
				matrixRowArray[j] = originalCursor.getString(j);
		}

		matrixCursor.addRow(matrixRowArray);
	}

	/*
	Returns the columns of the source cursor + the "recycler marker" column
	 */
	public static String[] columnNamesWithMarker(Cursor originalCursor) {
		String[] columnNames = new String[originalCursor.getColumnCount() + 1]; //+ recycler_tipo_gruppo_o_figlio
		for (int i = 0; i < columnNames.length; i++) {
			// Only the last slot gets the marker name. Every earlier index is a source column name
			// at the same position.
			if (i == columnNames.length - 1)
				columnNames[i] = "recycler_tipo_gruppo_o_figlio";
			else
				columnNames[i] = originalCursor.getColumnName(i);
		}
		return columnNames;
	}

	/*
	GroupID translation based on class and circle, representing the corresponding spell list header
	 */
	public static void addCircleHeader(MatrixCursor matrixCursor, int circolo, long DB_ID_classe, int contaIncantesimi, Context context) {
		// Fills only the id, title, count and marker cells. All other cells of the header row stay
		// null.
		int colCount = matrixCursor.getColumnCount();
		String[] matrixCircleHeader = new String[colCount];

		//translates the circle to string
		String circoloString = null;
		// Only circles 0 to 9 have a label. Any other value leaves the title null.
		switch (circolo) {
			case 0:
				circoloString = context.getString(R.string.spells_circle_0);
				break;
			case 1:
				circoloString = context.getString(R.string.spells_circle_1);
				break;
			case 2:
				circoloString = context.getString(R.string.spells_circle_2);
				break;
			case 3:
				circoloString = context.getString(R.string.spells_circle_3);
				break;
			case 4:
				circoloString = context.getString(R.string.spells_circle_4);
				break;
			case 5:
				circoloString = context.getString(R.string.spells_circle_5);
				break;
			case 6:
				circoloString = context.getString(R.string.spells_circle_6);
				break;
			case 7:
				circoloString = context.getString(R.string.spells_circle_7);
				break;
			case 8:
				circoloString = context.getString(R.string.spells_circle_8);
				break;
			case 9:
				circoloString = context.getString(R.string.spells_circle_9);
				break;
		}

		for (int i = 0; i < colCount; i++) {
			if (i == colCount - 1) //header tag
				matrixCircleHeader[i] = "1";
			else if (i == 0) //first element: DB_ID of the group
				matrixCircleHeader[i] = "-" + computeGroupId(DB_ID_classe, circolo, "00");
			else if (i == 1)
				matrixCircleHeader[i] = circoloString;
			else if (i == 2)
				matrixCircleHeader[i] = "" + contaIncantesimi;
		}

		matrixCursor.addRow(matrixCircleHeader);
	}

	/**
	 * The id is written exactly as passed, so callers supply the final value: -1 for simple lists,
	 * or a negated computeGroupId for grouped ones.
	 */
	public static void addClassHeader(MatrixCursor matrixCursor, String classeString, String contaString, long DB_ID_classe) {
		int colCount = matrixCursor.getColumnCount();
		String[] matrixClassHeader = new String[colCount];


		for (int i = 0; i < colCount; i++) {
			if (i == colCount - 1) //header tag
				matrixClassHeader[i] = "2";
			else if (i == 0) //first element: DB_ID of the group
				matrixClassHeader[i] = "" + DB_ID_classe;
			else if (i == 1)
				matrixClassHeader[i] = classeString;
			else if (i == 2)
				matrixClassHeader[i] = contaString;
		}

		matrixCursor.addRow(matrixClassHeader);
	}

	/**
	 * An id of -1 makes the snackbar's open action do nothing. Known, available and all are
	 * reloaded and the result is set; favorites are not reloaded.
	 */
	private void showSaveCompleted(final int DB_ID_spell) {
		AppUtils.showSnackbar(this, null, getString(R.string.save_completed), 1, 700, getString(R.string.open), ContextCompat.getColor(this, R.color.sfondoSpells), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DB_ID_spell != -1)
					openSpellDetail(DB_ID_spell, -1, null);
			}
		}, false);
		refreshLists(false, true, true, true, true);
	}

	/**
	 * Deleting can touch any list, so all four slots reload once the task completes.
	 */
	private void deleteSpells(final ArrayList ids, final String source) {
		new ExportDataTask2(asyncFragment,
				new ExportListener() {
					@Override
					public void onTaskComplete(AsyncTask task, Bundle args, Activity activity) {
						showDeleteCompleted();
						refreshLists(true, true, true, true, true);
					}
				},
				ids, source
		);
	}

	private void unlearnSpells(ArrayList ids) {
		new SaveItemsTask(asyncFragment,
				new ExportListener() {
					@Override
					public void onTaskComplete(AsyncTask task, Bundle args, Activity activity) {
						showSpellUnlearnedMass();
						refreshLists(false, true, false, false, true);
					}
				},
				ids
		);

	}

	/**
	 * string2 must parse as an int, or the NumberFormatException is thrown again with the same
	 * message. The result joins the decimal digits of class id, string2 and circle: class 12,
	 * "99", 0 gives 12990.
	 */
	public static long computeGroupId(long DB_ID_classe, int circolo, String string2) {
		try {
			Integer.parseInt(string2);
		} catch (NumberFormatException ex) {
			throw new NumberFormatException(ex.getMessage());
		}

		String str1String = "" + DB_ID_classe;
		String str2String = string2;
		String str3String = "" + circolo;

		String idCircolo = str1String + str2String + str3String;

		// The joined digits are parsed as an int. Class ids long enough to pass int range, for
		// example eight digits with three more appended, make parseInt throw.
		return Integer.parseInt(idCircolo);
	}

	/**
	 * The pager and tabs stay hidden until selectTab calls hideLoadingState after all four lists
	 * have loaded.
	 */
	private void showLoadingState() {
		String loadingString = AppUtils.appendNewline(getString(R.string.symbol_cuteface_interesting));
		loadingString += getString(R.string.loading_library_title_dots);
		loadingOverlay.show(loadingString);

		viewPager.setVisibility(View.INVISIBLE);
		tabLayout.setVisibility(View.GONE);
	}

	private void hideLoadingState() {
		loadingOverlay.hide();

		viewPager.setVisibility(View.VISIBLE);
		tabLayout.setVisibility(View.VISIBLE);
	}

	public void openSearch() {
		searchCard.tryOpenSearch();
	}

	public void onFabClick() {
		openCreateSpellScreen();
	}

	public void showNewSpellHint() {
		AppUtils.showToast(this, getString(R.string.menu_new_spell));
	}

	/**
	 * With a filter active, an empty list shows the no-result message; otherwise it shows the
	 * plain no-spells text. The recycler is made invisible rather than gone.
	 */
	public void setKnownEmpty(boolean empty, boolean hasFilter) {
		if (empty) {
			knownEmptyText.setText(hasFilter ? (getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.search_no_result_or_handbooks_newline))
					: (getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.no_spells_known)));
			knownRecycler.setVisibility(View.INVISIBLE);
		} else {
			knownEmptyText.setText("");
			knownRecycler.setVisibility(View.VISIBLE);
		}
	}

	public void setAvailableEmpty(boolean empty, boolean hasFilter) {
		if (empty) {
			availableEmptyText.setText(hasFilter ? (getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.search_no_result_or_handbooks_newline))
					: (getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.no_spells_available)));
			availableRecycler.setVisibility(View.INVISIBLE);
		} else {
			availableEmptyText.setText("");
			availableRecycler.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Favorites are never filtered, so this list has no no-result variant.
	 */
	public void setFavoritesEmpty(boolean empty) {
		if (empty) {
			favoritesEmptyText.setText(getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.no_spells_favorite));
			favoritesRecycler.setVisibility(View.INVISIBLE);
		} else {
			favoritesEmptyText.setText("");
			favoritesRecycler.setVisibility(View.VISIBLE);
		}
	}

	public void setAllEmpty(boolean empty, boolean hasFilter) {
		if (empty) {
			allEmptyText.setText(hasFilter ? (getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.search_no_result_or_handbooks_newline))
					: (getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.no_spells_complete)));
			allRecycler.setVisibility(View.INVISIBLE);
		} else {
			allEmptyText.setText("");
			allRecycler.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// configure, reload and the FAB listeners are set up before super.onCreate.
		configure(false, R.layout.spells_list, R.style.MioTemaIncantesimi_Scuro, this, null).reload().setFabListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFabClick();
			}
		}, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showNewSpellHint();
				return true;
			}
		});

		super.onCreate(savedInstanceState);

		// Views and the pager adapter must exist before setupTabs adds pages, and setupTabs must
		// find the recyclers before setupRecyclerLayouts uses them.
		initViews();

		boolean isDifferentLayout = false;

		if (savedInstanceState != null) {
			filtroFrom = savedInstanceState.getString("filtroFrom");
			filtroWhere = savedInstanceState.getString("filtroWhere");

			boolean wasLargeScreen = savedInstanceState.getBoolean("tablet");
			// True when the screen class differs from the one saved with the state. The loaders
			// are then destroyed and recreated so transformCursor runs again with the new tablet
			// flag, which decides whether headers are added.
			isDifferentLayout = (largeScreen && !wasLargeScreen) || (!largeScreen && wasLargeScreen);
		}

		setupTabs();
		setupRecyclerLayouts();
		// The overlay is shown before any load starts, and selectTab removes it.
		showLoadingState();

		loadFavoriteSpells(isDifferentLayout);
		loadKnownSpells(isDifferentLayout);
		loadAvailableSpells(isDifferentLayout);
		loadAllSpells(isDifferentLayout);

	}

	public void initViews() {
		searchCard = (SearchCardSpellsList)getSupportFragmentManager().findFragmentById(R.id.search_fragment);

		viewPager = (ViewPager) findViewById(R.id.pager);
		tabLayout = (TabLayout) findViewById(R.id.tabs);

		this.pagerAdapter = new TabPagerAdapter(this, viewPager);
		viewPager.setAdapter(this.pagerAdapter);

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition(), true);
				refreshTabAlpha(tabLayout);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Reselecting a tab expands the grouped lists it touches and scrolls the lists to
				// the top. On large screens tab 3 does not exist, so it returns straight away.
				refreshTabAlpha(tabLayout);
				RecyclerView recyclerView = null;
				try {
					switch (tab.getPosition()) {
						case 0:
							if (largeScreen) {
								knownAdapter.expandAll(true);
								knownRecycler.getLayoutManager().scrollToPosition(0);
								recyclerView = favoritesRecycler;
							} else recyclerView = favoritesRecycler;
							break;
						case 1:
							if(largeScreen) {
								knownAdapter.expandAll(true);
								availableAdapter.expandAll(true);
								knownRecycler.getLayoutManager().scrollToPosition(0);
								recyclerView = availableRecycler;
							} else {
								knownAdapter.expandAll(true);
								recyclerView = knownRecycler;
							}
							break;
						case 2:
							if (largeScreen) {
								availableAdapter.expandAll(true);
								availableRecycler.getLayoutManager().scrollToPosition(0);
								recyclerView = allRecycler;
							} else {
								availableAdapter.expandAll(true);
								recyclerView = availableRecycler;
							}
							break;
						case 3:
							if (largeScreen)
								return;
							else
								recyclerView = allRecycler;
					}
					// Any failure while adapters or layout managers are not ready yet is swallowed
					// by the empty catch below.
					recyclerView.getLayoutManager().scrollToPosition(0);
				} catch (Exception e) {
					//if the recycler does not exist yet
				}
			}
		});

		// The first listener keeps the tab indicator in step with swipes. The second routes
		// onPageSelected to this activity.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		viewPager.addOnPageChangeListener(this);

		loadingOverlay = (OverlayLoadingLinear) findViewById(R.id.library_loading);
	}

	public void setupTabs() {
		// All four pages are always added; only the tab strip differs by screen size.
		View tabFavorites = (View) this.getLayoutInflater().inflate(R.layout.spells_page_list_recycler, null);
		View tabKnown = (View) this.getLayoutInflater().inflate(R.layout.spells_page_list_recycler_with_instructions, null);
		View tabAvailable = (View) this.getLayoutInflater().inflate(R.layout.spells_page_list_recycler, null);
		View tabAll = (View) this.getLayoutInflater().inflate(R.layout.spells_page_list_recycler, null);

		pagerAdapter.addTabWithIcon(tabFavorites, getString(R.string.spells_favorites), R.drawable.ic_favorite_yes_white);
		pagerAdapter.addTabWithIcon(tabKnown, getString(R.string.spells_known), R.drawable.ic_bookmark_full_white);
		pagerAdapter.addTabWithIcon(tabAvailable, getString(R.string.available), R.drawable.ic_bookmark_empty_white);
		pagerAdapter.addTabWithIcon(tabAll, getString(R.string.spells_all), R.drawable.ic_allspells_white);

		favoritesRecycler = (RecyclerView) tabFavorites.findViewById(R.id.listaMagie);
		knownRecycler = (RecyclerView) tabKnown.findViewById(R.id.listaMagie);
		availableRecycler = (RecyclerView) tabAvailable.findViewById(R.id.listaMagie);
		allRecycler = (RecyclerView) tabAll.findViewById(R.id.listaMagie);

		favoritesEmptyText = (TextView) tabFavorites.findViewById(R.id.txt);
		knownEmptyText = (TextView) tabKnown.findViewById(R.id.txt);
		availableEmptyText = (TextView) tabAvailable.findViewById(R.id.txt);
		allEmptyText = (TextView) tabAll.findViewById(R.id.txt);

		// On large screens the three tabs are not bound to the pager. A selected tab's index is
		// passed straight to setCurrentItem, and keeping three offscreen pages holds all four
		// pages alive.
		if (largeScreen) {
			pagerAdapter.setLayoutMode(4);
			pagerAdapter.notifyDataSetChanged();

			viewPager.setOffscreenPageLimit(3);

			tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.spells_favorites)));
			tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.known_and_available)));
			tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.spells_all)));

			tabLayout.getTabAt(0).setIcon(R.drawable.ic_favorite_yes_white);
			tabLayout.getTabAt(1).setIcon(R.drawable.ic_bookmark_half_white);
			tabLayout.getTabAt(2).setIcon(R.drawable.ic_allspells_white);
		} else {
			pagerAdapter.notifyDataSetChanged();
			viewPager.setOffscreenPageLimit(3);
			tabLayout.setupWithViewPager(viewPager);
			pagerAdapter.applyIcons(tabLayout, false);
		}

		// selectTab uses this fragment to show the empty-library hint.
		instructionsFragment = (InstructionsFragment) getSupportFragmentManager().findFragmentById(R.id.instructionsContainer);
	}

	public void setupRecyclerLayouts() {
		// Each recycler needs its own layout manager, and all four share the span count from
		// resources.
		int spanCount = getResources().getInteger(R.integer.span_colonne_spells);
		StaggeredGridLayoutManager favoritesManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
		StaggeredGridLayoutManager knownManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
		StaggeredGridLayoutManager availableManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
		StaggeredGridLayoutManager allManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

		favoritesRecycler.setLayoutManager(favoritesManager);
		knownRecycler.setLayoutManager(knownManager);
		availableRecycler.setLayoutManager(availableManager);
		allRecycler.setLayoutManager(allManager);
	}

	public void loadFavoriteSpells(boolean invalidate) {
		favoritesLoaded = false;

		// transformCursor reads the tablet flag from this Bundle, so a favorites header is added
		// only on large screens.
		final Bundle tabletArg = new Bundle();
		tabletArg.putBoolean("tablet", largeScreen);
		if (invalidate)
			SourcesLoader.destroyLoader(getSupportLoaderManager(), 35);

		SourcesLoader.initLoader(getSupportLoaderManager(), getApplicationContext(), 35,
				CharacterDatabase.buildFavoriteSpellsQuery(characterKey),
				new SourcesLoader.QueryCallback() {
					@Override
					public Cursor transformCursor(Cursor source, Bundle data) {
						return buildSimpleCursor(source,
								data.getBoolean("tablet") ? getApplicationContext().getString(R.string.spells_favorites) : null);
					}

					@Override
					public void onResult(SourcesLoader loader, Cursor data) {
						favoritesCursor = data;
						favoritesLoader = loader;
						// restart is passed as the negation of loader.loadFinished.
						updateFavorites(!loader.loadFinished);
					}
				},
				false,
				tabletArg,
				new long[]{0L, 0L, 0L}
		);
	}

	public void loadAllSpells(boolean invalidate) {
		allLoaded = false;

		final Bundle tabletArg = new Bundle();
		tabletArg.putBoolean("tablet", largeScreen);
		if (invalidate)
			SourcesLoader.destroyLoader(getSupportLoaderManager(), 38);
		// The all list uses the current filter, edition and sources clause, so filterByColumn can
		// later swap its query.
		SourcesLoader.initLoader(getSupportLoaderManager(), getApplicationContext(), 38,
				CharacterDatabase.buildMagieQuery(filtroFrom, filtroWhere, edition, getSourcesClause()),
				new SourcesLoader.QueryCallback() {
					@Override
					public Cursor transformCursor(Cursor source, Bundle data) {
						return buildSimpleCursor(source,
								data.getBoolean("tablet") ? getApplicationContext().getString(R.string.spells_all) : null);
					}

					@Override
					public void onResult(SourcesLoader loader, Cursor data) {
						allCursor = data;
						allLoader = loader;
						updateAll(!loader.loadFinished);
					}
				},
				false,
				tabletArg,
				new long[]{0L, 0L, 150L}
		);
	}

	public void loadKnownSpells(boolean invalidate) {
		knownLoaded = false;

		final Bundle tabletArg = new Bundle();
		tabletArg.putBoolean("tablet", largeScreen);
		if (invalidate)
			SourcesLoader.destroyLoader(getSupportLoaderManager(), 36);

		// Known spells use the spellbook query for this character and are grouped. On large
		// screens the class headers carry the lower-case list name.
		SourcesLoader.initLoader(getSupportLoaderManager(), getApplicationContext(), 36,
				CharacterDatabase.buildSpellBookQuery(characterKey, null, null, filtroFrom, filtroWhere, getSourcesClause()),
				new SourcesLoader.QueryCallback() {
					@Override
					public Cursor transformCursor(Cursor source, Bundle data) {
						return buildGroupedCursor(source,
								data.getBoolean("tablet") ? getApplicationContext().getString(R.string.spells_known).toLowerCase() : null,
								getApplicationContext());
					}

					@Override
					public void onResult(SourcesLoader loader, Cursor data) {
						knownCursor = data;
						knownLoader = loader;
						// Only the first result, or the first after a restarting filter, expands
						// the groups and lets the pager move.
						updateKnown(knownFirstLoad);
						knownFirstLoad = false;
					}
				},
				false,
				tabletArg,
				new long[]{0L, 0L, 150L}
		);
	}

	public void loadAvailableSpells(boolean invalidate) {
		availableLoaded = false;

		final Bundle tabletArg = new Bundle();
		tabletArg.putBoolean("tablet", largeScreen);
		if (invalidate)
			SourcesLoader.destroyLoader(getSupportLoaderManager(), 37);
		// Available spells use the class spell query and are grouped like the known list.
		SourcesLoader.initLoader(getSupportLoaderManager(), getApplicationContext(), 37,
				CharacterDatabase.buildClassSpellQuery(characterKey, filtroFrom, filtroWhere, getSourcesClause()),
				new SourcesLoader.QueryCallback() {
					@Override
					public Cursor transformCursor(Cursor source, Bundle data) {
						return buildGroupedCursor(source,
								data.getBoolean("tablet") ? getApplicationContext().getString(R.string.available).toLowerCase() : null,
								getApplicationContext());
					}

					@Override
					public void onResult(SourcesLoader loader, Cursor data) {
						availableCursor = data;
						availableLoader = loader;
						updateAvailable(availableFirstLoad);
						availableFirstLoad = false;
					}
				},
				false,
				tabletArg,
				new long[]{0L, 0L, 150L}
		);
	}

	public void updateFavorites(boolean restart) {
		// The flag is set first so the selectTab call at the end can see this list as loaded.
		// moveToFirst also tests for an empty cursor.
		favoritesLoaded = true;
		if (favoritesCursor != null && favoritesCursor.moveToFirst()) {
			setFavoritesEmpty(false);
		} else setFavoritesEmpty(true);

		// The adapter and its listener are created once. Later results only swap the cursor, so
		// the listener's references to this adapter stay valid.
		if (this.favoritesAdapter == null) {
			this.favoritesAdapter = new SpellCursorAdapter(this, favoritesCursor, 2);
			this.favoritesAdapter.setListener(new InventoryItemListener() {
				@Override
				public void onItemBound(int position, View view, RecyclerHolder extras) {
				}

				@Override
				public void onItemClick(View view, RecyclerHolder extras) {
					// Clicks on rows whose view type is not 0 do nothing.
					if (extras.viewType != 0) return;

					// While a selection is active, a click does not open details. It invalidates
					// the action mode so onPrepareActionMode recounts the selection, and it warns
					// if another list owns the selection.
					if (hasAnySelection()) {
						if (!favoritesAdapter.isSelectionActive())
							showMultiselectionNotAllowed();
						actionMode.invalidate();

					} else {
						try {
							// In favorites the item id is the spell id itself. Any exception while
							// opening is ignored.
							int spellId = (int) favoritesAdapter.getItemIdOf(extras);
							openSpellDetail(spellId, -1, extras.itemView);
						} catch (Exception e) {
						}
					}
				}

				@Override
				public boolean onItemLongClick(View view, RecyclerHolder extras) {
					if (extras.viewType != 0) return false;
					// A long press is allowed when nothing is selected or when this same list
					// already has the selection.
					if (hasAnySelection() && !favoritesAdapter.isSelectionActive()) {
						showMultiselectionNotAllowed();
						return false;
					}
					actionMode = startSupportActionMode(new ActionMode.Callback() {
						@Override
						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							// A selection count of zero ends the mode. Otherwise the menu is
							// rebuilt and the subtitle shows the count.
							int itemCount = favoritesAdapter.countItems(null);
							if (itemCount == 0) {
								actionMode.finish();
							} else {
								menu.clear();
								getMenuInflater().inflate(R.menu.menu_action_spells_favorites, menu);
								mode.getMenu().findItem(R.id.menu_remove_all).setVisible(true);
								mode.getMenu().findItem(R.id.menu_add_all).setVisible(false);
								mode.setTitle(R.string.multiselection_title);
								mode.setSubtitle(getString(R.string.multiselection_currently) + " " + itemCount);
							}
							return true;
						}

						@Override
						public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
							// The long-pressed item becomes the first selected item when the mode
							// starts.
							favoritesAdapter.setSelection(extras, null);
							return true;
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
							switch (menuItem.getItemId()) {
								case R.id.menu_share:
									showExportSheet(favoritesAdapter.getIdsOf(null), null);
									actionMode.finish();
									return true;
								case R.id.menu_delete:
									confirmDeleteSpells(favoritesAdapter.getIdsOf(null), null);
									return true;
								case R.id.menu_remove_all:
									mode.getMenu().findItem(R.id.menu_remove_all).setVisible(false);
									mode.getMenu().findItem(R.id.menu_add_all).setVisible(true);

									// The ids are read before finish, because finishing runs
									// onDestroyActionMode, which clears the selection.
									removeFavorites(favoritesAdapter.getIdsOf(null));
									actionMode.finish();
									return true;
								case R.id.menu_move_source:
									showSourceEditor(favoritesAdapter.getSelectedIds(), false, false);
									return true;
							}
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode actionMode) {
							// Every way the mode can end clears the selection and rebuilds the
							// options menu.
							favoritesAdapter.clearSelection(true);
							invalidateOptionsMenu();
						}
					});

					return true;
				}
			});

			favoritesAdapter.setFooterEnabled(true);

			favoritesRecycler.setAdapter(this.favoritesAdapter);
		} else {
			favoritesAdapter.swapCursor(favoritesCursor, true, true, false);
			// Binding is turned back on here after refreshLists turned it off before notifying the
			// slot.
			favoritesAdapter.setBindEnabled(true);
		}

		selectTab(restart);
	}

	public void updateKnown(boolean restart) {
		knownLoaded = true;
		if (knownCursor != null && knownCursor.moveToFirst()) {
			setKnownEmpty(false, hasSourceFilter());
		} else setKnownEmpty(true, hasSourceFilter());

		if (this.knownAdapter == null) {
			// The adapter type is 3 for known spells; favorites use 2, available 4 and all 5.
			this.knownAdapter = new SpellCursorAdapter(this, knownCursor, 3);
			this.knownAdapter.setListener(new InventoryItemListener() {
				@Override
				public void onItemBound(int position, View view, RecyclerHolder extras) {
				}

				@Override
				public void onItemClick(View view, RecyclerHolder extras) {
					if (extras.viewType != 0) return;

					if (hasAnySelection()) {
						if (!knownAdapter.isSelectionActive())
							showMultiselectionNotAllowed();
						actionMode.invalidate();

					} else {
						try {
							// The known adapter's ids are spellbook rows, mapped to a spell id.
							// tppkGr comes from the holder extras and defaults to -1.
							int DB_ID_spellbook = (int) knownAdapter.getItemIdOf(extras);
							int spellId = database.getSpellBookMagicId(DB_ID_spellbook);
							int tppkGr = extras.extras.getInt("tppkGr", -1);
							openSpellDetail(spellId, tppkGr, extras.itemView);
						} catch (Exception e) {
						}
					}
				}

				@Override
				public boolean onItemLongClick(View view, final RecyclerHolder extras) {
					if (extras.viewType != 0) return false;
					// Unlike favorites and all, any active selection blocks a new long press here,
					// even one in this list.
					if (hasAnySelection()) {
						if (!knownAdapter.isSelectionActive())
							showMultiselectionNotAllowed();
						return false;
					}
					actionMode = startSupportActionMode(new ActionMode.Callback() {
						@Override
						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							int itemCount = knownAdapter.countItems(null);
							if (itemCount == 0) {
								actionMode.finish();
							} else {
								menu.clear();
								getMenuInflater().inflate(R.menu.menu_action_spells_knowledge, menu);
								menu.findItem(R.id.menu_remove_all).setVisible(true);
								menu.findItem(R.id.menu_add_spell).setVisible(false);
								mode.setTitle(R.string.multiselection_title);
								mode.setSubtitle(getString(R.string.multiselection_currently) + " " + itemCount);
							}
							return true;
						}

						@Override
						public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
							knownAdapter.setSelection(extras, null);
							return true;
						}

						@Override
						public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
							switch (menuItem.getItemId()) {
								case R.id.menu_share:
									// Passing "LibroMagie" makes export and delete treat these ids
									// as spellbook rows.
									showExportSheet(knownAdapter.getIdsOf(null), "LibroMagie");
									actionMode.finish();
									return true;
								case R.id.menu_delete:
									confirmDeleteSpells(knownAdapter.getIdsOf(null), "LibroMagie");
									return true;
								case R.id.menu_remove_all:
									confirmUnlearnSpells(knownAdapter.getIdsOf(null), mode.getMenu());
									return true;
								case R.id.menu_toggle_strikethrough:
									updateLibraryVisibility(knownAdapter.getSelectedIds());
									return true;
								case R.id.menu_move_source:
									showSourceEditor(knownAdapter.getSelectedIds(), true, false);
									return true;
							}
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode actionMode) {
							knownAdapter.clearSelection(true);
							invalidateOptionsMenu();
						}
					});
					return true;
				}
			});

			knownAdapter.setFooterEnabled(true);
			knownRecycler.setAdapter(this.knownAdapter);

		} else {
			// With a filter active, the adapter is also cleared with clearAll before it is
			// notified.
			knownAdapter.swapCursor(knownCursor, true, false, false);
			if (hasSourceFilter())
				knownAdapter.clearAll();

			knownAdapter.notifyChange();
			knownAdapter.setBindEnabled(true);
		}

		// Groups are expanded only on a restarting result and only when no filter is set.
		if (restart && !hasSourceFilter())
			knownAdapter.expandAll(true);

		selectTab(restart);
	}

	public void updateAvailable(boolean restart) {
		availableLoaded = true;
		if (availableCursor != null && availableCursor.moveToFirst()) {
			setAvailableEmpty(false, hasSourceFilter());
		} else setAvailableEmpty(true, hasSourceFilter());

		if (this.availableAdapter == null) {
			this.availableAdapter = new SpellCursorAdapter(this, availableCursor, 4);
			this.availableAdapter.setListener(new InventoryItemListener() {
				@Override
				public void onItemBound(int position, View view, RecyclerHolder extras) {
				}

				@Override
				public void onItemClick(View view, RecyclerHolder extras) {
					if (extras.viewType != 0) return;

					if (hasAnySelection()) {
						if (!availableAdapter.isSelectionActive())
							showMultiselectionNotAllowed();
						actionMode.invalidate();

					} else {
						try {
							int DB_ID_available = (int) availableAdapter.getItemIdOf(extras);
							// Available-list ids are class spell rows, mapped to a spell id
							// through getSpellTypeId.
							int spellId = database.getSpellTypeId(DB_ID_available);
							int tppkGr = extras.extras.getInt("tppkGr", -1);
							openSpellDetail(spellId, tppkGr, extras.itemView);
						} catch (Exception e) {
						}
					}
				}

				@Override
				public boolean onItemLongClick(View view, RecyclerHolder extras) {
					if (extras.viewType != 0) return false;
					if (hasAnySelection()) {
						if (!availableAdapter.isSelectionActive())
							showMultiselectionNotAllowed();
						return false;
					}
					actionMode = startSupportActionMode(new ActionMode.Callback() {
						@Override
						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							int itemCount = availableAdapter.countItems(null);
							if (itemCount == 0) {
								actionMode.finish();
							} else {
								menu.clear();
								getMenuInflater().inflate(R.menu.menu_action_spells_available, menu);
								menu.findItem(R.id.menu_remove_all).setVisible(false);
								menu.findItem(R.id.menu_add_spell).setVisible(true);
								mode.setTitle(R.string.multiselection_title);
								mode.setSubtitle(getString(R.string.multiselection_currently) + " " + itemCount);
							}
							return true;
						}

						@Override
						public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
							availableAdapter.setSelection(extras, null);
							return true;
						}

						@Override
						public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
							switch (menuItem.getItemId()) {
								case R.id.menu_share:
									showExportSheet(availableAdapter.getIdsOf(null), "TipiMagie");
									actionMode.finish();
									return true;
								case R.id.menu_delete:
									confirmDeleteSpells(availableAdapter.getIdsOf(null), "TipiMagie");
									return true;
								case R.id.menu_add_spell:
									mode.getMenu().findItem(R.id.menu_remove_all).setVisible(true);
									mode.getMenu().findItem(R.id.menu_add_spell).setVisible(false);

									// The selected ids are captured before finish clears the
									// selection, then learned after the mode ends.
									ArrayList selectedItems = availableAdapter.getIdsOf(null);
									actionMode.finish();
									learnSpells(selectedItems);
									return true;
								case R.id.menu_move_source:
									showSourceEditor(availableAdapter.getSelectedIds(), false, true);
									return true;
							}
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode actionMode) {
							availableAdapter.clearSelection(true);
							invalidateOptionsMenu();
						}
					});
					return true;
				}
			});
			availableAdapter.setFooterEnabled(true);
			availableRecycler.setAdapter(this.availableAdapter);

		} else {
			availableAdapter.swapCursor(availableCursor, true, false, false);
			if (hasSourceFilter())
				availableAdapter.clearAll();

			availableAdapter.notifyChange();
			availableAdapter.setBindEnabled(true);
		}

		if (restart && !hasSourceFilter())
			availableAdapter.expandAll(true);

		selectTab(restart);
	}

	public void updateAll(boolean restart) {
		allLoaded = true;
		if (allCursor != null && allCursor.moveToFirst()) {
			setAllEmpty(false, hasSourceFilter());
		} else setAllEmpty(true, hasSourceFilter());

		if (this.allAdapter == null) {
			this.allAdapter = new SpellCursorAdapter(this, allCursor, 5);
			this.allAdapter.setListener(new InventoryItemListener() {
				@Override
				public void onItemBound(int position, View view, RecyclerHolder extras) {
				}

				@Override
				public void onItemClick(View view, RecyclerHolder extras) {
					if (extras.viewType != 0) return;

					if (hasAnySelection()) {
						if (!allAdapter.isSelectionActive())
							showMultiselectionNotAllowed();
						actionMode.invalidate();

					} else {
						try {
							// In the all list the item id is the spell id itself.
							int spellId = (int) allAdapter.getItemIdOf(extras);
							openSpellDetail(spellId, -1, extras.itemView);
						} catch (Exception e) {
						}

					}
				}

				@Override
				public boolean onItemLongClick(View view, RecyclerHolder extras) {
					if (extras.viewType != 0) return false;
					if (hasAnySelection() && !allAdapter.isSelectionActive()) {
						showMultiselectionNotAllowed();
						return false;
					}
					actionMode = startSupportActionMode(new ActionMode.Callback() {
						@Override
						public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
							int itemCount = allAdapter.countItems(null);
							if (itemCount == 0) {
								actionMode.finish();
							} else {
								menu.clear();
								getMenuInflater().inflate(R.menu.menu_action_spells_all, menu);
								mode.setTitle(R.string.multiselection_title);
								mode.setSubtitle(getString(R.string.multiselection_currently) + " " + itemCount);
							}
							return true;
						}

						@Override
						public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
							allAdapter.setSelection(extras, null);
							return true;
						}

						@Override
						public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
							switch (menuItem.getItemId()) {
								case R.id.menu_share:
									showExportSheet(allAdapter.getIdsOf(null), null);
									actionMode.finish();
									return true;
								case R.id.menu_delete:
									confirmDeleteSpells(allAdapter.getIdsOf(null), null);
									return true;
								case R.id.menu_move_source:
									showSourceEditor(allAdapter.getSelectedIds(), false, false);
									return true;
							}
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode actionMode) {
							allAdapter.clearSelection(true);
							invalidateOptionsMenu();
						}
					});
					return true;
				}
			});

			allAdapter.setFooterEnabled(true);
			allRecycler.setAdapter(this.allAdapter);
		} else {
			allAdapter.swapCursor(allCursor, true, true, false);
			allAdapter.setBindEnabled(true);
		}

		selectTab(restart);
	}

	public void selectTab(boolean refresh) {
		//do not switch tabs until all are initialized
		if (allLoaded && availableLoaded && knownLoaded && favoritesLoaded) {
			//with a filter in place the current tab is left untouched
			if (hasSourceFilter()) {
				hideLoadingState();
				return;
			}

			invalidateOptionsMenu();

			int availTabNum, defaultTabNum;

			// On large screens available shows on page 1 and the default page is 0. On phones
			// available is page 2 and the default page, known, is 1.
			if (largeScreen) availTabNum = 1;
			else availTabNum = 2;
			if (largeScreen) defaultTabNum = 0;
			else defaultTabNum = 1;

			boolean allHasElements = allAdapter != null && allAdapter.getDataItemCount() > 0;
			boolean availHasElements = availableAdapter != null && availableAdapter.getDataItemCount() > 0;
			boolean knownHasElements = knownAdapter != null && knownAdapter.getDataItemCount() > 0;
			boolean favHasElements = favoritesAdapter != null && favoritesAdapter.getDataItemCount() > 0;

			// The checks stop at the first match. An empty all list shows a hint and goes to page
			// 3. An empty available list goes to favorites (page 0) if it has items, otherwise
			// page 3. An empty known list goes to the available page. Otherwise the default page
			// is shown. For example, a phone with only known empty goes to page 2.
			if (!allHasElements) {
				instructionsFragment.showCustomHint(getString(R.string.spells_list_empty_library), false, false, false);
				if (refresh)
					viewPager.setCurrentItem(3);

			} else if (!availHasElements) {
				if (refresh)
					if (favHasElements)
						viewPager.setCurrentItem(0, false);
					else viewPager.setCurrentItem(3, false);


			} else if (!knownHasElements) {
				if (refresh)
					viewPager.setCurrentItem(availTabNum, false);


			} else {
				if (refresh)
					viewPager.setCurrentItem(defaultTabNum, false);
			}

			hideLoadingState();
		}
	}

	@Override
	public void onSearchShown(int type) {
		// Only type 2, the spell search, hides the FAB while the search card is open.
		if (type == 2)
			AppUtils.setFabVisibility(fab, View.GONE);
	}

	@Override
	public void onSearchHidden(int type) {
		if (type == 2)
			AppUtils.setFabVisibility(fab, View.VISIBLE);
	}

	public void openCreateSpellScreen() {
		Intent intento = new Intent(this, CreateSpellActivity.class);
		intento.putExtra(CreateSpellActivity.MODE_EXTRA_KEY, CreateSpellActivity.MODE_NEW);
		// Request code 5 brings the result back to the new-spell branch of onActivityResult.
		this.startActivityForResult(intento, 5);
	}

	public void openSpellDetail(int spellId, int tppkGr, View v) {
		Intent intention = new Intent(this, SpellDetailActivity.class);
		intention.putExtra(SpellDetailActivity.originKey, 0);
		intention.putExtra("id_magia", spellId);
		intention.putExtra("tppkGr", tppkGr);
		Bundle opts = null;
		// The shared-element transition is used only when a card view is given. -1 for tppkGr
		// means no group.
		if (v != null)
			opts = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
					Pair.create(v, getString(R.string.transition_card))).toBundle();
		ActivityCompat.startActivityForResult(this, intention, 3, opts);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Observers are registered again first because the activity may be returning from another
		// screen.
		refreshLoaders();

		boolean aggPref = false, aggKnown = false, aggAvail = false, aggAll = false;
		if (requestCode == 3) {
			if (data != null) {
				// The detail screen's flags agg_6 to agg_9 choose which of favorites, known,
				// available and all reload on result code 1.
				aggPref = data.getBooleanExtra("agg_6", false);
				aggKnown = data.getBooleanExtra("agg_7", false);
				aggAvail = data.getBooleanExtra("agg_8", false);
				aggAll = data.getBooleanExtra("agg_9", false);
			}

			if (resultCode == 1)
				refreshLists(aggPref, aggKnown, aggAvail, aggAll, true);

			else if (resultCode == 2) {
				SpellsActivity.handleSpellNotification(this, data);
				setResult(1);

			} else if (resultCode == 3) {
				//passes all parameters to true
				AppUtils.showSnackbarLong(this, getString(R.string.delete_completed), true);
				refreshLists(true, true, true, true, true);
			} else if (resultCode == 4) {
				showSaveCompleted(data.getIntExtra("id_magia_creata", -1));

			} else if (resultCode == 5) {
				grantSpellAchievements();
				showSaveCompleted(data.getIntExtra("id_magia_creata", -1));

			} else if (resultCode == 10 || resultCode == 12) {
				setResult(1);
			}

		} else if (requestCode == 5) { //new spell back
			if (resultCode == 2) {
				showSaveCompleted(data.getIntExtra("id_magia_creata", -1));

			} else if (resultCode == 3) {
				grantSpellAchievements();
				showSaveCompleted(data.getIntExtra("id_magia_creata", -1));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open search and expands the app bar. Only when no search
		// was open does the activity close.
		boolean searchClosed = searchCard.tryCloseSearch(true);

		if (searchClosed)
			expandAppBar();
		else
			super.onBackPressed();
	}

	@Override
	public void onReset() {
		// Reloads every list without changing the activity result.
		refreshLists(true, true, true, true, false);
	}

	/**
	 * For each flagged list, adapter binding is switched off and its slot is notified so the
	 * loader reloads. The matching update method re-enables binding when the new cursor arrives.
	 * returnItems sets result 1.
	 */
	public void refreshLists(boolean aggPref, boolean aggKnown, boolean aggAvail, boolean aggAll, boolean returnItems) {
		if (aggPref) {
			if (favoritesAdapter != null)
				favoritesAdapter.setBindEnabled(false);
			SourcesLoader.notifySlots(getApplicationContext(), 35);
		}
		if (aggKnown) {
			if (knownAdapter != null)
				knownAdapter.setBindEnabled(false);
			SourcesLoader.notifySlots(getApplicationContext(), 36);
		}
		if (aggAvail) {
			if (availableAdapter != null)
				availableAdapter.setBindEnabled(false);
			SourcesLoader.notifySlots(getApplicationContext(), 37);
		}
		if (aggAll) {
			if (allAdapter != null)
				allAdapter.setBindEnabled(false);
			SourcesLoader.notifySlots(getApplicationContext(), 38);
		}
		if (returnItems)
			setResult(1);
	}

	@Override
	public void filterByColumn(String column, String sstr, int type, boolean restart) {
		// Only type 2 applies. Favorites are left unfiltered and keep their loaded flag, while the
		// other three wait for new results before selectTab acts.
		if (type == 2) {
			filtroFrom = column;
			filtroWhere = sstr;

			knownLoaded = false;
			availableLoaded = false;
			allLoaded = false;

			// A restarting filter makes the next known and available results expand their groups
			// and allows the pager to move again.
			if (restart) {
				knownFirstLoad = true;
				availableFirstLoad = true;
			}
			SourcesLoader.updateQuery(CharacterDatabase.buildSpellBookQuery(characterKey, null, null, column, sstr, getSourcesClause()), knownLoader);
			SourcesLoader.updateQuery(CharacterDatabase.buildClassSpellQuery(characterKey, column, sstr, getSourcesClause()), availableLoader);
			SourcesLoader.updateQuery(CharacterDatabase.buildMagieQuery(column, sstr, edition, getSourcesClause()), allLoader);
		}
	}

	@Override
	public void onUrisChanged(Uri... uris) {
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putString("filtroFrom", filtroFrom);
		state.putString("filtroWhere", filtroWhere);
		// The tablet flag is saved so onCreate can detect a change of screen class.
		state.putBoolean("tablet", largeScreen);
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//only if there is a filter to apply, open the search card
		if (hasSourceFilter())
			searchCard.tryOpenSearch();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The real menu is built in onPrepareOptionsMenu, which runs on every
		// invalidateOptionsMenu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_spells_list, menu);

		boolean allHasElements = allAdapter != null && allAdapter.getDataItemCount() > 0;
		boolean availHasElements = availableAdapter != null && availableAdapter.getDataItemCount() > 0;
		boolean knownHasElements = knownAdapter != null && knownAdapter.getDataItemCount() > 0;

		// The filter item is hidden when the lists on the current page have nothing to filter. On
		// phones the favorites page never shows it, because favorites are not filtered.
		if (largeScreen) {
			int currentCtrl = viewPager.getCurrentItem();
			switch (currentCtrl) {
				case 0:
					if (!knownHasElements)
						menu.findItem(R.id.menu_filter).setVisible(false);
					break;
				case 1:
					if (!knownHasElements && !availHasElements)
						menu.findItem(R.id.menu_filter).setVisible(false);
					break;
				case 2:
				case 3:
					if (!allHasElements && !availHasElements)
						menu.findItem(R.id.menu_filter).setVisible(false);
					break;
			}
		} else {
			switch (viewPager.getCurrentItem()) {
				case 0:
					menu.findItem(R.id.menu_filter).setVisible(false);
					break;
				case 1:
					if (!knownHasElements)
						menu.findItem(R.id.menu_filter).setVisible(false);
					break;
				case 2:
					if (!availHasElements)
						menu.findItem(R.id.menu_filter).setVisible(false);
					break;
				case 3:
					if (!allHasElements)
						menu.findItem(R.id.menu_filter).setVisible(false);
					break;
			}
		}

		AppUtils.tintMenuIcons(this, menu, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_filter:
				openSearch();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		// Observers are registered before super.onResume, and any multiselection left open is
		// ended on return.
		refreshLoaders();
		super.onResume();

		if (actionMode != null)
			actionMode.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Observers are removed while the activity is in the background, and onResume registers
		// them again.
		stopLoaders();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {
		// A selection belongs to one list, so changing page ends it. The menu is rebuilt because
		// filter visibility depends on the page.
		expandAppBar();
		if (actionMode != null)
			actionMode.finish();
		invalidateOptionsMenu();
	}
}
