/*
 * Makes a text field behave like a spinner over rows from a FilterQueryProvider: a tap shows a
 * full-screen cover and the drop-down, typing filters, and a chosen row stores its integer _id and
 * writes its text back into the field. Selecting by id scans the cursor from the latest filter
 * run. When that cursor is null, empty or unreadable, the id is parked in bufferedId and retried
 * when the next filter query returns. requestChainCount numbers each selection request so that a
 * newer one stops an older scan. setAdapterWithFilter, or one of its wrappers, must run before any
 * selection, since it sets the activity, the columns and the filter callback.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.ArrayList;

public class AutoCompleteSpinner extends AppCompatAutoCompleteTextView implements AdapterView.OnItemClickListener
{
	//DEPENDENCIES

	//Per il popup

	private Activity activity=null;
	/**
	 * When set, the cover is inflated into this dialog's decor view and the keyboard is hidden
	 * through the dialog instead of the activity root.
	 */
	private Dialog dialog=null;
	/**
	 * Outside listener; the superclass always holds this view as its listener, and selections
	 * reach this one only through dispatchItemClick.
	 */
	private AdapterView.OnItemClickListener itemClickListener=null;


	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		// Null or any AutoCompleteSpinner, including this view, leaves only the internal handler,
		// so setupListeners' call stores null here.
		if(listener==null || listener instanceof AutoCompleteSpinner)
		{
			//Se è stata resettata solo la funzione interna, resetto solo quella
			super.setOnItemClickListener(this);
			listener=null;
		}
		else
		{
			//Mi registro, e metto la mia attuale come dipendente
			super.setOnItemClickListener(this);
		}

		itemClickListener=listener;
	}



	//Animazioni e modifica del cursore
	private RecyclerRotator rotator=null;
	/**
	 * Inflated on the first open, then only switched between VISIBLE and GONE; its visibility
	 * gates enoughToFilter, the back key and the field's own touch handling.
	 */
	private View coverView=null;

	//Aggiornamento dato
	private String[] columnNames;
	/**
	 * Column read as the integer row id; every assignment in this class sets it to "_id".
	 */
	private String keyColumn;

	//Log di debug
	private boolean debugLog=false;


	//DATI CONDIVISI TRA MI PARENT E ME

	private Cursor cursor;
	private boolean autoSelectFirst=true;


	//MIE GESTIONI

	private Integer selectedId;
	private Integer bufferedId;//id selezionato, in attesa che l'adapter sia pronto/l'id ritorni nel cursore (ansioso si imposta sempre, poi il codice si regola)

	/**
	 * The counter only grows between resets, so this holds only until the first selection request
	 * after setAdapterWithFilter.
	 */
	private boolean isIdle(){return (requestChainCount==0);}
	private int requestChainCount=0;//serve per rilevare le multiple chiamate (vince sempre l'ultima, appena parte, annulla le precedenti)

	/**
	 * True while no later selectItemById call has bumped the counter since this request took its
	 * number.
	 */
	private boolean isCurrentChain(int count){return (count==requestChainCount);}


	//Una volta ottenuto nuovo dato e selezionato nuovo dato, lo resetto e spengo l'ansia
	private boolean keepSelection=false;



	//ALTRE PROPRIETA' (NON USATE O NON DECISE)

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}

	//PROPRIETA'

	public Integer getSelectedItemId(){return selectedId;}

	//Si comporta secondo la regola  ?:
	public Integer getSelectedIdOrDefault(int defaultId)
	{
		Integer selected=getSelectedItemId();
		return ((selected==null)?(defaultId):selected);
	}

	public void clearHint()
	{
		setCustomHint("");
	}

	public void setCustomHint(String text)
	{
		setHint(text);
	}

	//FUNZIONAMENTO

	public void setEnableAutoSelectFirstItem(boolean value)
	{
		autoSelectFirst=value;
	}

	/**
	 * The one shown column fills text1 of the single-line layout and also supplies the text
	 * written into the field on selection.
	 */
	public void setAdapterDefault(Activity activity, final Dialog dialog, boolean keepSelection, FilterQueryProvider filterQueryProvider, String optionalColumn)
	{
		setAdapterWithFilter(activity,dialog,keepSelection,filterQueryProvider, R.layout.spinner_item_singleline_light_complementary,
				new String[]{optionalColumn},new int[]{R.id.text1});
	}

	public void setItems(Activity activity, Dialog dialog, boolean keepSelection, final int[] ids, final ArrayList items)
	{
		setAdapterDefault(activity, dialog, keepSelection, new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Each run builds a fresh cursor; a blank constraint keeps every row, otherwise
				// matching is a case-insensitive substring test, e.g. "sc" keeps "Scudo" but not
				// "Spada".
				MatrixCursor cursor=new MatrixCursor(new String[]{"_id","testo"});
				for(int i=0;i<items.size();i++)
				{
					boolean toAdd=true;
					if(constraint!=null && AppUtils.hasNonBlankText(constraint.toString()))
					{
						toAdd=(((String)items.get(i)).toUpperCase().contains(constraint.toString().toUpperCase()));
					}

					if(toAdd)
					{
						// With no ids the list position becomes the id, otherwise ids[i]; ids
						// needs at least as many entries as items, and each item must be a String.
						if(ids==null)cursor.addRow(new String[]{""+ i,(String)items.get(i)});
						else cursor.addRow(new String[]{""+ ids[i],(String)items.get(i)});
					}
				}
				return cursor;
			}
		},"testo");
	}

	//FASE 1: ottenere il cursore
	public void setAdapterWithFilter(Activity activity, final Dialog dialog, boolean keepSelection, final FilterQueryProvider filterQueryProvider, int resource, String[] from, int[] to)
	{
		// Detaches the provider from the adapter being replaced, so filter runs on that adapter no
		// longer reach the old callback.
		if(getAdapter()!=null)
		{
			((SimpleCursorAdapter)getAdapter()).setFilterQueryProvider(null);
		}

		// Starts with no cursor; rows arrive only through the filter run that clearFilter starts
		// at the end.
		SimpleCursorAdapter adapter=new SimpleCursorAdapter(activity,resource,null, from,to,0);
		setAdapter(adapter);//Nulla, perché mi serve il cursore finito, ma adapter prima del setTextWatcher
		this.activity=activity;
		this.dialog=dialog;
		this.keyColumn="_id";

		columnNames=from;

		//Azzero tutto
		if(cursor!=null)
		{
			// The old cursor and all selection state are dropped, so no id from the previous data
			// carries over.
			cursor.close();
			cursor=null;

			if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: Azzerato cursore");
		}

		// Back to idle, which lets the first filter result auto-select its first row.
		requestChainCount=0;


		selectedId=null;
		bufferedId=null;
		// One-shot: it suppresses auto-selection only for the next filter run, which then clears
		// it.
		this.keepSelection=keepSelection;

		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public String convertToString(Cursor cursor) {
				// The text put into the field when a row is picked comes from the first "from"
				// column.
				return cursor.getString(cursor.getColumnIndexOrThrow(columnNames[0]));
			}
		});

		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// Holds the same lock as selectItemFromClick, so a filter run and a click never
				// change the cursor and the selection fields at the same time; cursor filter
				// queries can run off the UI thread.
				synchronized(AutoCompleteSpinner.this)
				{
					// The new cursor is stored before selection logic runs, so the selection
					// methods below scan these rows.
					cursor=filterQueryProvider.runQuery(constraint);

					// A parked id takes priority over auto-selection and is retried against the
					// fresh rows.
					if(bufferedId!=null)
					{
						selectItemId(bufferedId);
					}
					else
					{
						if(!AutoCompleteSpinner.this.keepSelection)
						{
							// selectFirstItem(true) additionally yields if any selection request
							// has been made since the reset.
							if(autoSelectFirst && selectedId==null)
							{
								selectFirstItem(true);
							}
						}
					}

					AutoCompleteSpinner.this.keepSelection=false;

					return cursor;
				}
			}
		});

		// performFiltering is called directly, so this empty-text query loads rows even while the
		// cover is hidden.
		clearFilter();
	}

	//FASE 2: selezionare item dato un id


	public void selectItemWithWarning(int id, boolean showDialog, String dialogTitle, String dialogText) {
		// The dialog appears only when the cursor has rows but none carries this id.
		selectItemById(id,true,showDialog,dialogTitle,dialogText);
	}


	public void selectItemId(int id)
	{
		selectItemById(id,true,false, null, null);
	}

	private void selectItemById(int id, boolean cannotIgnore)
	{
		selectItemById(id,cannotIgnore,false, null, null);
	}

	/**
	 * Outcomes: with a null, empty or unreadable cursor the id is only parked; if found,
	 * selectedId is set, the text is written and the outside listener is notified; if missing, the
	 * selection is cleared and the id parked. With cannotIgnore the first row is then selected,
	 * and that nested call resets bufferedId to null, so the id stays parked only when
	 * cannotIgnore is false.
	 */
	private void selectItemById(int id, boolean cannotIgnore, boolean showDialog, String dialogTitle, String dialogText)
	{
		//Filtro singolo con selezione (ID recuperato)
		//Suddivisione: la selezione dell'id è automatica (data per recuperata) e si imposta un filtro sullo scritto senza selezione

		requestChainCount++;

		int currentChainCount=requestChainCount;

		if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: istanza >>"+currentChainCount+"<< richiede select item with id "+id+" (buffer è "+bufferedId+")");

		try
		{
			// moveToFirst also places the scan at row 0.
			if(cursor==null || !cursor.moveToFirst())
			{
				if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: cursore nullo o vuoto su select item "+id+", imposto nel buffer");
				bufferedId=id;
				return;
			}
		}
		catch(Exception e)
		{
			if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: cursore non nullo nè vuoto, ma dà errore nell'accederci per selez item "+id+", imposto nel buffer");
			bufferedId=id;
			return;
		}


		// Set before the scan; cleared again below if no row matches.
		selectedId=id;
		bufferedId=null;

		//scorrimento
		for(int i=0;isCurrentChain(currentChainCount) && i<cursor.getCount();i++)
		{
			// Each step compares the current row's key and moves on, and the loop also stops as
			// soon as a newer request has bumped the counter.
			if(cursor.getInt(cursor.getColumnIndex(keyColumn))==id)
			{
				if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: scorro cursore e trovo item "+id);

				// Reads the cursor's current row, so it must run before the cursor moves again.
				writeSelectedText();

				if(itemClickListener!=null)
				{
					// i is the row's position within the current filtered cursor.
					dispatchItemClick(this,i,id);
				}

				return;
			}
			else
			{
				cursor.moveToNext();
			}
		}

		// An interrupted scan returns without touching the fields; the newer request now owns
		// them.
		if(!isCurrentChain(currentChainCount))
		{
			if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: interrotta istanza >>"+currentChainCount+"<<");
			return;
		}

		if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: scorso cursore di "+cursor.getCount()+" righe senza trovare id "+id);
		//Quindi dovevo aspettare un dato del genere, skippato
		selectedId=null;
		bufferedId=id;


		if(cannotIgnore)
		{
			selectFirstItem(false);
		}

		if(showDialog)
		{
			ConfirmDialog.showSimpleDialog(null,activity,dialogTitle,dialogText);
		}

	}

	public void selectFirstItem(boolean checkIdle)
	{
		if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: select first item chiesto (istanza "+requestChainCount+")");

		if(cursor!=null && cursor.moveToFirst())
		{
			if(checkIdle && !isIdle())
			{
				if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: select first item ignorato");
			}
			else
			{
				if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: select first item effettivo (istanza "+requestChainCount+")");

				// Reads the id from row 0, where moveToFirst just left the cursor.
				selectItemById(cursor.getInt(cursor.getColumnIndex(keyColumn)),false);
			}

		}
		else
		{
			if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: cursore nullo o vuoto su select first item");
		}
	}

	//Lancia al giro successivo
	private void dispatchItemClick(final View view, final int position, final long id)
	{
		// Selections can come from inside a filter query, so the listener is posted to the UI
		// thread; activity must already be set by setAdapterWithFilter.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The AdapterView argument is always null here.
				itemClickListener.onItemClick(null,view, position, id);
			}
		});
	}

	//Restora la selezione
	private void restoreSelection(boolean delay, boolean forceNotSelected)
	{
		//Filtro singolo con selezione (ID attuale)

		if(selectedId==null)return;

		// Delayed: park the current id and refilter with empty text, so it is reselected against
		// the full fresh cursor. Otherwise it is reselected at once in the cursor already held.
		if(delay)
		{
			bufferedId=selectedId;
			clearFilter();
		}
		else
		{
			selectItemById(selectedId,true);
		}
	}

	private void clearFilter()
	{
		performFiltering("",0);
		dismissDropDown();
	}

	/**
	 * Starts at 50 ms; each queued write adds 50 and each write that runs removes 50.
	 */
	private int delayMillis=50;

	private void writeSelectedText()
	{
		// The text is read now, because the cursor row may move before the posted write runs.
		String text=cursor.getString(cursor.getColumnIndex(columnNames[0]));

		if(debugLog) AppUtils.logDebug("AutoCompleteSpinner: scrivo testo "+text);

		//Ogni scrittura in coda attende 50ms in più della precedente
		delayMillis+=50;

		// Example: two writes queued back to back wait 100 and 150 ms, so the later text lands
		// last, and the value returns to 50 once both have run.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setText(text);
					}
				});

				delayMillis-=50;
			}
		},delayMillis);

		dismissDropDown();
	}

	private void showAndOpen()
	{
		// Only hides the keyboard before opening.
		dismissPopup();

		openDropdown(true);
	}

	private void openDropdown(boolean useCover)
	{
		if(useCover)
		{
			showCover();
		}

		// The cover is already visible, so enoughToFilter is true and clearing the text refilters
		// with an empty constraint, listing every row.
		setText("");
		showDropDown();

		if(rotator!=null)rotator.animateToFlipped(true);
	}

	private void hideAndDismiss()
	{
		hideCover();
		dismissPopup();

		if(rotator!=null)rotator.animateToNormal(true);
	}

	private void dismissPopup()
	{
		// Hides the soft keyboard from the dialog when one was given, otherwise from this view's
		// root.
		if(dialog!=null)
		{
			KeyboardLayoutListener.hideDialogKeyboard(dialog);
		}
		else
		{
			KeyboardLayoutListener.hideKeyboardAndFocus(getContext(),getRootView(),false);
		}
	}

	private boolean isCoverShowing(){return (coverView!=null && coverView.getVisibility()==View.VISIBLE);}

	private void showCover()
	{
		if(coverView==null)
		{
			// Cover goes over the showing dialog's decor view, else full-size over the activity
			// content; with neither, nothing is shown.
			if(dialog!=null && dialog.isShowing())
			{
				ViewGroup contentView = (ViewGroup)dialog.getWindow().getDecorView();
				dialog.getLayoutInflater().inflate(R.layout.autocompletespinner_cover,contentView);
				coverView=contentView.findViewById(R.id.autocomplete_spinner_cover);
			}
			else if(activity!=null)
			{
				coverView = activity.getLayoutInflater().inflate(R.layout.autocompletespinner_cover,null);
				activity.addContentView(coverView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			}

			if(coverView!=null)
			{
				coverView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// The cover takes every touch, so nothing beneath it receives input while
						// the list is open.
						handleTouch(event);
						return true;
					}
				});
			}
		}

		if(coverView!=null)
		{
			coverView.setVisibility(VISIBLE);
		}
	}

	private void handleTouch(MotionEvent event)
	{

		// A touch on the field keeps the list open and shows the keyboard; a touch anywhere else
		// closes it and restores the previous selection through a refilter.
		if(AppUtils.isTouchInside(event, this))
		{
			AppUtils.showKeyboard(getContext(), this);
		}
		else
		{
			hideAndDismiss();
			hideCover();
			restoreSelection(true,true);
		}
	}

	private void hideCover()
	{
		if(coverView!=null)
		{
			coverView.setVisibility(GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int i, long l)
	{
		// l is the row id that the cursor adapter reads from _id, narrowed to int.
		selectItemFromClick((int)l);
	}

	private void selectItemFromClick(int id)
	{
		synchronized(this)
		{
			// Stored first so that restoreSelection reselects the clicked id, writing its text and
			// notifying the listener.
			selectedId=id;
			bufferedId=null;

			hideAndDismiss();
			hideCover();
			restoreSelection(false,true);
		}
	}

	public AutoCompleteSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupListeners();
	}

	//Filtra solo mentre la copertura è visibile
	@Override
	public boolean enoughToFilter()
	{
		// The text field filters only while it is open, so setText calls made elsewhere start no
		// query.
		return isCoverShowing();
	}

	private AutoCompleteSpinner getInstance(){return this;}

	private void setupListeners()
	{
		if(cursor!=null)
		{
			cursor.close();
			cursor=null;
		}

		selectedId=null;
		bufferedId=null;

		columnNames=null;
		keyColumn="_id";

		setOnItemClickListener(this);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// While open, returning false lets normal editing handle the touch; while closed
				// every touch is taken and only a finger lift opens the list.
				if(isCoverShowing())
				{
					//ci pensa lui
					return false;
				}
				else if(event.getActionMasked()==MotionEvent.ACTION_UP)
				{
					try{
						showAndOpen();
					}
					catch(Exception e){
						AppUtils.logDebug(e.getMessage());
					}

				}

				return true;
			}
		});
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back while open closes and restores like a tap outside, and returning true keeps the key
		// from going further.
		if(keyCode == KeyEvent.KEYCODE_BACK && isCoverShowing())
		{
			//Reset cover
			hideAndDismiss();
			hideCover();
			restoreSelection(true,true);
			return true;
		}
		else
			return super.onKeyPreIme(keyCode, event);
	}
}
