/*
 * Shows a searchable grid of feats for one selection kind. The user can open a feat, press the
 * create button or multi-select feats, and each action reaches the host through notifyHost. Code 1
 * comes from the create button, code 2 carries a clicked item's id, and codes 4 and 5 carry the
 * selected ids. show stores the listener, kind and sort order before the dialog is displayed.
 * onOverlayShown then binds the views, wires the search fragment and runs the first reloadCursor,
 * which creates the adapter; later reloads close the old cursor and swap in a new one. Every
 * DialogListener callback is also forwarded to the listener given to show, when there is one.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public class FeatsChooseDialog extends BaseDialog2 implements BaseDialog2.DialogListener {
	private BaseDialog2.DialogListener mListener;

	private RecyclerView recyclerView;
	private TextView primaryHint;
	private TextView secondaryHint;
	private CharacterAdapter adapter;

	private Cursor cursor;
	private SearchCardFeats searchFragment;
	private String searchText = null;
	private int mode;
	private int selectionKind;
	private String sortOrder = "";

	@Override
	public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState) {
		//casting
		recyclerView = (RecyclerView) getDialog().findViewById(R.id.popup_lista);
		
		primaryHint = (TextView) getDialog().findViewById(R.id.txt2);
		secondaryHint = (TextView) getDialog().findViewById(R.id.txtZenHint);
		adapter = null;

		//imposta il fragment di ricerca

		searchFragment = (SearchCardFeats) getChildFragmentManager().findFragmentById(R.id.search_fragment);
		SearchCardFeats.SearchListener listener = new SearchCardFeats.SearchListener() {
			@Override
			public void filterByColumn(String column, String text, int searchId, boolean isFts) {
				searchText = text;
				// The text is kept for the query. Before the first load the adapter is still null,
				// and the reloadCursor that follows in onOverlayShown picks the text up.
				if (adapter != null) reloadCursor();
			}

			@Override
			public void onSearchShown(int searchId) {

			}

			@Override
			public void onSearchHidden(int searchId) {
				// Clears the filter for later reloads without querying again here.
				searchText = null;
			}
		};
		searchFragment
				.configureSearch(1, listener, searchFragment, searchFragment.getView(), false, selectionKind);


		reloadCursor();

		getDialog().findViewById(R.id.img_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p1) {
				notifyHost(1, null);
			}
		});
		if (mListener != null)
			mListener.onOverlayShown(dialog, savedInstanceState);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (searchFragment != null) searchFragment.attachTo(getChildFragmentManager());
	}

	@Override
	public void onResult(int request, Bundle arguments, BaseDialog2 dialog, Activity root) {
		if (mListener!=null)
			mListener.onResult(request, arguments,dialog,root);
	}

	@Override
	public void onOverlayAttached(Activity root, BaseDialog2 dialog) {
		if (mListener!=null)	mListener.onOverlayAttached(root, dialog);
	}

	@Override
	public BaseDialog2 getOverlay() {
		if (mListener!=null)	return mListener.getOverlay();
		return null;
	}

	@Override
	public boolean onBackPressed() {
		// An open search is closed first and consumes the back press; only otherwise does the host
		// listener decide.
		if (searchFragment!=null && searchFragment.tryCloseSearch(true)) return true;
		if (mListener!=null) return mListener.onBackPressed();
		return false;
	}

	@Override
	public void onOverlayRestored(BaseDialog2 dialog, Bundle savedInstanceState) {
		if (mListener!=null)
			mListener.onOverlayRestored(dialog, savedInstanceState);
		
	}

	@Override
	public Bundle getOverlayState() {
		Bundle stateData = (mListener!=null) ? mListener.getOverlayState() : null;
		if (stateData == null) stateData = new Bundle();
		// Saves the selected ids under "selezionati". This relies on onOverlayShown having created
		// the adapter.
		stateData.putIntegerArrayList("selezionati", adapter.getIdsOf(null));
		return stateData;
	}

	@Override
	public void onOverlayDismissed() {
		if (searchFragment!=null) searchFragment.attachTo(getChildFragmentManager());
		// The dialog owns the cursor and closes it on dismissal.
		if (cursor != null && !cursor.isClosed()) cursor.close();
		if (mListener != null)	mListener.onOverlayDismissed();
	}



	public void reloadCursor() {
		// The previous cursor is closed before the new query, so each reload leaves only one open.
		// The query uses searchText, selectionKind and sortOrder.
		if (cursor != null && !cursor.isClosed()) cursor.close();
		cursor = CharacterDatabase.getInstance(getContext()).getTalentiByEdizione(searchText, selectionKind, sortOrder);
		// The first call builds the adapter, its listener and the grid layout; later calls only
		// swap the cursor.
		if (adapter == null) {
			adapter = new CharacterAdapter(getAppCompatActivity(), cursor, 0);
			adapter.setListener(new InventoryItemListener(){
					
					@Override
					public void onItemBound(int p1, View p2, RecyclerEngine.RecyclerHolder p3)
					{
					}
					
					@Override
					public boolean onItemLongClick(View p1, RecyclerEngine.RecyclerHolder holder)
					{
						startMultiSelection(holder);
						return true;
					}

					@Override
					public void onItemClick(View p1, RecyclerEngine.RecyclerHolder p2)
					{
						// While selection is active: when no selected item remains, the action
						// mode ends; otherwise the menu is refreshed so that the count subtitle
						// updates.
						if (adapter.isSelectionActive()){
							if (adapter.countItems(null) == 0) finishActionMode(true);
								else refreshActionMenu();
						} else {
							try {
								Bundle b = new Bundle();
								// Outside selection, the clicked row's id goes to the host with
								// code 2. Any exception is logged and the click has no further
								// effect.
								b.putInt("id", (int)adapter.getItemIdOf(p2));
								notifyHost(2,b);
							} catch (Exception e){
								Utils.logDebug(e.getMessage());
							}
						}
					}
				});
			// The column count of the staggered grid comes from an integer resource.
			final int spancol = getResources().getInteger(R.integer.span_colonne_feats_choose);
			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spancol, StaggeredGridLayoutManager.VERTICAL));
			recyclerView.setAdapter(adapter);
		} else adapter.swapCursor(cursor, false, true, false);
		updateHints();
	}

	private void updateHints() {
		try {
			String txtPrincipale = "";
			String txtZenHint = "";
			// Outside selection: an empty result with search text shows the no-result hint, an
			// empty result without search text shows the create hint, and any rows show the choose
			// hint. During selection only the multiselection hint is shown.
			if (!adapter.isSelectionActive())
				if (hasSearchText() && (cursor == null || cursor.getCount() == 0)) {
					txtPrincipale = "";
					txtZenHint += getString(R.string.symbol_cuteface_nothinghere);
					txtZenHint += getString(
							R.string.search_no_result_or_handbooks_newline);
				} else if (!hasSearchText() && (cursor == null || cursor.getCount() == 0)) {
					txtPrincipale = "";
					txtZenHint = Utils.appendNewline(
							getString(R.string.symbol_cuteface_nothinghere));
					txtZenHint += getString(R.string.feat_zenhint_create);

				} else {
					txtPrincipale = getString(R.string.feat_zenhint_choose);
					txtZenHint = "";
				}
				else {
					txtPrincipale = getString(R.string.multiselection_hints);
					txtZenHint = "";
				}

			primaryHint.setText(txtPrincipale);
			secondaryHint.setText(txtZenHint);
		} catch (Exception e) {
			Utils.logDebug(e.getMessage());
		}
	}

	private void openTalentPicker(ArrayList selection) {
		// After the picker reports a choice, selection mode ends and the list reloads to show the
		// change.
		SourceEditorDialog.create("Talenti", selectionKind, selection, null, this, new SelectionListener()
		{
			@Override
			public void onItemSelected(int which, String data){
				finishActionMode(false);
				reloadCursor();	
			}
		} );
	}



	private void startMultiSelection(final RecyclerEngine.RecyclerHolder holder) {
		final ActionModeCallback callback = new ActionModeCallback()
		{
			@Override
			public void onDestroyActionMode(ToolbarCustom p1, boolean isChangingActivity)
			{
				// Ending the action mode clears the selection, so the hints return to the
				// non-selection text.
				adapter.clearSelection(true);
				updateHints();
			}

			@Override
			public boolean onPrepareActionMode(ToolbarCustom p1, Menu p2)
			{
				p1.setTitle(R.string.multiselection_title);
				// With three items selected, the subtitle reads the "currently" string followed by
				// a space and 3.
				p1.setSubtitle(getString(R.string.multiselection_currently)+ " " +adapter.countItems(null));
				return true;
			}

			@Override
			public boolean onCreateActionMode(ToolbarCustom p1, Menu p2)
			{
				// The long-pressed row becomes the first selected item.
				adapter.setSelection(holder,null);
				p1.inflateMenu(R.menu.menu_action_choose_feats);
				updateHints();
				return true;
			}


			@Override
			public boolean onActionItemClicked(ToolbarCustom p1, MenuItem p2) {
				Bundle n=null;
				switch (p2.getItemId()) {
					case R.id.menu_move_source:
						openTalentPicker(adapter.getSelectedIds());
						break;
					case (R.id.menu_delete):
						n = new Bundle();
						n.putIntegerArrayList("selezionati", adapter.getIdsOf(null));
						notifyHost(4, n);
						break;
					case (R.id.menu_share):
						n = new Bundle();
						n.putIntegerArrayList("selezionati", adapter.getIdsOf(null));
						// Share dismisses the dialog before notifying the host, while delete
						// leaves it open.
						dismiss();
						notifyHost(5, n);
						break;
					default:
				}
				return true;
			}

		};
		startActionMode(callback);
	}

	private boolean hasSearchText() {
		// Null and empty text both count as no search.
		return (searchText != null && !searchText.equals(""));
	}

	public FeatsChooseDialog show(BaseDialog2.DialogListener listener, androidx.fragment.app.FragmentManager fmanager, int fragment_action, int selectionKind, String sortOrder) {

		// Fields are set before showDialog because onOverlayShown reads selectionKind and
		// sortOrder for the first load. The method returns this so calls can be chained.
		setRetainOnRestore(true);
		mListener = listener;
		this.mode = fragment_action;
		this.selectionKind = selectionKind;
		this.sortOrder = sortOrder;
		super.showDialog(this, R.style.MioDialog, R.layout.popup_feats_choose, fmanager, getClass().getSimpleName(), true);
		return this;
	}





}
