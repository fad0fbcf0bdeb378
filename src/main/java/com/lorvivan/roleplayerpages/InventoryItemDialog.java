/*
 * Shows one item's details in a dialog. When the item is held in a character inventory, it also
 * shows one tabbed page per inventory row of that item, each with notes, quantity controls and a
 * bonus editor. configure stores the ids and shows the dialog; onOverlayShown then binds views,
 * loads the item row, wires the buttons and calls rebuildPages, so it relies on configure or
 * restored arguments having set the ids. The inventoryId field is the shared selection: -1 means
 * the item is not in the inventory, otherwise it follows the current tab and drives the detail
 * text, bonus toggle and database writes. User actions end in listener.onResult calls with numeric
 * request codes and Bundles from buildItemArgs/buildActionArgs, which the static read*Arg helpers
 * read back.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

public class InventoryItemDialog extends BaseDialog2 implements BaseDialog2.DialogListener
{
	/**
	 * Row of the item itself, loaded in onOverlayShown and read by populateItemFields,
	 * updateDetailText, setupDescription and buildItemArgs; it stays open while the dialog lives.
	 */
	private Cursor itemCursor;
	private int itemId;
	/**
	 * Stays -1 while the item is outside the inventory; otherwise holds the inventory row id of
	 * the selected tab and is reassigned on every page change.
	 */
	private int inventoryId = -1;
	private int characterKey;
	private int characterEdition;
	/**
	 * When true, updateDetailText converts the stored weight with gramsToOunces before formatting
	 * it.
	 */
	private boolean weightInOnce;
	/**
	 * Feeds the last flag of each bonus editor's initWith as its negation; reloadPages clears it
	 * before rebuilding.
	 */
	private boolean allowQuantityEdit;
	private ImageView imageUrlView;
	private ImageView editButton;
	private ImageView zenDialogButton;
	private ViewPagerConWrapContent pager;
	private TabLayout tabs;
	private ImageView moveButton;
	private View lootButton;
	private TextView nameView;
	private TextView hintView;
	private TextView detailView;
	private SwitchCompat effectsSwitch;
	private View overlayView;
	/**
	 * Bonus editors keyed by inventory id as a string, so "-1" for the single page of an item not
	 * in the inventory; a rebuild with the same ids overwrites the entries.
	 */
	private HashMap bonusPanels;
	private FormatEngine descriptionFormatter;
	/**
	 * Receives every result and overlay callback this dialog forwards; every use checks it for
	 * null.
	 */
	private BaseDialog2.DialogListener listener;





	/**
	 * These fields must be bound before populateItemFields, setupListeners or rebuildPages touch
	 * them.
	 */
	private void bindViews(View rootView)
	{
		imageUrlView = rootView.findViewById(R.id.imgUrl);
		editButton = rootView.findViewById(R.id.imgEdit);
		zenDialogButton = rootView.findViewById(R.id.imgZenDialog);
		pager = rootView.findViewById(R.id.pager);
		tabs = rootView.findViewById(R.id.tabs);
		moveButton = rootView.findViewById(R.id.imgMove);
		lootButton = rootView.findViewById(R.id.btn_loot);
		nameView = rootView.findViewById(R.id.itemName);
		hintView = rootView.findViewById(R.id.txtHint);
		detailView = rootView.findViewById(R.id.itemDetail);
		effectsSwitch = rootView.findViewById(R.id.swEffects);
		overlayView = rootView.findViewById(R.id.overlay_sw);
	}
	/**
	 * Reads the same keys getOverlayState writes, so a restored dialog gets its ids back; the
	 * listener and allowQuantityEdit are not part of that Bundle.
	 */
	private void readArguments(Bundle saved)
	{
		itemId = saved.getInt("idOggetto");
		inventoryId = saved.getInt("idInventario");
		characterKey = saved.getInt("chiavePg");
		characterEdition = saved.getInt("edizionePg");
		weightInOnce = saved.getBoolean("pesoInOnce");
	}
	/**
	 * Assumes itemCursor already sits on its first row. The zen button icon is resolved from the
	 * theme attribute for the item type, with mio_attr_drawable_icon_x passed as the fallback
	 * attribute.
	 */
	private void populateItemFields()
	{
		String name = itemCursor.getString(itemCursor.getColumnIndex("nome"));
		String url = itemCursor.getString(itemCursor.getColumnIndex("url"));
		nameView.setText(name);
		AppUtils.marqueeText(nameView);

		// The image opens the url only when it has non-blank text; otherwise the image is removed
		// from the layout.
		if(AppUtils.hasNonBlankText(url))
		{
			imageUrlView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppUtils.openUrl(getActivity(), url, true);
				}
			});
		}
		else
		{
			imageUrlView.setVisibility(View.GONE);
		}

		int type = itemCursor.getInt(itemCursor.getColumnIndex("tipo"));
		zenDialogButton.setImageResource(AppUtils.getAttrResourceId(getContext(), InventoryActivity.getItemTypeIconAttr(type), R.attr.mio_attr_drawable_icon_x));
	}
	/**
	 * Which touch target gets wired depends on hasInventoryId at call time: the loot button for an
	 * item outside the inventory, the move button for one inside.
	 */
	private void setupListeners()
	{
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A short press dispatches request code 1 and closes; a long press only shows a
				// hint snackbar inside the dialog.
				dispatchCloseAndDismiss();
			}
		});

		editButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				AppUtils.showDialogSnackbar(getDialog(), getString(R.string.inventory_edit_item), 0, 0, null, 0, null, true);
				return true;
			}
		});

		if(!hasInventoryId())
			setupLootTouch();
		else
			setupMoveTouch();
	}
	/**
	 * Builds a fresh adapter and clears the old page and tab listeners first, so repeated calls
	 * (after a merge, a flagged bonus result or reloadPages) do not stack callbacks.
	 */
	private void rebuildPages()
	{
		//Setup viewpager and viewpager tabs
		TabPagerAdapter adapter = new TabPagerAdapter(getContext(), pager);
		pager.clearOnPageChangeListeners();
		tabs.clearOnTabSelectedListeners();
		pager.setAdapter(adapter);

		//Populate tabs
		View thisPage;
		// i is the page index handed to setupBonusPanel; tabIndex is the page shown first and
		// stays 0 unless a row matches the current inventoryId.
		int i=0;
		int tabIndex=0;

		//Item not yet in character inventory
		if(!hasInventoryId())
		{
			// Single page without tabs; because inventoryId is -1 here, the notes box and quantity
			// controls hide themselves and the bonus editor is registered under "-1".
			thisPage = getLayoutInflater().inflate(R.layout.popup_inventory_item_page, pager, false);
			adapter.addView(thisPage);
			adapter.notifyDataSetChanged();
			tabs.setVisibility(View.GONE);
			moveButton.setVisibility(View.GONE);
			lootButton.setVisibility(View.VISIBLE);
			updateDetailText(inventoryId);
			setupDescription(thisPage);
			setupNotes(thisPage, null);
			setupQuantityControls(thisPage, itemCursor, inventoryId);
			setupBonusPanel(thisPage, itemCursor, inventoryId, i);
			onPageBound(thisPage, inventoryId);
		}

		//Item in inventory: add as many tabs as times as item occurs in inventory
		else
		{
			// Returns one row per inventory entry of this item for the character; each becomes a
			// tab titled with its slot name and tagged with its row id, which onPageSelected reads
			// back through getCountAt.
			Cursor invenRows = getDatabase().queryInventory(itemId, characterKey, null, null);
			invenRows.moveToFirst();

			for(; i<invenRows.getCount(); i++)
			{
				// This local shadows the field; the comparison below uses this.inventoryId to find
				// the selected row.
				int inventoryId = invenRows.getInt(invenRows.getColumnIndex("_id"));
				int typeId = invenRows.getInt(invenRows.getColumnIndex("slot"));

				thisPage = getLayoutInflater().inflate(R.layout.popup_inventory_item_page, pager, false);
				adapter.addTabWithCount(thisPage, InventoryActivity.getSlotName(getContext(), typeId), inventoryId);
				adapter.notifyDataSetChanged();

				setupDescription(thisPage);
				setupNotes(thisPage, invenRows.getString(invenRows.getColumnIndex("note_inventario")));
				setupQuantityControls(thisPage, invenRows, inventoryId);
				setupBonusPanel(thisPage, invenRows, inventoryId, i);
				onPageBound(thisPage, inventoryId);

				// Example: rows with ids 12 and 15 and a selected inventoryId of 15 give tabIndex
				// 1, so the second tab opens with its detail text and bonus toggle. With no match
				// tabIndex stays 0 while the field keeps its value until a page change.
				if(inventoryId==this.inventoryId)
				{
					tabIndex = i;
					updateDetailText(inventoryId);
					updateBonusPanel(inventoryId);
				}

				invenRows.moveToNext();
			}

			adapter.notifyDataSetChanged();
			tabs.setVisibility(View.VISIBLE);
			tabs.setupWithViewPager(pager, true);
			// Closing here is possible because each setup call above reads what it needs from the
			// current row during the loop.
			invenRows.close();
		}

		//Add listeners
		pager.setCurrentItem(tabIndex, false);
		// The pager is given the page it will show as its measured view.
		pager.setMeasuredView(adapter.getViewAt(tabIndex));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int position) { }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageSelected(int position)
			{
				// Moves the selection to the tab's row id, then refreshes the detail text, rewires
				// the move button and rebinds the effects switch for that row.
				inventoryId = adapter.getCountAt(position);
				updateDetailText(inventoryId);
				setupMoveTouch();
				updateBonusPanel(inventoryId);
			}
		});
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab) { }
			@Override
			public void onTabReselected(TabLayout.Tab tab) { }
			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
				AppUtils.toggleVisibility(getContext(), moveButton, hintView, (byte) 2, true, false, 2000);
			}
		});
	}
	/**
	 * Reacts to the first touch event of any action and consumes it; the Bundle sent with request
	 * code 2 comes from buildItemArgs.
	 */
	private void setupLootTouch()
	{
		lootButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dismiss();
				dispatchEditAndDismiss();
				return true;
			}
		});
	}
	/**
	 * Re-set on each page change; the handler reads the selected row's slot and quantity when
	 * touched.
	 */
	private void setupMoveTouch()
	{
		moveButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dispatchDiscardAndDismiss();
				return true;
			}
		});
	}
	/**
	 * Builds "type - weight" text. Example: weight 2 and quantity 3 yield the type name, the total
	 * 6, then "(2 x 3)", each number passed through formatWeight; quantity 1 shows only the total,
	 * and weight 0 shows only the type name. The quantity is read from the database on each call,
	 * so it reflects the last commit.
	 */
	private void updateDetailText(int inventoryId)
	{
		int type = itemCursor.getInt(itemCursor.getColumnIndex("tipo"));
		double weight = itemCursor.getDouble(itemCursor.getColumnIndex("peso"));
		String out;

		//Initialize type
		out = InventoryActivity.getItemTypeName(getContext(), type, false);

		//Format weight
		if(weight!=0)
		{
			if(weightInOnce)
				weight = InventoryActivity.gramsToOunces(weight);

			if(inventoryId == -1)
			{
				out += " - " + InventoryActivity.formatWeight(getContext(), weight, true);
			}

			//Item in inventory: multiply by quantity
			else
			{
				int quantity = getDatabase().getInventoryQuantity(inventoryId);
				out += " - " + InventoryActivity.formatWeight(getContext(), weight * quantity, true);

				if(quantity > 1)
					out += " (" + InventoryActivity.formatWeight(getContext(), weight, true) + " x " + quantity + ")";
			}
		}

		//Display text
		detailView.setText(out);
	}
	/**
	 * With no cursor it queries the current item and returns silently when that yields no row. The
	 * equipped state is derived from the slot only for real inventory rows.
	 */
	private void setupBonusPanel(View rootView, Cursor invenRows, int inventoryId, int tabIndex)
	{
		//Get cursor if not passed as argument
		if(invenRows == null)
		{
			invenRows = queryCurrentItem();
			if(invenRows==null || !invenRows.moveToFirst())
				return;
		}

		//Initialize status
		boolean isEquipped = false;
		if(inventoryId != -1)
			isEquipped = InventoryActivity.isEquippedSlot(invenRows.getInt(invenRows.getColumnIndex("slot")));

		//Setup editor
		View containerView = (View) rootView.findViewById(R.id.container_bonus);
		ItemBonusEditor bonusEditor = new ItemBonusEditor((RolePlayerActivity) getActivity(), containerView, getDialog(), null, new BonusListener()
		{
			@Override
			public String getListTitle() { return readNameText(); }
			@Override
			public void onBonusMessage(String invalidParameter) { AppUtils.showDialogMessage(getDialog(), invalidParameter, true); }
			@Override
			public void onBonusOpened() { }
			@Override
			public void onBonusDismissed() { }
			@Override
			public void onBonusChanged(Bonus2 bonus, int result, TrackedItem trackedItemOrNull)
			{
				// Code 1 goes to handleBonusResult, 3 reloads this page's quantity controls, 11
				// rebinds the toggle for the selected inventoryId field rather than this page's
				// id; other codes are ignored.
				switch(result)
				{
					case 1:
					{
						handleBonusResult(rootView, trackedItemOrNull);
						break;
					}

					case 3:
					{
						refreshItemViews(rootView);
						break;
					}

					case 11:
					{
						updateBonusPanel(InventoryItemDialog.this.inventoryId);
						break;
					}

					default: break;
				}
			}
		}, itemId, inventoryId, isEquipped, tabIndex, false);

		// The last flag is true only for a real inventory row while quantity editing is not
		// allowed.
		bonusEditor = (ItemBonusEditor) bonusEditor.initWith(characterKey, characterEdition, false, inventoryId!=-1 && !allowQuantityEdit);
		if(bonusPanels == null)
			bonusPanels = new HashMap();
		bonusPanels.put(""+inventoryId, bonusEditor);
	}
	private void onPageBound(View customView, int inventoryId)
	{
		return;
	}
	/**
	 * Notes exist only for items in the inventory; each change stores the panel text under the
	 * dialog's inventoryId at the moment of the change.
	 */
	private void setupNotes(View thisPage, String note)
	{
		final CustomNotesPanel notesPanel = new CustomNotesPanel(thisPage.findViewById(R.id.customNotes_container), null);

		if(!hasInventoryId())
		{
			notesPanel.hideNotesBox();
			return;
		}

		notesPanel.bind(note, new ValueCallback2()
		{
			@Override
			public void onChanged(int id)
			{
				getDatabase().setInventoryNote(characterKey, inventoryId, notesPanel.getText());
			}
		});
	}
	/**
	 * Hidden for inventory id -1. Uses the given cursor's current row or queries one itself,
	 * closing only a cursor it opened.
	 */
	private void setupQuantityControls(View root, final Cursor invenRows, final int inventoryId)
	{
		View quantitiesLayout = root.findViewById(R.id.rel_item_quantities);
		if(inventoryId == -1)
		{
			quantitiesLayout.setVisibility(View.GONE);
			return;
		}

		Cursor cursor = invenRows;
		if(cursor == null)
		{
			cursor = queryCurrentItem();
			if(cursor == null || !cursor.moveToFirst())
			{
				if(cursor != null)
					cursor.close();
				return;
			}
		}

		final int quantity = cursor.getInt(cursor.getColumnIndex("quantita"));
		int inventorySlot = cursor.getInt(cursor.getColumnIndex("slot"));
		// The stackable column is stored as text and matched against "TRUE" ignoring case.
		boolean itemIsStackable = cursor.getString(cursor.getColumnIndex("stackable")).equalsIgnoreCase("TRUE");
		if(invenRows == null)
			cursor.close();

		//Init item views
		final View detailLayout = quantitiesLayout.findViewById(R.id.view);
		final TextView valueView = quantitiesLayout.findViewById(R.id.txt3);
		final View mergeStacksLayout = quantitiesLayout.findViewById(R.id.linear2);
		final View adjustStackLayout = quantitiesLayout.findViewById(R.id.linear1);
		final View quantitiesButtonsLayout = quantitiesLayout.findViewById(R.id.layoutPiuMeno);
		final Button subButton = quantitiesButtonsLayout.findViewById(R.id.sub);
		final Button addButton = quantitiesButtonsLayout.findViewById(R.id.add);
		valueView.setText(""+quantity);

		EditText editText = quantitiesButtonsLayout.findViewById(R.id.valuePopupEdit);
		editText.setHint("1");

		//Editing non-stackable item
		if(!itemIsStackable)
		{
			mergeStacksLayout.setVisibility(View.GONE);
			quantitiesButtonsLayout.setVisibility(View.GONE);
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					adjustStackLayout.setVisibility(adjustStackLayout.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
		}

		//Editing stackable item
		else
		{
			detailLayout.setVisibility(View.VISIBLE);
			quantitiesButtonsLayout.setVisibility(View.GONE);
			adjustStackLayout.setVisibility(View.GONE);
			detailLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					quantitiesButtonsLayout.setVisibility(quantitiesButtonsLayout.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});

			//Show merge stacks field if another item of same type exists in inventory
			Cursor duplicateItemRows = getDatabase().queryInventory(this.itemId, characterKey, inventorySlot, true);
			boolean duplicateFound = duplicateItemRows.moveToFirst() && duplicateItemRows.getCount()>1;
			duplicateItemRows.close();
			if(duplicateFound)
			{
				mergeStacksLayout.setVisibility(View.VISIBLE);
				mergeStacksLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						updateSlotAndNotify(inventoryId);
					}
				});
			}
		}

		//Setup listeners
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Short taps change the quantity by the typed amount, clear the field and commit
				// at once.
				applyQuantityChange(root, itemId, inventoryId, true, true, true);
			}
		});

		subButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				applyQuantityChange(root, itemId, inventoryId, false, true, true);
			}
		});

		subButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// A long press starts a repeating task, and a one-shot touch listener cancels it
				// on ACTION_UP or ACTION_CANCEL and then removes itself. Returning false lets the
				// button still see the event.
				final RollTask repeatTask = newQuantityRepeatTask(root, itemId, inventoryId, false);

				subButton.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent)
					{
						if(motionEvent.getActionMasked()!= MotionEvent.ACTION_UP && motionEvent.getActionMasked()!= MotionEvent.ACTION_CANCEL)
							return false;

						if(repeatTask != null)
							repeatTask.cancel(true);

						subButton.setOnTouchListener(null);
						return false;
					}
				});

				return true;
			}
		});

		// Same pattern as the subtract button: the repeat task's callback decides on each step
		// whether to commit.
		addButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				final RollTask repeatTask = newQuantityRepeatTask(root, itemId, inventoryId, true);

				addButton.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent)
					{
						if(motionEvent.getActionMasked()!= MotionEvent.ACTION_UP && motionEvent.getActionMasked()!= MotionEvent.ACTION_CANCEL)
							return false;

						if(repeatTask != null)
							repeatTask.cancel(true);

						addButton.setOnTouchListener(null);
						return false;
					}
				});

				return true;
			}
		});
	}
	/**
	 * Binds the effects switch and overlay to that row's editor, and does nothing if no editor is
	 * registered under that id.
	 */
	private void updateBonusPanel(int inventoryId)
	{
		if(bonusPanels==null || !bonusPanels.containsKey(""+inventoryId))
			return;

		((ItemBonusEditor) bonusPanels.get("" + inventoryId)).bindToggle(effectsSwitch, overlayView, true);
	}
	/**
	 * A blank description is made INVISIBLE, so it keeps its space in the layout.
	 */
	private void setupDescription(View customView)
	{
		TextView descriptionView = customView.findViewById(R.id.itemDescription);
		String description = itemCursor.getString(itemCursor.getColumnIndex("descrizione"));

		if(AppUtils.hasNonBlankText(description))
		{
			descriptionView.setText(description);
			descriptionFormatter.enablePreview(descriptionView);
		}
		else
		{
			descriptionView.setVisibility(View.INVISIBLE);
		}
	}






	/**
	 * A flagged result rebuilds every page and reports code 5, because the set of inventory rows
	 * may have changed; otherwise only this page's quantity controls reload. A null result is only
	 * logged.
	 */
	private void handleBonusResult(View root, TrackedItem trackedItemOrNull)
	{
		if(trackedItemOrNull == null)
		{
			AppUtils.logDebug("Su DialogInventoryItem.bonusUsed: params null");
			return;
		}

		if(trackedItemOrNull.isFlagged())
		{
			rebuildPages();

			if(listener != null)
				listener.onResult(5, null, InventoryItemDialog.this, getActivity());
		}

		//Reload this inventory item only
		else
		{
			refreshItemViews(root);
		}
	}
	private void refreshItemViews(View root)
	{
		setupQuantityControls(root, null, inventoryId);
		onPageBound(root, inventoryId);
	}
	/**
	 * Picks the source by hasInventoryId: the item details row for -1, otherwise the selected
	 * inventory row.
	 */
	private Cursor queryCurrentItem()
	{
		return !hasInventoryId() ? getDatabase().getItemDetails(itemId) : getDatabase().getInventoryItem(inventoryId);
	}
	private CharacterDatabase getDatabase()
	{
		return CharacterDatabase.getInstance(getContext());
	}
	private String readNameText()
	{
		return nameView.getText().toString();
	}
	private boolean hasInventoryId()
	{
		return inventoryId != -1;
	}
	/**
	 * Sends code 7 with quantity 0 and slot -1 in the action Bundle.
	 */
	private void dispatchLeaveAndDismiss()
	{
		if(listener != null)
			listener.onResult(7, buildActionArgs(0, -1), InventoryItemDialog.this, getActivity());

		dismiss();
	}
	private void dispatchCloseAndDismiss()
	{
		if(listener != null)
			listener.onResult(1, null, InventoryItemDialog.this, getActivity());
		dismiss();
	}
	private void dispatchEditAndDismiss()
	{
		if(listener != null)
			listener.onResult(2, buildItemArgs(), InventoryItemDialog.this, getActivity());
		dismiss();
	}
	/**
	 * Reads the selected row; if it no longer exists, returns without dispatching or dismissing. A
	 * null quantity is sent as 0, and the slot value travels as slotInventario.
	 */
	private void dispatchDiscardAndDismiss()
	{
		int keepQuantity = 0;
		int keepTabIndex = 0;

		Cursor invenRows = getDatabase().getInventoryItem(inventoryId);
		if(!invenRows.moveToFirst())
		{
			invenRows.close();
			return;
		}

		keepTabIndex = invenRows.getInt(invenRows.getColumnIndex("slot"));
		if(!invenRows.isNull(invenRows.getColumnIndex("quantita")))
			keepQuantity = invenRows.getInt(invenRows.getColumnIndex("quantita"));

		invenRows.close();
		if(listener != null)
			listener.onResult(3, buildActionArgs(keepQuantity, keepTabIndex), InventoryItemDialog.this, getActivity());
		dismiss();
	}
	/**
	 * The base is the shown quantity (1 if it does not parse). The step is the typed amount,
	 * falling back to 1 when the field is empty, unparseable or "0". StatDialog.applyDelta
	 * combines the two.
	 */
	private void applyQuantityChange(View customView, int itemId, int inventoryId, boolean add, boolean clearEditTxt, boolean commit)
	{
		EditText quantityEdit = (EditText) customView.findViewById(R.id.valuePopupEdit);
		TextView currentQuantityView = customView.findViewById(R.id.txt3);

		int updatedQuantity = StatDialog.applyDelta
		(
			add, AppUtils.parseIntOr(1, currentQuantityView.getText().toString()),
			(quantityEdit!=null && AppUtils.parseIntOr(1, quantityEdit.getText().toString())!=0
				? AppUtils.parseIntOr(1, quantityEdit.getText().toString())  : 1), //text value could be '0': use default 1
			null, 0
		);

		// The view is updated before any commit, so the shown value is also the base for the next
		// step of a repeat task.
		currentQuantityView.setText("" + updatedQuantity);
		AppUtils.animateView(getContext(), currentQuantityView, R.anim.pulse_down_short);

		if(clearEditTxt)
		{
			quantityEdit.setText("");
			AppUtils.collapseView(getContext(),quantityEdit);
		}

		// When commit is false, only the display changes and the database keeps its value.
		if(commit)
			commitQuantity(updatedQuantity);
	}
	/**
	 * Writes the quantity for the selected inventoryId field, refreshes the detail text, marks the
	 * character record as modified and reports code 6. At zero or below it offers a discard
	 * snackbar that leads to code 7.
	 */
	private void commitQuantity(int newQuantity)
	{
		getDatabase().updateItemQuantity(inventoryId, newQuantity, null);
		updateDetailText(inventoryId);

		//Set profile as modified
		getDatabase().markTableModified("Personaggi", ""+characterKey);

		//Broadcast result
		if(listener != null)
			listener.onResult(6, null, InventoryItemDialog.this, getActivity());

		//Quantity dropped to zero: offer to discard the item
		if(newQuantity <= 0)
		{
			showSnackbarFull(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dispatchLeaveAndDismiss();
				}
			}, getString(R.string.inventory_quantity_zero_leave_text), getString(R.string.inventory_discard), 1, 0, ContextCompat.getColor(getContext(), R.color.miocol_desaturato_rosso));
		}
	}
	/**
	 * Each completion reads "result" from the returned Bundle; when false, the step changes only
	 * the display, without clearing the field or committing.
	 */
	private RollTask newQuantityRepeatTask(final View customView, final int itemId, final int inventoryId, final boolean add)
	{
		return new RollTask((((RolePlayerActivity)getActivity()).asyncFragment), new ExportListener()
		{
			@Override
			public void onTaskComplete(AsyncTask countdownTask, Bundle returnBundle, Activity activity)
			{
				boolean flagApplyChangesToInventory = returnBundle.getBoolean("result", false);
				applyQuantityChange(customView, itemId, inventoryId, add, flagApplyChangesToInventory, flagApplyChangesToInventory);
			}
		});
	}
	/**
	 * Rows may merge into one, so the pages are rebuilt before code 4 is reported.
	 */
	private void updateSlotAndNotify(int inventoryId)
	{
		getDatabase().mergeInventoryStacks(inventoryId, true);
		rebuildPages();
		if(listener != null)
			listener.onResult(4, null, InventoryItemDialog.this, getActivity());
	}
	/**
	 * These static readers take the keys written by buildItemArgs and buildActionArgs.
	 */
	public static String readDescriptionArg(Bundle result) { return result.getString("descrizione"); }
	public static int readTabArg(Bundle result) { return result.getInt("inventarioTabAttuale"); }
	public static String readNameArg(Bundle result) { return result.getString("nome"); }
	public static int readQuantityArg(Bundle result) { return result.getInt("quantitaInventario"); }
	public static int readSlotArg(Bundle result) { return result.getInt("slotInventario"); }
	public static int readTypeArg(Bundle result) { return result.getInt("tipo"); }
	/**
	 * Clearing the flag first means each rebuilt bonus editor gets true as its last initWith flag
	 * for real inventory rows.
	 */
	public void reloadPages()
	{
		allowQuantityEdit = false;
		rebuildPages();
	}




	/**
	 * Stores every field before showDialog because onOverlayShown reads them; it returns this so
	 * calls can be chained.
	 */
	public InventoryItemDialog configure(BaseDialog2.DialogListener listener, FragmentManager fm, boolean allowQuantityEdit, int itemId, int inventoryId, int characterKey, int characterEdition, boolean weightInOnce)
	{
		setRetainOnRestore(true);
		this.listener = listener;
		this.itemId = itemId;
		this.inventoryId = inventoryId;
		this.characterKey = characterKey;
		this.characterEdition = characterEdition;
		this.weightInOnce = weightInOnce;
		this.allowQuantityEdit = allowQuantityEdit;
		super.showDialog(InventoryItemDialog.this, R.style.MioDialog, R.layout.popup_inventory_item, fm, getClass().getSimpleName(), false);
		return this;
	}

	/**
	 * The order matters: views are bound first, saved arguments then overwrite the configured ids,
	 * and itemCursor is loaded and moved to its first row before populateItemFields and
	 * rebuildPages read it. The listener is informed last.
	 */
	@Override
	public void onOverlayShown(BaseDialog2 overlay, Bundle argbundle)
	{
		bindViews(overlay.getView());
		initPresenter();
		AppUtils.closeDialog(getDialog());
		if(argbundle != null)
			readArguments(argbundle);
		itemCursor = queryCurrentItem();
		itemCursor.moveToFirst();
		populateItemFields();
		setupListeners();
		rebuildPages();

		//Inform own listener
		if(listener != null)
			listener.onOverlayShown(overlay, argbundle);
	}
	/**
	 * Outside a RolePlayerActivity the dialog is dismissed and descriptionFormatter stays unset;
	 * other code casts the activity to RolePlayerActivity.
	 */
	private void initPresenter()
	{
		if(!(getActivity() instanceof RolePlayerActivity))
		{
			AppUtils.logMessage(getContext(), "DialogInventoryItem deve operare dentro una RolePlayerActivity");
			dismiss();
			return;
		}

		descriptionFormatter = new FormatEngine(getAppCompatActivity());
	}

	/**
	 * Values come from itemCursor, so they describe the item itself, not a particular inventory
	 * row.
	 */
	public Bundle buildItemArgs()
	{
		//Build bundle
		Bundle rebuildObject = new Bundle();
		rebuildObject.putInt("tipo", itemCursor.getInt(itemCursor.getColumnIndex("tipo")));
		rebuildObject.putString("nome", itemCursor.getString(itemCursor.getColumnIndex("nome")));
		rebuildObject.putString("descrizione", itemCursor.getString(itemCursor.getColumnIndex("descrizione")));
		return rebuildObject;
	}
	/**
	 * inventarioTabAttuale carries the selected inventory id rather than a tab position;
	 * readTabArg returns it unchanged.
	 */
	public Bundle buildActionArgs(int keepQuantity, int keepTab)
	{
		//Build bundle
		Bundle rebuildObject = buildItemArgs();
		rebuildObject.putInt("quantitaInventario", keepQuantity);
		rebuildObject.putInt("slotInventario", keepTab);
		rebuildObject.putInt("inventarioTabAttuale", inventoryId);
		return rebuildObject;
	}

	/**
	 * Forwards results from nested dialogs to this dialog's listener unchanged.
	 */
	@Override
	public void onResult(int requestCode, Bundle arguments, BaseDialog2 source, Activity D)
	{
		if(listener != null)
			listener.onResult(requestCode, arguments, source, D);
	}
	@Override
	public boolean onBackPressed()
	{
		return listener != null && listener.onBackPressed();
	}
	@Override
	public void onOverlayAttached(Activity D, BaseDialog2 overlay)
	{
		if(listener != null)
			listener.onOverlayAttached(D, overlay);
	}
	@Override
	public void onOverlayRestored(BaseDialog2 overlay, Bundle savedInstanceState)
	{
		if(listener != null)
			listener.onOverlayRestored(overlay, savedInstanceState);
	}
	@Override
	public void onOverlayDismissed()
	{
		if(listener != null)
			listener.onOverlayDismissed();
	}
	/**
	 * Starts from the listener's state when one exists, then adds the five keys readArguments
	 * reads back.
	 */
	@Override
	public Bundle getOverlayState()
	{
		Bundle savedState = listener!=null ? listener.getOverlayState() : null;
		if(savedState == null)
			savedState = new Bundle();
		savedState.putInt("idOggetto", itemId);
		savedState.putInt("idInventario", inventoryId);
		savedState.putInt("chiavePg", characterKey);
		savedState.putInt("edizionePg", characterEdition);
		savedState.putBoolean("pesoInOnce", weightInOnce);
		return savedState;
	}
	/**
	 * Reports the listener's overlay, or null without a listener.
	 */
	@Override
	public BaseDialog2 getOverlay()
	{
		return listener != null ? listener.getOverlay() : null;
	}
}
