/*
 * Shows the pending import entries from a SourcesLoader cursor in a staggered grid and lets the
 * user settle each conflict, either one record at a time or in bulk. showConflicts stores the
 * host, list and mode and opens the dialog. onOverlayShown then binds views, builds the two-page
 * pager and search card, and starts the loader, whose results flow through bindConflictsCursor
 * into ImportConflictsAdapter. Clicking an item calls openRecord, which loads its GestioneImport
 * row into currentRow; configureSolutionRows reads that row to fill four choice rows whose
 * listeners hand the row to host2.onResult and reload. currentPage is a small state machine,
 * P_BUSY during animations, that most handlers check before acting.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ImportStyles extends BaseDialog2 implements BaseDialog2.Host {
	/**
	 * Bundle keys written by getOverlayState; onOverlayShown reads back the first four when it is
	 * given a saved state.
	 */
	private static final String STATE_GROUPS = "gruppiNew";
	private static final String STATE_FILTER_FROM  = "filtroFrom";
	private static final String STATE_FILTER_WHERE   = "filtroWhere";
	private static final String STATE_LAST_SOLUTION  = "lastMassiveSolution";
	private static final String STATE_PAGE = "current_page";

	/**
	 * Host passed to showConflicts; canSave is asked by hostCanSave before a characters import may
	 * reach the save header.
	 */
	interface ImportConflictsHost extends Host {
		boolean canSave();
	}

	/**
	 * Maps content-type tags, the same tags setupAutoComplete switches on, to theme attribute ids
	 * of their icons.
	 */
	public static final ContentValues iconByType = new ContentValues();
	static {
		iconByType.put("#source;",       R.attr.mio_attr_drawable_icon_sources);
		iconByType.put("#characters;",        R.attr.mio_attr_drawable_icon_account_circle);
		iconByType.put("#classes;",  R.attr.mio_attr_drawable_icon_classes);
		iconByType.put("#dice;",      R.attr.mio_attr_drawable_icon_dice);
		iconByType.put("#feats;",        R.attr.mio_attr_drawable_icon_feats);
		iconByType.put("#spells;",        R.attr.mio_attr_drawable_icon_spell);
		iconByType.put("#skills;",     R.attr.mio_attr_drawable_icon_skills);
		iconByType.put("#items;",    R.attr.mio_attr_drawable_icon_inventory);
	}

	/**
	 * Solution codes to icon attributes; setImageViewIcon and setFabIcon resolve them with a
	 * fallback to mio_attr_drawable_icon_x, and make the view INVISIBLE for any code not listed.
	 */
	public static final ContentValues iconBySolution  = new ContentValues();
	static {
		iconBySolution.put("1_nuovo",           R.attr.mio_attr_drawable_icon_new);
		iconBySolution.put("2_sovrascrivi",     R.attr.mio_attr_drawable_icon_package_closed);
		iconBySolution.put("3_mantieni",        R.attr.mio_attr_drawable_icon_sd_storage);
		iconBySolution.put("---> CERCA_LOC",  R.attr.mio_attr_drawable_icon_search);
		iconBySolution.put("---> WARNING_1", R.attr.mio_attr_drawable_icon_feedback);
		iconBySolution.put("---> WARNING_2", R.attr.mio_attr_drawable_icon_link_off);
		iconBySolution.put("---> MOVE_HANDBOOK", R.attr.mio_attr_drawable_icon_sources_move);
	}
	/**
	 * The empty key is the fallback for any code not listed, such as the two warnings. Because
	 * ContentValues is backed by a HashMap, a null code also misses and ends up red.
	 */
	public static final ContentValues colorBySolution = new ContentValues();
	static {
		colorBySolution.put("1_nuovo",       R.color.md_green_200);
		colorBySolution.put("2_sovrascrivi",    R.color.md_yellow_400);
		colorBySolution.put("3_mantieni",       R.color.miocol_grigio);
		colorBySolution.put("---> CERCA_LOC",     R.color.miocol_desaturato_blu);
		colorBySolution.put("---> MOVE_HANDBOOK", R.color.miocol_desaturato_blu);
		colorBySolution.put("", R.color.md_red_400);             // fallback: red
	}
	/**
	 * Codes missing here, such as "---> MOVE_HANDBOOK", get empty text from setTextFromSolution.
	 */
	public static final ContentValues titleBySolution       = new ContentValues();
	static {
		titleBySolution.put("1_nuovo",           R.string.import_solution_new_btn);
		titleBySolution.put("2_sovrascrivi",     R.string.import_solution_update_button);
		titleBySolution.put("3_mantieni",        R.string.import_solution_keep_button);
		titleBySolution.put("---> CERCA_LOC",  R.string.import_details_find);
		titleBySolution.put("---> WARNING_1",R.string.import_warning_no_keep);
		titleBySolution.put("---> WARNING_2",R.string.import_warning_no_keep_no_update);
	}
	/**
	 * Only codes listed here get a visible info button in configureChoice; getSolutionDescription
	 * returns null for the rest.
	 */
	public static final ContentValues descriptionBySolution = new ContentValues();
	static {
		descriptionBySolution.put("1_nuovo",       R.string.import_solution_new_description);
		descriptionBySolution.put("2_sovrascrivi",     R.string.import_solution_update_description);
		descriptionBySolution.put("3_mantieni",  R.string.import_solution_keep_description);
		descriptionBySolution.put("---> WARNING_1",
				R.string.import_warning_no_keep_text_classes);
		descriptionBySolution.put("---> WARNING_2",
				R.string.import_warning_no_keep_no_update_text_classes);
	}

	/**
	 * Set by bindConflictsCursor from each delivered cursor and put back to 0 by resetCursorState
	 * before a reload; isLoading drives the spinner and blocks confirmImportClick.
	 */
	private byte cursorState;                    // 0 == loading, 1 == empty, 2 == content

	/**
	 * Bulk solution from the options panel, one of LAST_AUTOMATIC, N_OVERWRITE or N_KEEP; it
	 * preselects a radio button when the panel opens and survives in saved state.
	 */
	private String lastMassiveSolution = LAST_AUTOMATIC;
	/**
	 * Filled by the search card's filterByColumn and blanked in onSearchHidden; buildImportQuery
	 * uses both, and either being non-blank makes hasActiveFilter true.
	 */
	private String filtroFrom; // Per i filtri
	private String filtroWhere;// Per i filtri

	/**
	 * Holds one of the P_ constants. While it is P_BUSY, a Handler runnable posted after the
	 * running animation sets the final page.
	 */
	private int currentPage;

	/**
	 * In browse mode the second pager tab is removed, the FAB opens the source editor instead of
	 * the choices, the options button is hidden and no exit warning is armed.
	 */
	private boolean browseMode;

	private ImportConflictsHost host2;
	/**
	 * Passed unchanged into buildImportQuery; hasCharactersImport looks for "Personaggi" in it.
	 */
	private ArrayList importList;

	/**
	 * Assigned from the loader handed to onResult, so it stays null until the first delivery;
	 * reloadSources, refreshCursorLoader and releaseCursorLoader pass it to SourcesLoader.
	 */
	private SourcesLoader cursorLoader;
	/**
	 * The GestioneImport row of the open record. The getters read its string values, and
	 * fillCurrentRow overwrites the local-side columns after a search pick.
	 */
	private ContentValues currentRow;
	private ImportConflictsAdapter conflictsAdapter;

	private View overlayLayout;
	private View fabContainer;

	private TextView txtTitle;
	private TextView txtSubtitle;
	private TextView txtInfo;

	private ScrollView searchScroll;
	private AutoCompleteTextView searchAutoComplete;
	private SearchCardDataImport searchFragment;

	/**
	 * One set of views per row of choicesContainer, bound in bindViews and picked by index in
	 * configureChoice.
	 */
	private ImageView choiceIcon0;
	private TextView choiceText0;
	private View choiceInfo0;
	private View choiceButton0;
	private ImageView choiceIcon1;
	private TextView choiceText1;
	private View choiceInfo1;
	private View choiceButton1;
	private ImageView choiceIcon2;
	private TextView choiceText2;
	private View choiceInfo2;
	private View choiceButton2;
	private ImageView choiceIcon3;
	private TextView choiceText3;
	private View choiceInfo3;
	private View choiceButton3;

	private View choiceBg0;
	private View choiceBg1;
	private View choiceBg2;
	private View choiceBg3;

	private View waitImage;
	private View backButton;
	private View searchButton;
	private View configButton;

	private View infoContainer;
	private View closeInfoButton;

	private View configScroll;
	private View applyButton;
	private View configLayout1;
	private RadioButton rbAutomaticSolution;
	private TextView configText1;
	private View configLayout2;
	private RadioButton rbKeepSolution;
	private TextView configText2;
	private View configLayout3;
	private RadioButton rbOverwriteSolution;
	private TextView configText3;
	private View bottomBackButton;

	private View detailsBackButton;
	private LinearLayout detailsContainer;
	private ScrollView detailsScroll;
	private TextView detailsText;
	private TextView searchDetailsText;

	private LinearLayout choicesContainer;
	private ViewPager contentPager;
	private TabLayout contentTabs;
	private TabPagerAdapter contentPagerAdapter;

	private FloatingActionButton fabPrimary;
	private FloatingActionButton fabBackground;
	private ImageView zenImage;

	private RecyclerView recyclerConflicts;

	/**
	 * Used only to enable previews on the detail text views in showDetailRecord.
	 */
	private FormatEngine solutionFinder;

	@Override
	public void onDetach() {
		super.onDetach();
		// The null check covers a detach before setupSearch ever ran.
		if (searchFragment != null) searchFragment.attachTo(getChildFragmentManager());
	}

	@Override
	public void onOverlayShown(final BaseDialog2 overlay,
							   Bundle state) {
		// ADJUST_RESIZE makes the window shrink for the keyboard, so the search field on the
		// second page stays reachable.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		final View root = overlay.getView();

		// Views must be bound before listeners, pager and search are set up, and before
		// refreshHeader touches the title and buttons.
		bindViews(root);
		bindClickListeners();
		setupPager();
		setupSearch();
		solutionFinder = new FormatEngine(getAppCompatActivity());
		currentPage = P_INITIAL;
		refreshHeader();

		Bundle groups;
		// A fresh open destroys any loader under I_SOURCES first. A restore instead reads the
		// filter, bulk solution and adapter groups back and unpauses the existing loader.
		if (state == null) {
			loadSources();
			groups = null;
		} else {
			filtroFrom = state.getString(STATE_FILTER_FROM, "");
			filtroWhere = state.getString(STATE_FILTER_WHERE, "");
			lastMassiveSolution = state.getString(STATE_LAST_SOLUTION, LAST_AUTOMATIC);
			groups = state.getBundle(STATE_GROUPS);
			refreshCursorLoader();
		}
		// With a null cursor this marks the list as loading and creates the adapter, or
		// re-attaches the existing one to the recycler.
		bindConflictsCursor(null, false, false, groups);

		if (browseMode) setupBrowseMode();

		// A filter restored from state reopens the search card so the filtered list and its search
		// field agree.
		if (hasActiveFilter()) confirmImport();

		SourcesLoader.initLoader(LoaderManager.getInstance(
				this), getContext().getApplicationContext(),
				I_SOURCES, buildImportQuery(), new SourcesLoader.QueryCallback() {
					@Override
					public Cursor transformCursor(Cursor c, Bundle b) {
						return null;
					}

					@Override
					public void onResult(SourcesLoader cl, Cursor c) {
						// Results that arrive after the dialog is gone or hidden are dropped, so
						// views that no longer show are not touched.
						if (ImportStyles.this.getDialog() == null
								|| ImportStyles.this.getDialog().isShowing() == false) return;

						// A load counts as fresh until the loader has delivered once. filterByColumn
						// clears loadFinished when asked to reload, so that result is treated as
						// fresh.
						final boolean freshLoad = (cl.loadFinished == false);
						cursorLoader = cl;
						// Example: the first delivery has loadFinished false, so freshLoad is
						// true, keepScroll false, and bindConflictsCursor swaps the cursor and
						// calls expandAll. A later delivery while a filter is active keeps the
						// adapter state by passing keepScroll true.
						boolean keepScroll = (hasActiveFilter() && freshLoad == false);
						bindConflictsCursor(c, freshLoad, keepScroll, null);
						// While a record is open, openRecord has set a header with the right icons
						// hidden, and a refresh here would bring them back.
						if (isListPage() == false) refreshHeader();
					}
				}, false, null, new long[]{0, 50, 0});

		// Forwarded only after the local setup, so the host sees a dialog whose views and loader
		// already exist.
		host2.onOverlayShown(overlay, state);
	}

	/**
	 * Relies on the layout: the first child of detailsContainer holds at least four rows, each
	 * with the same ids. findViewById on each row therefore returns that row's own views.
	 */
	private void bindViews(View root) {
		waitImage = root.findViewById(R.id.imgWait);
		backButton = root.findViewById(R.id.imgBack);
		searchButton = root.findViewById(R.id.imgSearch);
		configButton = root.findViewById(R.id.imgConfig);

		txtTitle = root.findViewById(R.id.txtTitle);
		txtSubtitle = root.findViewById(R.id.txtSubtitle);
		recyclerConflicts = root.findViewById(R.id.recycler1);

		infoContainer = root.findViewById(R.id.info_container);
		txtInfo = root.findViewById(R.id.info_text);
		closeInfoButton = root.findViewById(R.id.btn_close_info);

		configScroll = root.findViewById(R.id.scrollConfig);
		applyButton = root.findViewById(R.id.btn_apply);
		bottomBackButton = root.findViewById(R.id.btn_back);
		rbAutomaticSolution = root.findViewById(R.id.rbImportConfig_1);
		rbKeepSolution = root.findViewById(R.id.rbImportConfig_2);
		rbOverwriteSolution = root.findViewById(R.id.rbImportConfig_3);
		configLayout1 = root.findViewById(R.id.layImportConfig_1);
		configLayout2 = root.findViewById(R.id.layImportConfig_2);
		configLayout3 = root.findViewById(R.id.layImportConfig_3);
		configText1 = root.findViewById(R.id.txtImportConfigText1);
		configText2 = root.findViewById(R.id.txtImportConfigText2);
		configText3 = root.findViewById(R.id.txtImportConfigText3);

		fabContainer = root.findViewById(R.id.lay_4);
		overlayLayout = root.findViewById(R.id.lay_3);
		contentPager = root.findViewById(R.id.pager);
		contentTabs = root.findViewById(R.id.tabs);

		detailsBackButton = root.findViewById(R.id.imgImportDetailsBack);

		fabPrimary = fabContainer.findViewById(R.id.fab);
		fabBackground = fabContainer.findViewById(R.id.fabBg);
		zenImage = root.findViewById(R.id.zenImg);

		detailsContainer = fabContainer.findViewById(R.id.lay_1);
		choicesContainer = (LinearLayout) detailsContainer.getChildAt(0);

		choiceButton0 = choicesContainer.getChildAt(0).findViewById(R.id.btImportChoice);
		choiceBg0 = choicesContainer.getChildAt(0).findViewById(R.id.bgImportChoice);
		choiceIcon0 = choicesContainer.getChildAt(0).findViewById(R.id.imgImportChoice);
		choiceInfo0 = choicesContainer.getChildAt(0).findViewById(R.id.btImportChoiceInfo);
		choiceText0 = choicesContainer.getChildAt(0).findViewById(R.id.txtImportChoice);

		choiceButton1 = choicesContainer.getChildAt(1).findViewById(R.id.btImportChoice);
		choiceBg1 = choicesContainer.getChildAt(1).findViewById(R.id.bgImportChoice);
		choiceIcon1 = choicesContainer.getChildAt(1).findViewById(R.id.imgImportChoice);
		choiceInfo1 = choicesContainer.getChildAt(1).findViewById(R.id.btImportChoiceInfo);
		choiceText1 = choicesContainer.getChildAt(1).findViewById(R.id.txtImportChoice);

		choiceButton2 = choicesContainer.getChildAt(2).findViewById(R.id.btImportChoice);
		choiceBg2 = choicesContainer.getChildAt(2).findViewById(R.id.bgImportChoice);
		choiceIcon2 = choicesContainer.getChildAt(2).findViewById(R.id.imgImportChoice);
		choiceInfo2 = choicesContainer.getChildAt(2).findViewById(R.id.btImportChoiceInfo);
		choiceText2 = choicesContainer.getChildAt(2).findViewById(R.id.txtImportChoice);

		choiceButton3 = choicesContainer.getChildAt(3).findViewById(R.id.btImportChoice);
		choiceBg3 = choicesContainer.getChildAt(3).findViewById(R.id.bgImportChoice);
		choiceIcon3 = choicesContainer.getChildAt(3).findViewById(R.id.imgImportChoice);
		choiceInfo3 = choicesContainer.getChildAt(3).findViewById(R.id.btImportChoiceInfo);
		choiceText3 = choicesContainer.getChildAt(3).findViewById(R.id.txtImportChoice);
	}

	/**
	 * The three radio buttons are not in a RadioGroup, so each listener unchecks the other two to
	 * keep one checked. rbAutomaticSolution is disabled whenever it is unchecked, and
	 * configLayout1 has no click listener, so only setSolutionPanelVisible checks it again from
	 * code.
	 */
	private void bindClickListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		detailsBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		detailsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDetailsContainer(false);
			}
		});
		fabPrimary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDetailsView();
			}
		});
		bottomBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		closeInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		infoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmImport();
			}
		});
		configButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing hide false toggles the panel: it opens it or, when the options page is
				// already showing, closes it.
				setSolutionPanelVisible(false, true);
			}
		});
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyImportSolution();
			}
		});
		configLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbKeepSolution.setChecked(true);
			}
		});
		configLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbOverwriteSolution.setChecked(true);
			}
		});
		rbOverwriteSolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					rbAutomaticSolution.setChecked(false);
					rbKeepSolution.setChecked(false);
					configText3.setVisibility(View.VISIBLE);
				} else {
					configText3.setVisibility(View.GONE);
				}
			}
		});
		rbKeepSolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					rbAutomaticSolution.setChecked(false);
					rbOverwriteSolution.setChecked(false);
					configText2.setVisibility(View.VISIBLE);
				} else {
					configText2.setVisibility(View.GONE);
				}
			}
		});
		rbAutomaticSolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					rbKeepSolution.setChecked(false);
					rbOverwriteSolution.setChecked(false);
					configText1.setVisibility(View.VISIBLE);
					rbAutomaticSolution.setEnabled(true);
				} else {
					rbAutomaticSolution.setEnabled(false);
					configText1.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Page 0 shows the imported record in detailsText. Page 1 shows the search field and the
	 * chosen local record in searchDetailsText. The pager and the tabs are kept in step through
	 * the listeners below.
	 */
	private void setupPager() {
		contentPagerAdapter = new TabPagerAdapter(
				getContext(), contentPager);
		contentPager.setAdapter(contentPagerAdapter);

		View detailsPage = getLayoutInflater().inflate(R.layout.popup_import_conflitti_details_page,
				contentPager, false);
		View searchPage = getLayoutInflater().inflate(R.layout.popup_import_conflitti_details_page_search,
				contentPager, false);
		contentPagerAdapter.addView(detailsPage);
		contentPagerAdapter.addView(searchPage);
		contentPagerAdapter.notifyDataSetChanged();

		detailsText = detailsPage.findViewById(R.id.txtImportDetailsText);
		searchDetailsText = searchPage.findViewById(R.id.txtImportDetailsText);
		detailsScroll = detailsPage.findViewById(R.id.scrollView);
		searchScroll = searchPage.findViewById(R.id.scrollView);
		searchAutoComplete = searchPage.findViewById(R.id.search_autocompl_1);

		// Clearing first leaves one listener on the pager and on the tabs even if this setup runs
		// again on the same views.
		contentPager.clearOnPageChangeListeners();
		contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int i, float v, int i2) {}
			public void onPageScrollStateChanged(int i) {}
			// Selecting a tab moves the pager here, which selects the same tab again; both paths
			// also fold the details container away.
			public void onPageSelected(int i) {
				contentTabs.selectTab(contentTabs.getTabAt(i));
				hideDetailsContainer(false);
			}
		});
		contentTabs.clearOnTabSelectedListeners();
		contentTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			public void onTabSelected(TabLayout.Tab tab) {
				int position = contentTabs.getSelectedTabPosition();
				goToPage(position, true, false, true);
				RolePlayerActivity.refreshTabAlpha(contentTabs);
			}
			public void onTabUnselected(TabLayout.Tab tab) {
				RolePlayerActivity.refreshTabAlpha(contentTabs);
			}
			public void onTabReselected(TabLayout.Tab tab) {}
		});

	}

	/**
	 * Drops the search page at index 1 from both adapter and tabs and gives the FAB the
	 * MOVE_HANDBOOK look, so a FAB tap reads as moving the record to another source.
	 */
	private void setupBrowseMode() {
		updateSolutionFabs("---> MOVE_HANDBOOK");
		contentPagerAdapter.removeTab(contentPager, 1);
		contentTabs.removeTabAt(1);
		contentTabs.getTabAt(0).setText(getString(R.string.menu_details));
		contentTabs.getTabAt(0).setIcon(ContextCompat.getDrawable(getContext(),
				Utils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_sources, R.drawable.ic_cancel_outline_black_48))
		);
		zenImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
				Utils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_sources, R.drawable.ic_cancel_outline_black_48))
		);
	}

	/**
	 * Chooses the display column and query for the autocomplete from the content type. A type not
	 * listed leaves searchFrom as {null} and both converter and provider null. The dice table is
	 * queried without an edition condition.
	 */
	private void setupAutoComplete(String type, final String externalId) {
		FilterQueryProvider filterQueryProvider = null;
		SimpleCursorAdapter.CursorToStringConverter  viewBinder = null;
		String[] searchFrom = new String[]{null};
		switch(type) {
			case "#characters;":
				searchFrom = new String[]{"nome"};
				viewBinder = createColumnLookup("nome");
				filterQueryProvider = createCharacterFilter(externalId);
				break;

			case "#classes;":
				searchFrom = new String[]{"Nome"};
				viewBinder = createColumnLookup("Nome");
				filterQueryProvider = createFilterQuery("TipiPg", "_id", "Nome", true, externalId);
				break;

			case "#spells;":
				searchFrom = new String[]{"nome"};
				viewBinder = createColumnLookup("nome");
				filterQueryProvider = createFilterQuery("Magie", "_id", "nome", true, externalId);
				break;

			case "#items;":
				searchFrom = new String[]{"nome"};
				viewBinder = createColumnLookup("nome");
				filterQueryProvider = createFilterQuery("Oggetti", "_id", "nome", true, externalId);
				break;

			case "#skills;":
				searchFrom = new String[]{"nome"};
				viewBinder = createColumnLookup("nome");
				filterQueryProvider = createFilterQuery("Abilita", "_id", "nome", true, externalId);
				break;

			case "#source;":
				searchFrom = new String[]{"nome"};
				viewBinder = createColumnLookup("nome");
				filterQueryProvider = createFilterQuery("Sources", "_id", "nome", true, externalId);
				break;

			case "#feats;":
				searchFrom = new String[]{"nome"};
				viewBinder = createColumnLookup("nome");
				filterQueryProvider = createFilterQuery("Talenti", "_id", "nome", true, externalId);
				break;

			case "#dice;":
				searchFrom = new String[]{"Nome"};
				viewBinder = createColumnLookup("Nome");
				filterQueryProvider = createFilterQuery("Dadi", "_id", "Nome", false, externalId);
				break;
		}

		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getContext(),
				R.layout.spinner_item_singleline_light,
				null, searchFrom, new int[]{ R.id.text1 }, 0);

		searchAutoComplete.setAdapter(cursorAdapter);
		// Filtering starts only once two characters are typed.
		searchAutoComplete.setThreshold(2);
		cursorAdapter.setCursorToStringConverter(viewBinder);
		cursorAdapter.setFilterQueryProvider(filterQueryProvider);
		final String typeLocal = type;
		searchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The text shown on the picked row is read back from R.id.text1 and stays null if
				// that view is missing.
				String termIntestazioneFiltro = null;
				try {
					TextView textDaFiltrare = view.findViewById(R.id.text1);
					termIntestazioneFiltro = textDaFiltrare.getText().toString();
				} catch (Exception ignored) {}
				// externalId is parsed with -1 as the fallback, and selectSearchResult returns at
				// once on -1.
				selectSearchResult(typeLocal, Utils.parseIntOr(-1, externalId), id, termIntestazioneFiltro);
			}
		});
	}

	/**
	 * Wires the search card to the loader. A filter stores its table and clause, reloads the list
	 * with the rebuilt query and notifies the host with code 9. Hiding the search blanks the
	 * filter and notifies with code 8, and does not reload here.
	 */
	private void setupSearch() {
		searchFragment = (SearchCardDataImport) getChildFragmentManager().findFragmentById(R.id.search_fragment);

		SearchCardBase.SearchListener host = new SearchCardBase.SearchListener() {
			@Override
			public void filterByColumn(String tableName, String query, int position, boolean reload) {
				filtroFrom = tableName;
				filtroWhere = query;
				// Clearing loadFinished makes onResult treat the result as a fresh load.
				if (reload) cursorLoader.loadFinished = false;
				reloadSources(true);
				notifyHost(9, null);
			}

            @Override
            public void onSearchShown(int position) {
	            // While the options panel is open, opening the search closes the panel and returns
	            // instead of notifying the host.
	            if (isOptionsPage()) {setSolutionPanelVisible(true, true); return;}
	            notifyHost(7, null);
            }

            @Override
            public void onSearchHidden(int position) {
	            filtroFrom = "";
	            filtroWhere = "";
	            notifyHost(8, null);
            }
        };
		searchFragment.showSearch(I_IMPORT_SEARCH, host, searchFragment, searchFragment.getView(), false);
	}

	/**
	 * Each back press closes the topmost open element, in this order: info text, open record,
	 * options panel, search card, adapter warning. It returns false only when none of them was
	 * open, and while busy it returns true and does nothing.
	 */
	@Override
	public boolean onBackPressed() {
		if (isBusy()) return true;
		if (hideInfoIfShown()) return true;
		if (isListPage()) {closeImportView(); return true;}
		if (isOptionsPage()) {setSolutionPanelVisible(true, true); return true;}
		if (searchFragment != null && searchFragment.tryCloseSearch(true)) return true;
		if (dismissWarning()) return true;
		return false;
	}

	@Override
	public void onOverlayDismissed() {
		// The loader's observers are released before the host is told, so no result reaches a
		// dismissed dialog.
		releaseCursorLoader();
		host2.onOverlayDismissed();
	}

	@Override
	public void onOverlayAttached(Activity activity, BaseDialog2 overlay) {
		if (host2 != null) host2.onOverlayAttached(activity, overlay);
	}

	@Override
	public void onResult(int what,
						 Bundle result,
						 BaseDialog2 overlay,
						 Activity activity) {
		host2.onResult(what, result, overlay, activity);
	}

	@Override
	public Bundle getOverlayState() {
		// The host's state and this dialog's keys share one Bundle, so the host must not use the
		// same keys. conflictsAdapter exists once onOverlayShown has run.
		Bundle state = (host2!=null)? host2.getOverlayState() : null;
		if (state == null) state = new Bundle();

		state.putBundle(STATE_GROUPS, conflictsAdapter.saveState());
		state.putString(STATE_FILTER_FROM, filtroFrom);
		state.putString(STATE_FILTER_WHERE,  filtroWhere);
		state.putString(STATE_LAST_SOLUTION, lastMassiveSolution);
		state.putInt(STATE_PAGE, currentPage);

		return state;
	}

	@Override
	public void onOverlayRestored(BaseDialog2 overlay, Bundle state) {
		host2.onOverlayRestored(overlay, state);
	}

	@Override
	public BaseDialog2 getOverlay() {
		return (host2!=null)? host2.getOverlay() : null;
	}

	public ImportStyles showConflicts(ImportConflictsHost activity,
                                  FragmentManager fm, ArrayList importList, boolean browseMode) {
		// Host, list and mode are stored before showDialog because onOverlayShown reads them when
		// the overlay appears.
		setRetainOnRestore(true);
		setRetainState(browseMode);

		this.host2 = activity;
		this.importList = importList;
		this.browseMode = browseMode;

		super.showDialog(this, R.style.MioDialog, R.layout.popup_import_conflitti, fm, "conflitti", false);

		// Only the resolving mode arms the exit-without-saving warning and marks the dialog dirty;
		// resetConflicts clears that overlay before dismissing.
		if (browseMode == false) {
			createOverlayFull(
					getString(R.string.import_warning_exit_without_saving_title),
					getString(R.string.import_warning_exit_without_saving_text),
					R.anim.enter_appear_from_bottom_half,
					R.anim.exit_disappear_to_bottom_half,
					null);
			setDirty(true);
		}

		return this;
	}

	/**
	 * Called by the host once the import is confirmed: drops the exit-without-saving warning, so
	 * the dialog closes without asking, and closes it.
	 */
	public void resetConflicts() {
		clearOverlay();
		dismiss();
	}

	/**
	 * cursorState becomes 0 for a null cursor, 1 for an empty one and 2 when moveToFirst finds a
	 * row. The grid has 3 columns on tablets and 2 elsewhere. Without an adapter one is created
	 * from the cursor. A new cursor then takes one of three paths: expandAll, restoring adapter
	 * state, or swapping with the reset flag and restoring saved groups. A null cursor only
	 * re-attaches a fresh layout manager and the adapter.
	 */
	private void bindConflictsCursor(Cursor c, boolean collapseAll, boolean keepScroll, Bundle nuoviGruppi) {
		cursorState = (c == null)? 0 : (c.moveToFirst())? (byte) 2 : 1;
		int spanCount = (Utils.isTablet(getContext()))? 3 : 2;
		if (conflictsAdapter == null)
		{
			setupConflictsAdapter(c);
			recyclerConflicts.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
			recyclerConflicts.setAdapter(conflictsAdapter);
		}
		else if (c != null)
		{
			configureAdapterMode();

			if (collapseAll)
			{
				// This path returns before notifyDataSetChanged, so the expandAll call is the only
				// refresh it triggers.
				conflictsAdapter.swapCursor(c, false, false, false);
				conflictsAdapter.expandAll(true);
				return;
			}
			else if (keepScroll)
			{
				conflictsAdapter.swapCursor(c, false, false, false);
				conflictsAdapter.restoreState(null);
			}
			else
			{
				conflictsAdapter.swapCursor(c, true, false, false);
				if (nuoviGruppi != null) conflictsAdapter.restoreState(nuoviGruppi);
			}

			conflictsAdapter.notifyDataSetChanged();
		}
		else
		{
			recyclerConflicts.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
			recyclerConflicts.setAdapter(conflictsAdapter);
		}
	}

	private void handleDetailsToggle() {
		if (detailsContainer.getVisibility() != View.VISIBLE) {
			showDetailsContainer();
		} else {
			hideDetailsContainer(false);
		}
	}

	/**
	 * Automatic writes nothing and leaves lastMassiveSolution as it was; it only shows a notice
	 * and closes the panel. Otherwise the chosen code is stored, handed to
	 * CharacterDatabase.setImportSolution, and the list is reloaded through finishImport.
	 */
	private void applyImportSolution() {
		if (rbAutomaticSolution.isChecked()) {
			showSnackbar(getString(R.string.import_solution_auto_notif));
			setSolutionPanelVisible(true, true);
		} else {
			if (rbOverwriteSolution.isChecked()) lastMassiveSolution = N_OVERWRITE;
			else if (rbKeepSolution.isChecked()) lastMassiveSolution = N_KEEP;

			getCharacterDb().setImportSolution(lastMassiveSolution);

			// resetScroll is false here, so the panel skips its header update; finishImport resets
			// cursorState and refreshes the header into its loading form.
			setSolutionPanelVisible(true, false);
			finishImport();
		}
	}

	/**
	 * currentPage stays P_BUSY until the FAB slide-out has finished, which blocks a new record
	 * from opening over the closing one. The header returns to the list form at once.
	 */
	private void closeImportView() {
		currentPage = P_BUSY;

		final int displayDurationA = Utils.animateView(getContext(), overlayLayout,
				R.anim.exit_alpha);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				overlayLayout.setVisibility(View.GONE);
			}
		}, displayDurationA);

		final int displayDurationB = Utils.animateView(getContext(), fabContainer,
				R.anim.exit_slide_to_right_simple);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				fabContainer.setVisibility(View.GONE);
				currentPage = P_INITIAL;
			}
		}, displayDurationB);

		updateHeader(true, false, false, null);
	}

	private void configureAdapterMode() {
		// The adapter header appears only for an unfiltered list in resolving mode.
		if (!browseMode && !hasActiveFilter()) {
			conflictsAdapter.enableHeader(true);
		} else {
			conflictsAdapter.disableHeader();
		}
	}

	private String getContentType() {
		return currentRow.getAsString("tipo_contenuto");
	}

	private String getExternalId() {
		return currentRow.getAsString("id_esterno");
	}

	private String getSolution() {
		String output = currentRow.getAsString("soluzione");
		// A blank value and the literal text "null" both count as no solution, and
		// updateSolutionFabs then shows the red fallback with the icon hidden.
		return (Utils.hasNonBlankText(output)==false || output.equalsIgnoreCase("null"))? null : output;
	}

	private boolean isIncompatible() {
		// The comparison ignores case, so the "true" and "false" strings written by fillCurrentRow
		// match as well.
		return currentRow.getAsString("incompatibili").equalsIgnoreCase("TRUE");
	}

	private boolean isExternalUsed() {
		return currentRow.getAsString("utilizzato_est").equalsIgnoreCase("TRUE");
	}

	private String getExternalText1() {
		return currentRow.getAsString("testo_est_1");
	}

	private CharacterDatabase getCharacterDb() {
		return CharacterDatabase.getInstance(getContext());
	}

	private void handleBack() {
		onBackPressed();
	}

	/**
	 * Skips while the container is already animating, unless the caller asks to ignore that. The
	 * pager gets full opacity back at once, and the view goes GONE only after the exit animation,
	 * tagged "anim" until then.
	 */
	private void hideDetailsContainer(boolean ignoreBusy) {
		if (ignoreBusy == false && isDetailsAnimating()) return;
		if (detailsContainer.getVisibility() != View.VISIBLE) return;

		final int displayDuration = Utils.animateView(getContext(), detailsContainer,
				R.anim.exit_disappear_to_top_half);
		contentPager.setAlpha(1.0f);
		setDetailsAnimTag(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				detailsContainer.setVisibility(View.GONE);
				setDetailsAnimTag(false);
			}
		}, displayDuration);
	}

	private void resetCursorState() {
		cursorState = 0;
		refreshHeader();
	}

	private boolean hostCanSave() {
		return host2 != null && host2.canSave();
	}

	private void finishImport() {
		setDirty(true);
		reloadSources(false);
	}

	/**
	 * Marks the list as loading, then either asks the loaders registered under I_SOURCES to
	 * reload, or gives the current loader the query rebuilt from the filter.
	 */
	private void reloadSources(boolean withFilter) {
		resetCursorState();
		if (!withFilter) {
			SourcesLoader.notifySlots(getContext().getApplicationContext(), I_SOURCES);
		} else {
			SourcesLoader.updateQuery(buildImportQuery(), cursorLoader);
		}
	}

	private void notifyHostAction1() {
		// Code 1 goes to the host only while pending imports exist.
		if (hasPendingImports()) notifyHost(1, null);
	}

	private void notifyHostAction2() {
		notifyHost(2, null);
	}

	private void notifyHostAction3() {
		notifyHost(3, null);
	}

	private boolean dismissWarning() {
		// Returns whether a warning was hidden, so onBackPressed can treat that as one back step.
		if (conflictsAdapter.isWarningShown()) {
			conflictsAdapter.hideWarning(true);
			return true;
		}
		return false;
	}

	/**
	 * The title and subtitle are overridden in order: the defaults, then options mode, then browse
	 * mode, then loading, which replaces only the subtitle. Example: in browse mode, not loading,
	 * the title is menu_browse and the blank subtitle is hidden. The config button is hidden, and
	 * search stays visible unless hideRightIcons is set.
	 */
	private void updateHeader(boolean showRoot, boolean hideRightIcons, boolean configVisible, String infoDetails) {
		String title    = getString(R.string.import_title);
		String subtitle = getString(R.string.import_subtitle);

		boolean configButtonVisible = !hideRightIcons;
		boolean searchButtonVisible = !hideRightIcons;

		if (configVisible) {
			title    = getString(R.string.import_options_title);
			subtitle = getString(R.string.import_options_subtitle);
			searchButtonVisible   = false;
			configButtonVisible = false;
		}

		// Modalità browse
		if (browseMode) {
			title    =  getString(R.string.menu_browse);
			subtitle = "";
			configButtonVisible = false;
		}

		if (isLoading()) {
			subtitle = getString(R.string.import_loading);
		}

		txtTitle.setText(title);
		if (Utils.hasNonBlankText(subtitle)) {
			txtSubtitle.setVisibility(View.VISIBLE);
			txtSubtitle.setText(subtitle);
		} else {
			txtSubtitle.setVisibility(View.GONE);
		}

		if (isLoading()) {
			// The spinner starts only when it is not yet visible, so repeated refreshes while
			// loading neither restart its rotation nor touch the buttons again.
			if (waitImage.getVisibility() != View.VISIBLE) {
				Utils.animateView(getContext(), waitImage, R.anim.rotation_infinite);
				waitImage.setVisibility(View.VISIBLE);
				configButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
			}
			return;
		}

		waitImage.clearAnimation();
		waitImage.setVisibility(View.GONE);

		if (searchButtonVisible) {searchButton.setVisibility(View.VISIBLE);}
		else {searchButton.setVisibility(View.GONE);}

		if (configButtonVisible) {configButton.setVisibility(View.VISIBLE);}
		else {configButton.setVisibility(View.GONE);}

		// The back button is hidden on every path that is not loading.
		backButton.setVisibility(View.GONE);
	}

	private void refreshCursorLoader() {
		SourcesLoader.setPaused(false, cursorLoader);
	}

	/**
	 * Tapping the dimmed overlay behind an open record closes it, unless an animation is still
	 * running.
	 */
	private void setupOverlayClick() {
		overlayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusy()) return;
				closeImportView();
			}
		});
	}

	private void setDetailsAnimTag(boolean state) {
		detailsContainer.setTag((state)? "anim" : "");
	}

	/**
	 * Wired to the keep choice. The record view closes, and 300 ms later the current row goes to
	 * the host under CACHE_VALUES with code 4, then the list reloads. Options 5 (overwrite) and 6
	 * (new) below follow the same steps with their own codes.
	 */
	private View.OnClickListener createOption4Listener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusy()) return;
				closeImportView();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();

						bundle.putParcelable(CACHE_VALUES, currentRow);

						host2.onResult(4, bundle, self(), getActivity());
						finishImport();
					}
				}, 300);
			}
		};
	}

	private View.OnClickListener createOption5Listener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusy()) return;
				closeImportView();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();

						bundle.putParcelable(CACHE_VALUES, currentRow);

						host2.onResult(5, bundle, self(), getActivity());
						finishImport();
					}
				}, 300);
			}
		};
	}

	private View.OnClickListener createOption6Listener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusy()) return;
				closeImportView();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();

						bundle.putParcelable(CACHE_VALUES, currentRow);

						host2.onResult(6, bundle, self(), getActivity());
						finishImport();
					}
				}, 300);
			}
		};
	}

	private View.OnClickListener createSearchListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to the search page. If the search panel is already showing, it is slid
				// away and its text cleared, so the user starts a new search. The keyboard opens
				// after 500 ms in both cases.
				goToPage(1, true, false, true);

				boolean isSearchVisible = (isSearchHidden() == false);
				if (isSearchVisible) hideSearchPanel(true);

				// Visualizza la tastiera
				int delay = (isSearchVisible)? 500 : 500;
				Utils.showKeyboardDelayed(getContext(), searchAutoComplete, delay);
			}
		};
	}

	private void resetSearch() {
	}

	/**
	 * changeTab rebuilds the choice rows from currentRow, so currentRow must be loaded before that
	 * flag is passed.
	 */
	private void goToPage(int id, boolean changePage, boolean changeTab, boolean setContent) {
		contentPager.setCurrentItem(id, changePage);
		if (changeTab) configureSolutionRows();
		if (setContent) hideDetailsContainer(false);
	}

	private boolean isListPage() {return currentPage == P_LIST;}

	private boolean isOptionsPage() {return currentPage == P_OPTIONS;}

	private boolean isSearchHidden() {
		return (searchScroll.getVisibility() != View.VISIBLE);
	}

	private boolean isBusy() {
		return currentPage == P_BUSY;
	}

	private boolean isInitialPage() {return currentPage == P_INITIAL;}

	private boolean isDetailsAnimating() {
		// A tag that was never set makes the cast or equals fail, which counts as not animating.
		try
		{
			String tag = (String) detailsContainer.getTag();
			return tag.equals("anim");
		}
		catch (Exception ignored) {return false;}
	}

	private boolean isLoading() {
		return cursorState == 0;
	}

	private boolean hasPendingImports() {
		return getCharacterDb().hasPendingImports(true);
	}

	private boolean hasUnresolvedImports() {
		return getCharacterDb().hasUnresolvedImports();
	}

	private boolean hasCharactersImport() {
		return importList != null && importList.contains("Personaggi");
	}

	private boolean hasActiveFilter() {
		return Utils.hasNonBlankText(filtroFrom) || Utils.hasNonBlankText(filtroWhere);
	}

	private void loadSources() {
		// Removing the loader under I_SOURCES means the initLoader call in onOverlayShown cannot
		// reconnect to a previous one.
		SourcesLoader.destroyLoader(LoaderManager.getInstance(this), I_SOURCES);
	}

	private void showInfoText(String text) {
		// The container is made visible before the animation starts. While busy the text appears
		// without animation.
		infoContainer.setVisibility(View.VISIBLE);
		txtInfo.setText(text);
		if (isBusy()) return;
		Utils.animateView(getContext(), infoContainer,
				R.anim.enter_appear_from_bottom_half);
	}

	private void showTermsText() {
		showInfoText(getString(R.string.terms_condition_ugc_text));
	}

	private boolean hideInfoIfShown() {
		// Returns true only when it started hiding the info; the GONE step runs after the exit
		// animation and ignores failures from views that no longer exist.
		if (infoContainer.getVisibility() == View.GONE) return false;
		if (isBusy()) return false;

		final int delay = Utils.animateView(getContext(), infoContainer,
				R.anim.exit_disappear_to_bottom_half);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					infoContainer.setVisibility(View.GONE);
				} catch (Exception ignored) {
				}
			}
		}, delay);
		return true;
	}

	/**
	 * The text is cleared even when a busy check stops the animated hide. With animate false the
	 * busy check is skipped. openRecord relies on this, because it calls this method while
	 * currentPage is P_BUSY, which then becomes P_LIST at once.
	 */
	private int hideSearchPanel(boolean animate) {
		searchAutoComplete.setText("");
		resetSearch();
		if (animate && isBusy()) return 0;

		currentPage = P_BUSY;
		int delay = 0;
		if (animate) {
			delay = Utils.animateView(getContext(), searchScroll, R.anim.exit_slide_to_bottom_simple);
		} else {
			searchScroll.setVisibility(View.GONE);
		}
		if (delay > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					searchScroll.setVisibility(View.GONE);
					currentPage = P_LIST;
				}
			}, delay);
		} else {
			currentPage = P_LIST;
		}
		return delay;
	}

	/**
	 * Mirrors hideSearchPanel: the panel becomes visible before its enter animation, and
	 * currentPage turns P_LIST once that animation's delay has passed.
	 */
	private int showSearchPanel(boolean animate) {
		if (animate && isBusy()) return 0;

		currentPage = P_BUSY;
		searchScroll.setVisibility(View.VISIBLE);
		int delay = 0;
		if (animate) delay = Utils.animateView(getContext(), searchScroll,
				R.anim.enter_slide_from_bottom_simple);
		if (delay > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					currentPage = P_LIST;
				}
			}, delay);
		} else {
			currentPage = P_LIST;
		}
		return delay;
	}

	/**
	 * hide true only closes the panel; hide false toggles it. Closing fades out and sets P_INITIAL
	 * afterwards. Opening fades in, selects the radio button for lastMassiveSolution and sets
	 * P_OPTIONS afterwards. resetScroll decides whether the header is switched.
	 */
	private void setSolutionPanelVisible(boolean hide, boolean resetScroll) {
		if (isBusy()) return;
		if (hide && isOptionsPage() == false) return;

		dismissWarning();

		final boolean V = isOptionsPage();
		// P_BUSY stops a second tap from starting the opposite animation before this one ends.
		currentPage = P_BUSY;

		if (V) {
			final int delay = Utils.animateView(getContext(), configScroll,
					R.anim.exit_disappear_to_top_half);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					currentPage = P_INITIAL;
					configScroll.setVisibility(View.GONE);
				}
			}, delay);

			if (resetScroll) updateHeader(true, false, false, null);
		} else {
			final int delay = Utils.animateView(getContext(), configScroll,
					R.anim.enter_appear_from_top_half);
			configScroll.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					currentPage = P_OPTIONS;
				}
			}, delay);

			switch (lastMassiveSolution) {
				case LAST_AUTOMATIC:  rbAutomaticSolution.setChecked(true); break;
				case N_OVERWRITE: rbOverwriteSolution.setChecked(true); break;
				case N_KEEP:        rbKeepSolution.setChecked(true); break;
			}

			if (resetScroll) updateHeader(false, false, true, null);
		}
	}

	private void updateSolutionFabs(String solution) {
		// Imposta il colore di sfondo dell'icona sul FAB
		setFabBackgroundTint(getContext(), solution, fabPrimary);
		setFabIcon(getContext(), solution, fabPrimary);
		setFabIcon(getContext(), solution, fabBackground);
	}

	/**
	 * The returned text is what the autocomplete field shows after a pick; a cursor without that
	 * column throws.
	 */
	private SimpleCursorAdapter.CursorToStringConverter createColumnLookup(final String columnName) {
		return new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
			}
		};
	}

	/**
	 * The level value is looked up once from externalId when the provider is built; every query
	 * reuses it.
	 */
	private FilterQueryProvider createCharacterFilter(String externalId) {
		final int levelNo = getCharacterDb().getEdizioneByLivello(true,
				Utils.parseIntOr(-1, externalId));

		return new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String filter = null;
				if (Utils.hasText(constraint)) {
					// queryLevels quotes the filter itself
					String rawFilter = constraint.toString();
					filter = rawFilter;
				}

				return getCharacterDb().getLevelRows(levelNo, true, filter,
						null, false, null);
			}
		};
	}

	/**
	 * The edition of the imported record is read once, at build time, and becomes a fixed
	 * condition on the edition column. Typed text T, once the two Utils helpers have processed it,
	 * becomes name_ascii LIKE '%T%', and both parts are joined with joinAnd.
	 */
	private FilterQueryProvider createFilterQuery(final String dbName, final String primaryColumn,
												  final String columnName,
												  final boolean useTrueBooleanFormat,
												  String externalId) {
		final String condizionePreliminare;

		if (useTrueBooleanFormat) {
			final String EDITION = CharacterDatabase.getEditionColumn(dbName);
			int edizione = getCharacterDb().queryIntValue(
					true, dbName, EDITION, primaryColumn, externalId);
			condizionePreliminare = EDITION + " = " + edizione;
		} else {
			condizionePreliminare = "";
		}

		return new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String where = null;

				if (Utils.hasText(constraint)) {
					String rawString = Utils.removeAccentsOrEmpty(constraint);
					rawString = Utils.escapeSqlOrEmpty(rawString);

					final String COL_RAW = "name_ascii";
					String conPos = COL_RAW + " LIKE '%" + rawString + "%'";
					where = Utils.joinAnd(where, conPos);
				}
				if (useTrueBooleanFormat) {where = Utils.joinAnd(where, condizionePreliminare);}

				SQLiteDatabase db = getCharacterDb().getReadableDb();
				// primaryColumn is "_id" in every call here, and SimpleCursorAdapter needs an _id
				// column in its cursor.
				String[] columns = { primaryColumn, columnName, "name_ascii" };
				String orderBy = "name_ascii";
				return db.query(dbName, columns, where,
						null, null, null, orderBy);
			}
		};
	}

	/**
	 * Only classes work out internal use and incompatibility; other types store false for both.
	 * The pick is written into currentRow, the local record is shown on page 1, and goToPage
	 * rebuilds the choice rows. Now that id_locale is set, they offer keep or overwrite unless a
	 * class warning applies.
	 */
	private void selectSearchResult(String tipoC, int edizione, long idSelezionato,
									final String testo1) {
		if (edizione == -1) return;

		boolean usatoInterno = false;
		boolean incompatibile = false;
		switch(tipoC) {
			case "#classes;":
				usatoInterno = getCharacterDb().hasCharacterRows((int) idSelezionato);
				incompatibile = (! getCharacterDb().isTypeUnchanged(edizione, (int) idSelezionato));
				break;
		}

		fillCurrentRow(idSelezionato, testo1, null, usatoInterno, incompatibile);

		KeyboardLayoutListener.hideKeyboard(getContext(), searchAutoComplete);

		showSearchPanel(true);
		showDetailRecord(true, tipoC, idSelezionato, false, false);

		goToPage(1, false, true, true);
	}

	private void showDetailRecord(boolean goUp, String tipoC, Long id, boolean addPrefix, boolean disabledView) {
		// addPrefix picks the page-0 view for the imported record; otherwise the page-1 view shows
		// the local record. goUp false scrolls both pages to the top.
		TextView view = (addPrefix)? detailsText : searchDetailsText;
		if (goUp == false) {
			searchScroll.scrollTo(0, 0);
			detailsScroll.scrollTo(0, 0);
		}

		String nomeDB = "";
		// A failed label lookup is reported with code 24 and leaves an empty table name for
		// getRecordName.
		try {
			nomeDB = (String) ShareExporter.selectionLabels.get(tipoC);
		} catch (Exception e) {Utils.reportBug(getContext(), 24, e.getMessage());}
		String DISPLAY = nomeDB;

		final String testo = CharacterDatabase.getRecordName(getContext(), DISPLAY, id, disabledView, true);
		view.setText(testo);
		solutionFinder.enablePreview(view);
	}

	private void pulseSubtitle() {
		Utils.animateView(getContext(), txtSubtitle, R.anim.pulse_up);
	}

	private void toggleDetailsView() {
		if (browseMode) openSourceEditor();
		else handleDetailsToggle();
	}

	// Moves the current record to another source; on success drops the import entry
	private void openSourceEditor() {
		final String contentType = getContentType();
		String tableName = (String) ShareExporter.selectionLabels.get(contentType);
		String editionColumn = CharacterDatabase.getEditionColumn(tableName);
		// parseInt throws on a non-numeric external id.
		final int externalId = Integer.parseInt(getExternalId());
		int edizione = getCharacterDb().queryIntValue(false, tableName, editionColumn, "_id", "" + externalId);
		final int currentSource = getCharacterDb().getRecordSourceId(tableName, externalId);
		ArrayList ids = new ArrayList<>(1);
		ids.add(Integer.valueOf(externalId));
		SourceEditorDialog.create(tableName, edizione, ids, null, this, new SelectionListener() {
			@Override
			public void onItemSelected(int sourceId, String sourceName) {
				// Picking the record's current source aborts with a notice; any other source
				// removes the import entry and reloads the list.
				if (sourceId != currentSource) {
					getCharacterDb().deleteImportEntry(contentType, externalId);
					SourcesLoader.notifySlots(getContext().getApplicationContext(), 22);
					closeImportView();
					finishImport();
				} else {
					showSnackbar(getString(R.string.error_operation_aborted));
				}
			}
		});
	}

	private void refreshHeader() {
		updateHeader(isInitialPage(), isListPage(), isOptionsPage(), null);
	}

	private void showDetailsContainer() {
		// The pager is dimmed to 0.1 alpha while the choices sit on top of it; the "anim" tag
		// blocks another toggle until the enter animation ends.
		if (isDetailsAnimating()) return;

		if (detailsContainer.getVisibility() == View.VISIBLE) return;

		detailsContainer.setVisibility(View.VISIBLE);
		contentPager.setAlpha(0.1f);
		final int displayDuration = Utils.animateView(getContext(), detailsContainer,
				R.anim.enter_appear_from_top_half);
		setDetailsAnimTag(true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setDetailsAnimTag(false);
			}
		}, displayDuration);
	}

	/**
	 * Each check stops at the first failure: still loading pulses the subtitle; unresolved
	 * entries, no pending entries, or a characters import the host cannot save each show a warning
	 * header. Only when all pass does the save header appear.
	 */
	private void confirmImportClick() {
		if (isBusy()) return;
		if (isLoading()) { pulseSubtitle(); return; }

		if (hasUnresolvedImports()) {
			String titoloE = getString(R.string.import_warning_generic_title);
			String descrE  = getString(R.string.import_warning_no_solution_text);
			conflictsAdapter.setHeaderState(titoloE, descrE, false, false, false, true);
			return;
		}
		if (hasPendingImports() == false) {
			String titoloW = getString(R.string.import_warning_no_content_title);
			String descrW  = getString(R.string.import_warning_no_content_text);
			conflictsAdapter.setHeaderState(titoloW, descrW, false, false, false, true);
			return;
		}
		if (hasCharactersImport() && hostCanSave() == false) {
			String titoloW = getString(R.string.settings_nolicense_title);
			String descrW  = getString(R.string.settings_nolicense_importcharacter);
			conflictsAdapter.setHeaderState(titoloW, descrW, false, false, true, true);
			return;
		}
		else {conflictsAdapter.showSaveHeader();}
	}

	private void setupConflictsAdapter(Cursor c) {
		conflictsAdapter = new ImportConflictsAdapter(
				getContext(), c, browseMode);
		configureAdapterMode();

		// onItemBound maps the adapter's action codes: 1, 4 and 5 go to the host as codes 1, 2 and
		// 3, 3 runs the confirm checks and 6 shows the terms text. onItemClick shows info for
		// header cells and opens the record for item cells, then always clears any warning.
		conflictsAdapter.setListener(new InventoryItemListener() {
			@Override
			public void onItemBound(int tipo, View v, RecyclerEngine.RecyclerHolder holder) {
				switch(tipo) {
					case 1: notifyHostAction1(); break;
					case 3: confirmImportClick(); break;
					case 4: notifyHostAction2(); break;
					case 5:
						dismissWarning();
						notifyHostAction3();
						break;
					case 6:
						showTermsText();
						break;
				}
			}
			@Override public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder) {return false;}
			@Override
			public void onItemClick(View v, RecyclerEngine.RecyclerHolder holder) {
				if (holder.viewType == 2 && conflictsAdapter.containsAllChildren(holder, 2))
				{
					String infos = holder.extras.getString("pk_infos");
					showInfoText(infos);
				}

				if (holder.viewType == 0 || conflictsAdapter.containsAllChildren(holder, 1))
				{
					long id;
					// A holder without a resolvable id is reported with code 22 and nothing opens.
					try {id = conflictsAdapter.getItemIdOf(holder);}
					catch (Exception ex)
					{
						Utils.reportBug(getContext(), 22,
								null);
						return;
					}
					openRecord(id);
					KeyboardLayoutListener.hideKeyboard(getContext(), txtTitle);
				}

				dismissWarning();
			}
		});
	}

	private void openRecord(Long id) {
		if (isBusy()) return;

		// The previous page is kept so that a missing row can put it back and leave the list as it
		// was.
		final int previousPage = currentPage;
		currentPage = P_BUSY;

		updateHeader(false, true, false, null);

		SQLiteDatabase db = getCharacterDb().getReadableDb();
		// The id is a long taken from the adapter, so it is concatenated straight into the _id
		// clause.
		Cursor c = db.query("GestioneImport", null, "_id = " + id, null, null, null, null, null);

		if (c.moveToFirst()) loadCurrentRow(c);
		else {c.close(); currentPage = previousPage; refreshHeader(); return; }

		String idEsterno       = getExternalId();
		String idLocale        = getLocaleId();
		String tipoContenuto   = getContentType();
		String subtitleTesto_1 = getExternalText1();

		updateHeader(false, true, false, subtitleTesto_1);

		overlayLayout.setVisibility(View.VISIBLE);
		Utils.animateView(getContext(), overlayLayout,
				R.anim.enter_alpha_long);

		fabContainer.setVisibility(View.VISIBLE);
		final int displayDuration = Utils.animateView(getContext(), fabContainer,
				R.anim.enter_slide_from_right);

		// The imported record goes to page 0. Its view is built disabled in resolving mode and
		// enabled in browse mode.
		showDetailRecord(false, tipoContenuto, Long.parseLong(idEsterno), true, (browseMode==false));

		setupOverlayClick();

		if (browseMode == false)
		{
			// With a local match already set, that record goes on page 1 and the search panel
			// shows it; otherwise the panel is hidden. Both calls skip the animation and the busy
			// check.
			if (Utils.hasNonBlankText(idLocale))
			{
				showDetailRecord(false, tipoContenuto, Long.parseLong(idLocale), false, false);
				showSearchPanel(false);
			} else hideSearchPanel(false);
			// changeTab is true, so the choice rows are rebuilt from the row just loaded.
			goToPage(0, false, true, true);

			setupAutoComplete(tipoContenuto, idEsterno);
		}

		// The record view accepts input only after the FAB slide-in, when currentPage becomes
		// P_LIST.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				currentPage = P_LIST;
			}
		}, displayDuration);
	}

	private void confirmImport() {
		dismissWarning();
		searchFragment.tryOpenSearch();
	}

	private String getLocaleId() {
		return currentRow.getAsString("id_locale");
	}

	/**
	 * LAST_AUTOMATIC is not a key of the solution maps; N_OVERWRITE and N_KEEP match their map
	 * keys.
	 */
	private static final String LAST_AUTOMATIC = "---> AUTOMATIC_MODE";
	private static final String N_OVERWRITE = "2_sovrascrivi";
	private static final String N_KEEP = "3_mantieni";

	// Page states kept in currentPage
	private static final int P_INITIAL = 1;
	private static final int P_LIST = 2;
	private static final int P_OPTIONS = 3;
	private static final int P_BUSY = 4;

	/**
	 * Loader slot used by initLoader, destroyLoader and notifySlots for the conflicts list.
	 */
	private static final int I_SOURCES = 20;
	private static final int I_IMPORT_SEARCH = 5;
	/**
	 * Bundle key under which the choice listeners send currentRow to the host.
	 */
	private static final String CACHE_VALUES = "cacheDati";

	/**
	 * Chooses one of four layouts. Without a local row there are two choices, new and search. When
	 * the external record is used and incompatible, the layout gets a warning banner: WARNING_2
	 * with new and search if the local one is also used, otherwise WARNING_1 with overwrite, new
	 * and search. All other cases offer keep, overwrite, new and search.
	 */
	private void configureSolutionRows() {
		boolean rowInternalePresente = Utils.hasNonBlankText(getLocaleId());
		boolean utilizzatoEsterno = isExternalUsed();
		boolean utilizzatoInterno = isInternalUsed();
		boolean incompatibile = isIncompatible();
		String solution = getSolution();

		if (! rowInternalePresente) {
			configureChoice(0, "1_nuovo", createOption6Listener());
			configureChoice(1, "---> CERCA_LOC", createSearchListener());
			configureChoice(2, null, null);
			configureChoice(3, null, null);
			updateSolutionFabs(solution);
			return;
		}

		// Qualora sia un importazione di una classe
		if (utilizzatoEsterno && incompatibile) {
			if (utilizzatoInterno) {
				configureChoice(0, "---> WARNING_2", null);
				configureChoice(1, "1_nuovo", createOption6Listener());
				configureChoice(2, "---> CERCA_LOC", createSearchListener());
				configureChoice(3, null, null);
				// Here the FAB shows the warning itself rather than the stored solution.
				updateSolutionFabs("---> WARNING_2");
			} else {
				configureChoice(0, "---> WARNING_1", null);
				configureChoice(1, N_OVERWRITE, createOption5Listener());
				configureChoice(2, "1_nuovo", createOption6Listener());
				configureChoice(3, "---> CERCA_LOC", createSearchListener());
				updateSolutionFabs(solution);
			}
		} else {
			configureChoice(0, N_KEEP, createOption4Listener());
			configureChoice(1, N_OVERWRITE, createOption5Listener());
			configureChoice(2, "1_nuovo", createOption6Listener());
			configureChoice(3, "---> CERCA_LOC", createSearchListener());

			updateSolutionFabs(solution);
		}
	}

	private void configureChoice(int rowIndex,
								 String solution, View.OnClickListener listener) {
		// A null code hides the row. Index 3, or any higher one, falls to the last row set in the
		// switch below.
		if (solution == null) {
			choicesContainer.getChildAt(rowIndex).setVisibility(View.GONE);
			return;
		}

		choicesContainer.getChildAt(rowIndex).setVisibility(View.VISIBLE);

		ImageView icon = null;
		TextView  descr = null;
		View  bg = null;
		View  button = null;
		View  info = null;

		switch(rowIndex) {
			case 0:
				icon = choiceIcon0;
				descr = choiceText0;
				bg = choiceBg0;
				button = choiceButton0;
				info = choiceInfo0;
				break;
			case 1:
				icon = choiceIcon1;
				descr = choiceText1;
				bg = choiceBg1;
				button = choiceButton1;
				info = choiceInfo1;
				break;
			case 2:
				icon = choiceIcon2;
				descr = choiceText2;
				bg = choiceBg2;
				button = choiceButton2;
				info = choiceInfo2;
				break;
			default:
				icon = choiceIcon3;
				descr = choiceText3;
				bg = choiceBg3;
				button = choiceButton3;
				info = choiceInfo3;
				break;
		}

		setTextFromSolution(getContext(), solution, descr);
		setImageViewIcon(getContext(), solution, icon);
		setViewBackgroundColor(getContext(), solution, bg);

		final String TESTO = getSolutionDescription(getContext(), solution);
		if (TESTO != null)
		{
			info.setVisibility(View.VISIBLE);
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showInfoText(TESTO);
				}
			});
		}
		else info.setVisibility(View.GONE);

		// A null listener, as given to warning rows, clears any listener left from an earlier
		// record in this reused row.
		button.setOnClickListener(listener);
	}

	private boolean isInternalUsed() {
		return currentRow.getAsString("utilizzato_int").equalsIgnoreCase("TRUE");
	}

	/**
	 * Public and static, so the same code maps can style views outside this dialog.
	 */
	public static void setTextFromSolution(Context context, String solution, TextView view) {
		String text = (titleBySolution.containsKey(solution))? context.getString(
				titleBySolution.getAsInteger(solution)) : "";
		view.setText(text);
	}

	public static void setImageViewIcon(Context context, String solution, ImageView view) {
		if (iconBySolution.containsKey(solution)) {
			view.setVisibility(View.VISIBLE);
			view.setImageResource(Utils.getAttrResourceId(context,
					iconBySolution.getAsInteger(solution),
					R.attr.mio_attr_drawable_icon_x));
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}

	public static void setViewBackgroundColor(Context context, String solution, View view) {
		// Any code not in colorBySolution, null included, gets the red fallback stored under the
		// empty key.
		view.setBackgroundColor(ContextCompat.getColor(context,
				(colorBySolution.containsKey(solution))?
						colorBySolution.getAsInteger(solution) : ImportStyles.colorBySolution.getAsInteger("")));
	}

	public static String getSolutionDescription(android.content.Context context, String solution) {
		if (descriptionBySolution.containsKey(solution))
		{
			int id = descriptionBySolution.getAsInteger(solution);
			return context.getString(id);
		}
		else return null;
	}

	public static void setFabIcon(Context context, String solution, FloatingActionButton fab) {
		if (iconBySolution.containsKey(solution)) {
			fab.setVisibility(View.VISIBLE);
			fab.setImageResource(Utils.getAttrResourceId(context,
					iconBySolution.getAsInteger(solution),
					R.attr.mio_attr_drawable_icon_x));
		} else {
			fab.setVisibility(View.INVISIBLE);
		}
	}

	public static void setFabBackgroundTint(Context context, String solution, FloatingActionButton fab) {
		fab.setBackgroundTintList(
				ColorStateList.valueOf(ContextCompat.getColor(context,
						(colorBySolution.containsKey(solution)) ?
								colorBySolution.getAsInteger(solution) :
								colorBySolution.getAsInteger(""
		))));
	}

	private void loadCurrentRow(Cursor c) {
		// The cursor is closed here, so the caller must not use it afterwards.
		currentRow = Utils.cursorToContentValues(c);
		c.close();
	}

	private void fillCurrentRow(long id, String DISPLAY, String drawerText, boolean internalUsed, boolean mismatch) {
		// The booleans are stored as "true" or "false" strings for isInternalUsed and
		// isIncompatible to compare. The id is stored as a long and read back as text by
		// getLocaleId.
		currentRow.put("id_locale", id);
		currentRow.put("testo_int_1", DISPLAY);
		currentRow.put("testo_int_2", drawerText);
		currentRow.put("utilizzato_int",  internalUsed + "");
		currentRow.put("incompatibili",     mismatch + "");
	}

	private String buildImportQuery() {
		// browseMode and the current filter shape the query; onOverlayShown and reloadSources
		// rebuild it each time.
		return getCharacterDb().buildOrderedImportQuery(
				importList, true, browseMode, filtroFrom, filtroWhere);
	}

	private void releaseCursorLoader() {
		// Called from onOverlayDismissed, so results stop reaching this dialog once it is gone.
		SourcesLoader.unregisterObservers(cursorLoader);
	}
}
