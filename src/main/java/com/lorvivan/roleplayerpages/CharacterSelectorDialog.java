/*
 * A dialog that lets the user pick one of the locally saved characters, or work with an online
 * party, on two ViewPager pages. onOverlayShown binds the views, builds the pages and fills the
 * character grid from CharacterDatabase. It then asks the PartyEngine singleton, through
 * withController callbacks, for member and party cursors, which applyPartyCursor and
 * applyCharacterCursor load into the recyclers. The partyMode flag decides which adapter each
 * recycler shows, and loadData, togglePartyMode and onBackPressed switch between the modes. User
 * choices leave through the host listener as numbered result codes with Bundles built here, while
 * engine events arrive in onResult and end in a reload or an error message; a shared overlay asks
 * for confirmation before destructive actions.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Dialog per scegliere un personaggio tra quelli salvati.
 */
public class CharacterSelectorDialog extends BaseDialog2 implements DataResultListener, BaseDialog2.Host {
    /**
     * Listener a cui vengono inoltrati gli eventi del dialog.
     */
    private BaseDialog2.Host listener;
    /**
     * Riferimento alle viste.
     */
    private TextView dialogTitle;
    /**
     * Views bound from the dialog layout in bindViews, except characterListPage and partyPage,
     * which setupPages inflates, and partyContainer and diceContainer, which bindPartyViews finds
     * inside the party page; all stay null until onOverlayShown has run.
     */
    private View charSelectorOverlay, characterListPage, partyPage, partyContainer,
            diceContainer, accountCard, accountBg, accountFiller, progressCircular;
    /**
     * characterRecycler holds characterAdapter in a two-column staggered grid; partyRecycler shows
     * partyAdapter in party mode and characterCursorAdapter otherwise; diceRecycler is a
     * horizontal list that shows partyAdapter only outside party mode.
     */
    private RecyclerView characterRecycler, partyRecycler, diceRecycler;
    /**
     * NPC editor fields, cleared each time showNpcEditor opens and read by saveNpc when the save
     * button is tapped.
     */
    private EditText npcNameField, npcInitiativeField;
    private TextView accountTitle, accountText;
    private Button overlayRedButton, overlayBackButton;
    private View accountFiller2, logoutButton, loginButton, syncButton, achievementsButton, npcLayout;
    /**
     * accountImage is filled by updateAccountPanel and npcImage by setNpcImage, both through their
     * loader fields rather than by setting a drawable directly, except for the fallback icons.
     */
    private LoadingCircleImageView accountImage, npcImage;
    private LoadingSquareImageView loadingBgImage;
    /**
     * Both buttons are hidden while the account panel is open, while the app bar is fully
     * collapsed or while a multi-selection is active; their clicks close the dialog with result
     * codes 3 and 7.
     */
    private FloatingActionButton settingsButton, fabHandbooks;
    private AppBarLayout appBar;
    /**
     * overlayText carries the confirmation overlay message; partyHeader is relabelled by
     * updatePartyVisibility and its click runs togglePartyMode.
     */
    private TextView overlayText, partyHeader, partyHeader2;
    /**
     * Header icon swapped by showPartyHeader and showCharacterHeader whenever the pager changes
     * page.
     */
    private ImageView zenImage;
    private View npcSaveButton;
    /**
     * Page 0 is the local character list and page 1 the party; the tab strip and the pager keep
     * each other in step through their listeners set in bindViews and setupPages.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Valore alpha del cerchio dietro l'account.
     */
    private final float alphaHigh = 0.22f, alphaLow = 0.12f, alphaFull = 1;
    private final int delayShort = 900, delayLong = 1600;
    /**
     * Adapter utilizzato per popolare il selettore di personaggio.
     */
    private CharacterSelectorAdapter characterAdapter;
    /**
     * Adapter for the cursor delivered by refreshParty; created on the first applyCharacterCursor
     * call and only swapped afterwards, and shown in partyRecycler only outside party mode.
     */
    private CharacterCursorAdapter characterCursorAdapter;
    /**
     * Adapter relativo alla party.
     */
    private PartyAdapter partyAdapter;
    /**
     * Id interno del personaggio selezionato.
     */
    private int pgId, partyId;
    /**
     * Key set by open and handed to PartyAdapter when applyPartyCursor first creates it.
     */
    private String selectorKey;
    /**
     * Immagine del profilo mostrata quando l'utente si logga.
     */
    private String imageUri = null;
    private int pendingScroll = 0;
    /**
     * Ultimo valore alpha impostato.
     */
    private float targetAlpha = 0.5f;
    /**
     * Indica se al posto della pagina dei personaggi locali, è necessario mostrare quella della party.
     */
    private boolean startOnPartyPage = false;
    /**
     * Indica se la lista della party è in modalità party.
     */
    private boolean partyMode = false;
    /**
     * Indica se il tasto indietro deve riportare alla lista locale.
     */
    private boolean partyPending = false;
    /**
     * Indica se la label dell'account deve restare visibile più a lungo.
     */
    private boolean longDelay = false;
    /**
     * Picture currently shown in the NPC editor, set only through setNpcImage and sent by saveNpc;
     * null clears the picture.
     */
    private byte[] imageBytes = null;
    /**
     * Altezza di scroll della AppBar, -1 se non ancora calcolata.
     */
    private int scrollOffset = -1;
    /**
     * Indica se la AppBar è collassata, in tal caso le fab vanno nascoste.
     */
    private boolean suppressOverlay = false;
    /**
     * Set by initController when the engine was still loading, so no data was requested yet; every
     * loadData call clears it again.
     */
    public boolean needsReload = false;

    /**
     * Bundle keys used by buildSelectionBundle and dismissWithSelection to write, and by the
     * static getters below to read, the results handed to the host.
     */
    public static final String KEY_SELECTED_LIST = "selezionati", KEY_CHARACTER_ID = "chiavePg";

    /**
     * Arguments are supplied through open rather than through the constructor.
     */
    public CharacterSelectorDialog() {
    }

    /**
     * Requests local-list mode (partyModeRequested FALSE) and refreshes the party cursor as well.
     */
    private void reloadCharacters() {
        loadData(Boolean.FALSE, true, 2);
    }

    /**
     * Builds the listener that most engine actions report to; isFeature picks the join-specific
     * error message, which onResult uses for event 9.
     */
    private DataResultListener createPartyListener(final boolean isFeature) {
        return new DataResultListener() {
            @Override
            public void onResult(int eventType, boolean success, String operation, JSONArray scores, Bundle extras) {
                // Events 1 and 2 are ignored entirely. Any other failure shows a snackbar, logs
                // the operation and stops; any other success reloads with partyModeRequested null,
                // so the current mode is kept and the party cursor is refreshed too.
                if (eventType != 1 && eventType != 2) {
                    if (!success) {
                        if (isFeature) {
                            showJoinError();
                        } else {
                            showGenericError();
                        }
                        Utils.logDebug("DialogCharacterSelector - errore OnPartyEvent: " + operation);
                        return;
                    }
                    loadData(null, true, 1);
                }
            }
        };
    }

    /**
     * With showMessage the message appears in the informational overlay, where every action flag
     * is false so only the back button shows; in every case the list is then reloaded in party
     * mode with a party refresh.
     */
    private void showErrorAndReload(boolean showMessage, String message) {
        if (showMessage) {
            showConfirmOverlay(message, false, null, false, false, false, -1, false);
        }
        loadData(Boolean.TRUE, true, 3);
    }

    private void restoreState(Bundle savedState) {
    }

    /**
     * Dismisses first and then reports result code 2 with no data; reading the listener into a
     * local means a missing host only skips the report.
     */
    private void dismissForNewCharacter() {
        dismiss();
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onResult(2, null, this, getActivity());
        }
    }

    /**
     * Tapping the character that is already open (id equal to pgId) does nothing and leaves the
     * dialog open; any other id dismisses and reports code 1 with the id stored under
     * KEY_CHARACTER_ID.
     */
    private void selectCharacter(int id) {
        if (id != pgId) {
            dismiss();
            BaseDialog2.Host h = listener;
            if (h != null) {
                h.onResult(1, buildSelectionBundle(id, null), this, getActivity());
            }
        }
    }

    private void applyCharacterCursor(Cursor cursor) {
        // A null cursor is replaced by an empty one with the adapter's projection, so the adapter
        // never receives null and simply shows no rows.
        if (cursor == null) {
            cursor = new MatrixCursor(CharacterCursorAdapter.getProjection());
        }
        // The first call creates the adapter and attaches it to partyRecycler only outside party
        // mode; in party mode switchPartyMode attaches it when that mode is left.
        if (characterCursorAdapter != null) {
            characterCursorAdapter.swapCursor(cursor, false, true, false);
        } else {
            characterCursorAdapter = new CharacterCursorAdapter(getContext(), false, cursor);
            characterCursorAdapter.setItemListener(createItemListener());
            if (!isPartyMode()) {
                updateRecyclerVisibility(true);
                partyRecycler.setAdapter(characterCursorAdapter);
            }
        }
        updatePagerState();
        refreshViews();
    }

    private void afterPagesSetup() {
    }

    /**
     * Here isConnected means "show the member list in party mode", which is not the engine's
     * connection state; that state is read separately from controller.isConnected() for
     * setPartyEnabled.
     */
    private void applyPartyCursor(Cursor cursor, PartyEngine controller, boolean isConnected) {
        if (cursor == null) {
            cursor = new MatrixCursor(PartyAdapter.getColumns());
        }

        // Con meno di due righe la lista viene mostrata in modalità party.
        if (cursor.getCount() < 2) {
            // Example: loadData(FALSE, ...) that yields a cursor with one row still arrives here
            // with isConnected true, so the list opens in party mode regardless of the request.
            isConnected = true;
        }
        if (partyAdapter != null) {
            partyAdapter.setInEditMode(isConnected);
            // The adapter is read-only while the engine is loading and shows its add row only when
            // the engine reports isAllowed.
            partyAdapter.setReadOnly(controller.isLoading());
            partyAdapter.setShowAddRow(controller.isAllowed());
            partyAdapter.setPartyEnabled(controller.isConnected());
            partyAdapter.swapCursor(cursor, false, false, false);
            // With the mode unchanged a data refresh is enough; otherwise switchPartyMode moves
            // the adapters between the recyclers and updates partyMode.
            if (isPartyMode() == isConnected) {
                partyAdapter.notifyDataSetChanged();
            } else {
                switchPartyMode(isConnected);
            }
        } else {
            // First call: the adapter is created and configured, then attached by switchPartyMode,
            // which also records the mode.
            partyAdapter = new PartyAdapter(getContext(), false, selectorKey, cursor);
            partyAdapter.setInEditMode(isConnected);
            partyAdapter.setReadOnly(controller.isLoading());
            partyAdapter.setShowAddRow(controller.isAllowed());
            partyAdapter.setPartyEnabled(controller.isConnected());
            partyAdapter.setListener(createMembersListener());
            switchPartyMode(isConnected);
        }
        updatePartyVisibility();
        refreshViews();
    }

    private void showAccountPanel(boolean loggedIn) {
        // Any running fade on the card is stopped and its alpha reset even when the panel turns
        // out to be open already.
        accountCard.clearAnimation();
        accountCard.setAlpha(1.0f);
        if (isAccountPanelShown()) {
            return;
        }
        settingsButton.hide();
        fabHandbooks.hide();
        accountBg.setVisibility(View.VISIBLE);
        Utils.animateView(getContext(), accountBg, R.anim.enter_alpha_long);
        // Any touch on the dim background closes the panel and restores the alpha state; returning
        // true consumes the touch so nothing beneath reacts.
        accountBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideAccountPanel(true);
                return true;
            }
        });
        accountFiller.setVisibility(View.GONE);
        accountFiller2.setVisibility(View.VISIBLE);
        accountTitle.setVisibility(View.VISIBLE);
        // accountText must be visible before the setVisibilityDelayed calls below, because they
        // act only while isAccountPanelShown, which tests accountText, returns true.
        accountText.setVisibility(View.VISIBLE);
        View target;
        // Signed in shows sign-out, sync and achievements buttons and keeps the title set by
        // updateAccountPanel; otherwise only the login button shows, with the sign-in title and
        // hint.
        if (loggedIn) {
            accountText.setText(R.string.party_signin_signed_text);
            loginButton.setVisibility(View.GONE);
            setVisibilityDelayed(achievementsButton, View.VISIBLE, 0);
            setVisibilityDelayed(syncButton, View.VISIBLE, 0);
            target = logoutButton;
        } else {
            accountTitle.setText(R.string.party_signin_title);
            accountText.setText(R.string.party_signin_hint);
            achievementsButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            target = loginButton;
        }
        setVisibilityDelayed(target, View.VISIBLE, 0);
    }

    private void setupCharacterList(Cursor cursor) {
        if (characterAdapter == null) {
            // Two columns, vertical scrolling; the layout manager is set only once, together with
            // the adapter.
            StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            characterRecycler.setLayoutManager(sglm);
            // The adapter is given pgId, the character currently open, together with the app
            // preferences.
            characterAdapter = new CharacterSelectorAdapter(getContext(), true, getActivity().getSharedPreferences("MieImpostazioni", 0), false, cursor, pgId);
            characterAdapter.setListener(new InventoryItemListener() {
                @Override
                public void onItemBound(int viewType, View v, RecyclerEngine.RecyclerHolder holder) {
                }

                @Override
                public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder) {
                    int type = holder.viewType;
                    // Only rows of view type 0 and 1 start multi-selection; other rows, such as
                    // the type 9 new-character row, are left to normal handling by returning
                    // false.
                    if (type != 0 && type != 1) {
                        return false;
                    }
                    startMultiSelection(holder);
                    return true;
                }

                @Override
                public void onItemClick(View v, RecyclerEngine.RecyclerHolder holder) {
                    // While a selection is active a tap only updates the action mode: no selected
                    // items left ends it, otherwise refreshActionMenu updates the toolbar.
                    if (characterAdapter.isSelectionActive()) {
                        if (characterAdapter.countItems(null) == 0) {
                            finishActionMode(true);
                        } else {
                            refreshActionMenu();
                        }
                        return;
                    }
                    long id;
                    // A failed id lookup is reported as bug 24 and the tap is ignored.
                    try {
                        id = characterAdapter.getItemIdOf(holder);
                    } catch (Exception ex) {
                        Utils.reportBug(getActivity(), 24, null);
                        Utils.logDebug(ex.getMessage());
                        return;
                    }
                    int newPgId = (int) id;
                    int type = holder.viewType;
                    // Trace: the last row from buildListCursor has id -1 and view type 9, so it
                    // takes the new-character path; types 0 and 1 open the tapped character; any
                    // other type does nothing.
                    if (type != 0 && type != 1) {
                        if (type == 9) {
                            dismissForNewCharacter();
                        }
                    } else {
                        selectCharacter(newPgId);
                    }
                }
            });
            characterRecycler.setAdapter(characterAdapter);
            refreshViews();
        } else {
            // Later calls keep the adapter and its listener and only swap in the new cursor.
            characterAdapter.swapCursor(cursor, false, true, false);
        }
        // Runs after both branches, so on every rebuild the groups are re-expanded with partyId as
        // the exception.
        characterAdapter.expandGroupsExcept(true, partyId);
    }

    /**
     * Mostra il form NPC.
     *
     * @param key Chiave del personaggio da modificare, o null per crearne uno nuovo.
     */
    private void showNpcEditor(final Integer key) {
        // Opening is ignored while the editor is already visible, so a second request cannot wipe
        // fields being edited.
        if (isNpcOverlayShown()) {
            return;
        }
        npcLayout.setVisibility(View.VISIBLE);
        Utils.animateView(getContext(), npcLayout, R.anim.enter_appear_from_top_half);
        // A tap on the editor layout that no child consumes closes the editor without saving.
        npcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNpcEditor();
            }
        });
        // The save listener is rebound on every open so it captures this call's key: null creates
        // a new NPC, non-null updates that one.
        npcSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNpc(key);
            }
        });
        // Fields and image are cleared first, so a slow or failed lookup leaves an empty form
        // instead of the previous NPC.
        npcNameField.setText("");
        npcInitiativeField.setText("");
        setNpcImage(null);
        if (key != null) {
            PartyEngine.getInstance(getHostActivity(), this, new ChangeListener() {
                @Override
                public void onChanged(PartyEngine controller, boolean isConnected) {
                    PlayerCharacter character = controller.getParty().getItem(key);
                    // Trace for a missing member: event 6 with success false goes to the non-join
                    // listener, which shows the generic error snackbar and logs; the form stays
                    // open and empty.
                    if (character == null) {
                        createPartyListener(false).onResult(6, false, null, null, null);
                        return;
                    }
                    npcNameField.setText("" + character.getName());
                    npcInitiativeField.setText(character.getInitiativeText());
                    setNpcImage(character.getIcon());
                }
            });
        } else {
            // A new NPC has nothing to load, so focus goes straight to the name field with the
            // keyboard.
            Utils.showKeyboard(getContext(), npcNameField);
        }
    }

    /**
     * Records alpha as targetAlpha; applyAlphaState runs only when apply is true, receiving the
     * two animation flags.
     */
    private void setAlphaAnimated(float alpha, boolean apply, boolean animateHead, boolean animateBody) {
        targetAlpha = alpha;
        if (apply) {
            applyAlphaState(animateHead, animateBody);
        }
    }

    private void startMultiSelection(final RecyclerEngine.RecyclerHolder holder) {
        startActionMode(new BaseDialog2.ActionModeCallback() {
            @Override
            public void onDestroyActionMode(ToolbarCustom toolbar, boolean isSelected) {
                // Leaving action mode clears the adapter's selection and brings the buttons back,
                // since updateFabVisibility tests isSelectionActive.
                characterAdapter.clearSelection(true);
                updateFabVisibility();
            }

            @Override
            public boolean onPrepareActionMode(ToolbarCustom toolbar, Menu menu) {
                toolbar.setTitle(R.string.multiselection_title);
                // The subtitle shows how many items are selected, recomputed on every prepare.
                toolbar.setSubtitle(getString(R.string.multiselection_currently) + " " + characterAdapter.countItems(null));
                updateFabVisibility();
                return true;
            }

            @Override
            public boolean onCreateActionMode(ToolbarCustom toolbar, Menu menu) {
                // The long-pressed row becomes the first selected item before the menu is
                // inflated.
                characterAdapter.setSelection(holder, null);
                toolbar.inflateMenu(R.menu.menu_action_characters_local);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ToolbarCustom toolbar, MenuItem item) {
                int id = item.getItemId();
                // Delete goes through the confirmation overlay; share closes the dialog at once
                // with the selected ids (result code 6). Other items are consumed without action.
                if (id != R.id.menu_delete) {
                    if (id == R.id.menu_share) {
                        dismissWithSelection(characterAdapter.getIdsOf(null));
                    }
                } else {
                    confirmDeleteSelected(characterAdapter.getIdsOf(null), true);
                }
                return true;
            }
        });
    }

    private void applyAlphaState(boolean animateHead, boolean animateBody) {
    }

    private void showPartyHeader() {
        // Called when page 1 is selected; sets the title and icon, then expands the app bar so the
        // header is in view.
        setDialogTitle(getString(R.string.party_title));
        zenImage.setImageResource(Utils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_circles, R.drawable.ic_cancel_white_48));
        refreshAppBar();
    }

    /**
     * Imposta il titolo dell'header.
     *
     * @param text Valore da impostare.
     */
    private void setDialogTitle(String text) {
        dialogTitle.setText(text);
    }

    private void showCharacterHeader() {
        // Page 0 header; it also closes the NPC editor, which lives on the party page.
        setDialogTitle(getString(R.string.character_selector_title));
        hideNpcEditor();
        zenImage.setImageResource(Utils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_users, R.drawable.ic_cancel_white_48));
        refreshAppBar();
    }

    private void setPartyMode(boolean partyMode) {
        this.partyMode = partyMode;
    }

    private void loadBackground() {
        // Loads the open character's background image from CharacterDatabase into the backdrop
        // view, keyed by the pgId given to open.
        ImageLoadingController loader = loadingBgImage.controller;
        loader.loadFromDatabase(CharacterDatabase.getInstance(getContext()).buildImageQuery(pgId, "pg_background", false), CharacterDatabase.getInstance(getContext()));
    }

    /**
     * Imposta la visibilità di una vista, subito o dopo un ritardo, solo se il pannello account è visibile.
     */
    private void setVisibilityDelayed(final View v, final int visibility, int delay) {
        // Every call in this class passes 0, taking the immediate path; in both paths the change
        // is dropped if the account panel has closed by then.
        if (delay == 0) {
            if (isAccountPanelShown()) {
                v.setVisibility(visibility);
            }
        } else {
            // The delayed change rechecks the panel when it runs; exceptions from views no longer
            // usable are swallowed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isAccountPanelShown()) {
                            v.setVisibility(visibility);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, delay);
        }
    }

    private void hideAccountPanel(boolean applyAlpha) {
        // The touch listener is removed and the alpha restored even when the panel is already
        // closed; everything after the check only runs when it was open.
        accountBg.setOnTouchListener(null);
        if (applyAlpha) {
            applyAlphaState(true, true);
        }
        if (!isAccountPanelShown()) {
            return;
        }
        settingsButton.show();
        fabHandbooks.show();
        // accountBg stays visible until the exit animation's duration, returned by
        // Utils.animateView, has passed, so the fade can play before the view is removed.
        int delay = Utils.animateView(getContext(), accountBg, R.anim.exit_alpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    accountBg.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        }, delay);
        accountFiller.setVisibility(View.VISIBLE);
        accountFiller2.setVisibility(View.GONE);
        // Hiding accountText is what makes isAccountPanelShown return false again.
        accountTitle.setVisibility(View.GONE);
        accountText.setVisibility(View.GONE);
        achievementsButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.GONE);
        syncButton.setVisibility(View.GONE);
    }

    /**
     * Imposta il tag utilizzato per controllare la label dell'account.
     *
     * @param tag Tag da impostare, con incremento sequenziale.
     */
    private void setProgressTag(int tag) {
        // The tag on progressCircular is the sequence number that updateAccountPanel's delayed
        // label hiding compares against; 0 means no label is pending.
        progressCircular.setTag(tag);
    }

    private void hideNpcEditor() {
        Utils.hideDialog(getDialog());
        // Called from page switches and back handling, so it returns early when the editor is
        // already hidden.
        if (!isNpcOverlayShown()) {
            return;
        }
        npcLayout.setOnClickListener(null);
        npcLayout.setVisibility(View.GONE);
    }

    /**
     * Avvia la schermata dei successi.
     */
    private void openAchievements() {
        hideAccountPanel(true);
        // Closes the panel, then asks the Play Games client, with the engine's account, for the
        // achievements intent; only the success path starts it, with request code 18.
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                com.google.android.gms.games.Games.getAchievementsClient(getActivity(), controller.getAccount()).getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, 18);
                            }
                        });
            }
        });
    }

    public static String[] getOptionColumns() {
        // Five columns, matching the five values of every row that buildOptionCursor adds.
        return new String[]{"_ID", "testo", "valore", "sottotesto", "recycler_tipo_gruppo_o_figlio"};
    }

    private void showNewNpc() {
        showNpcEditor(null);
    }

    private void reloadCharactersSilently() {
        // Switches to local-list mode without refreshing the party cursor.
        loadData(Boolean.FALSE, false, 5);
    }

    private void showBetaHint() {
        showConfirmOverlay(getString(R.string.party_beta_hint_text), false, null, false, false, false, -1, false);
    }

    private void switchPartyMode(boolean isConnected) {
        // The change is computed before setPartyMode overwrites the flag it compares against.
        final boolean isChanged = isConnected != isPartyMode();
        setPartyMode(isConnected);
        // A fresh members listener is installed on every switch.
        partyAdapter.setListener(createMembersListener());
        if (isConnected) {
            // Party mode: the adapter gains header and footer, takes over partyRecycler and the
            // dice area is hidden.
            partyAdapter.setFooterEnabled(true);
            partyAdapter.enableHeader(true);
            updateRecyclerVisibility(false);
            partyRecycler.setAdapter(partyAdapter);
            diceRecycler.setVisibility(View.GONE);
            diceContainer.setVisibility(View.GONE);
            // Only an actual switch into party mode arms partyPending, which onBackPressed uses to
            // return to the list.
            if (isChanged) {
                partyPending = true;
            }
        } else {
            partyPending = false;
            partyAdapter.setFooterEnabled(false);
            partyAdapter.disableHeader();
            diceRecycler.setVisibility(View.VISIBLE);
            // Outside party mode the same partyAdapter, without header and footer, fills the
            // horizontal diceRecycler.
            diceRecycler.setAdapter(partyAdapter);
            diceContainer.setVisibility(View.VISIBLE);
            updateRecyclerVisibility(true);
            // characterCursorAdapter is null until refreshParty has delivered once;
            // applyCharacterCursor attaches it then.
            if (characterCursorAdapter != null) {
                partyRecycler.setAdapter(characterCursorAdapter);
                if (isChanged) {
                    updatePagerState();
                }
            }
        }
    }

    private void addPartyMember() {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while the engine is loading; otherwise the engine refreshes the party
                // and reports to the generic party listener.
                if (controller.isLoading()) {
                    return;
                }
                controller.tryToRefreshParty(createPartyListener(false));
            }
        });
    }

    /**
     * Espande la AppBarLayout.
     */
    private void refreshAppBar() {
        // Expands with animation.
        appBar.setExpanded(true, true);
    }

    private void confirmDeleteSelected(ArrayList ids, boolean requireConfirm) {
        // With confirmation the action mode is closed and the overlay shown; its red button calls
        // back here with requireConfirm false.
        if (requireConfirm) {
            // Mostra un overlay in cui chiede di confermare l'eliminazione.
            finishActionMode(true);
            showMultiDeleteOverlay(ids);
        } else {
            // Lascia che sia il padre a cancellarli.
            BaseDialog2.Host h = listener;
            if (h != null) {
                // Result code 4 carries id -1 and the selected ids under KEY_SELECTED_LIST; the
                // dialog is not dismissed here.
                h.onResult(4, buildSelectionBundle(-1, ids), this, getActivity());
            }
        }
    }

    private void reloadParty() {
        // Switches to party mode without refreshing the party cursor.
        loadData(Boolean.TRUE, false, 4);
    }

    private InventoryItemListener createItemListener() {
        // Listener for characterCursorAdapter: binding a row of view type 1 requests party mode;
        // clicks and long presses are not used.
        return new InventoryItemListener() {
            @Override
            public void onItemBound(int viewType, View v, RecyclerEngine.RecyclerHolder holder) {
                if (viewType == 1) {
                    loadData(Boolean.TRUE, false, 6);
                }
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder) {
                return false;
            }

            @Override
            public void onItemClick(View v, RecyclerEngine.RecyclerHolder holder) {
            }
        };
    }

    private void dismissForSettings() {
        // Reports result code 3 before dismissing, the reverse of dismissForNewCharacter.
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onResult(3, null, this, getActivity());
        }
        dismiss();
    }

    private InventoryItemListener createMembersListener() {
        return new InventoryItemListener() {
            @Override
            public void onItemBound(int viewType, View v, RecyclerEngine.RecyclerHolder holder) {
                // Actions are dispatched from onItemBound by view type, and only while in party
                // mode.
                if (!isPartyMode()) {
                    return;
                }
                int key;
                try {
                    // Without an id, key becomes -1 and the row-specific cases 6, 9, 10 and 12 do
                    // nothing.
                    key = (int) partyAdapter.getItemIdOf(holder);
                } catch (Exception e) {
                    Utils.logDebug("DialogCharacterSelector - eventiListaParty() can't find internal id");
                    key = -1;
                }
                // 6 kicks a member and 12 deletes an NPC, both after confirmation; 9 edits an NPC,
                // 10 sets its initiative from the holder's "iniziativa" extra and 13 returns to
                // the local list.
                switch (viewType) {
                    case 1:
                        startSignIn();
                        break;
                    case 2:
                        refreshCharacter();
                        break;
                    case 3:
                        openJoinDialog();
                        break;
                    case 4:
                        confirmLeaveParty(true);
                        break;
                    case 5:
                        addPartyMember();
                        break;
                    case 6:
                        if (key != -1) {
                            confirmDeleteCharacter(true, false, key);
                        }
                        break;
                    case 7:
                        syncAccount();
                        break;
                    case 9:
                        if (key != -1) {
                            showNpcEditor(key);
                        }
                        break;
                    case 10:
                        if (key != -1) {
                            setNpcValue(key, holder.getExtraString("iniziativa"));
                        }
                        break;
                    case 11:
                        showNewNpc();
                        break;
                    case 12:
                        if (key != -1) {
                            confirmDeleteCharacter(true, true, key);
                        }
                        break;
                    case 13:
                        reloadCharactersSilently();
                        break;
                    case 999:
                        showBetaHint();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder) {
                return false;
            }

            @Override
            public void onItemClick(View v, RecyclerEngine.RecyclerHolder holder) {
                // Outside party mode a tap on a type 9 row requests party mode; all further
                // handling needs party mode.
                if (holder.viewType == 9 && !isPartyMode()) {
                    reloadParty();
                }
                if (!isPartyMode()) {
                    return;
                }
                // As in the local grid, a selection with nothing left ends the action mode,
                // otherwise the menu is refreshed.
                if (partyAdapter.isSelectionActive()) {
                    if (partyAdapter.countItems(null) == 0) {
                        finishActionMode(true);
                    } else {
                        refreshActionMenu();
                    }
                }
            }
        };
    }

    private void refreshCharacter() {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while loading; the engine refreshes the character and reports to the
                // generic party listener.
                if (controller.isLoading()) {
                    return;
                }
                controller.tryToRefreshCharacter(createPartyListener(false));
            }
        });
    }

    /**
     * Converte un cursore di elementi in un cursore di opzioni.
     */
    public static Cursor buildOptionCursor(Cursor cursor, boolean showLevel, String prefix, String suffix, String header, boolean addFooter) {
        // One extra row for a non-null header and one for the footer, used only as the initial
        // capacity.
        int extraRows = header != null ? 1 : 0;
        if (addFooter) {
            extraRows++;
        }
        // Example: a 2-row input with a header and footer gives capacity 4 and rows header, two
        // items, footer.
        MatrixCursor result = new MatrixCursor(getOptionColumns(), cursor.getCount() + extraRows);
        // Null prefix and suffix become empty so they add nothing to the built text.
        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }
        if (header != null) {
            // Header row: id -1, the header as text and row type 1.
            result.addRow(new String[]{"-1", header, "", "", "1"});
        }
        // moveToFirst is false for an empty input, which is then neither read nor closed; a
        // non-empty input is closed here, so callers must not reuse it.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                int level = cursor.getInt(cursor.getColumnIndex("Livello"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // The input must have the Livello, _id, TppkCheVieneSpecializzato and Nome
                // columns.
                int specialized = cursor.getInt(cursor.getColumnIndex("TppkCheVieneSpecializzato"));
                StringBuilder builder = new StringBuilder();
                builder.append(prefix);
                builder.append(cursor.getString(cursor.getColumnIndex("Nome")));
                builder.append(suffix);
                // Example: Nome "Ranger", Livello 3, prefix "- ", suffix null, showLevel true and
                // a nonzero specialisation value give "- Ranger (3)" with value "3" and type "0";
                // a zero value drops the " (3)".
                if (showLevel && specialized != 0) {
                    builder.append(" (");
                    builder.append(level);
                    builder.append(")");
                }
                result.addRow(new String[]{"" + id, builder.toString(), "" + level, "", "0"});
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (addFooter) {
            // Footer row: id -2, empty texts and row type 7.
            result.addRow(new String[]{"-2", "", "", "", "7"});
        }
        return result;
    }

    private void openJoinDialog() {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while loading; otherwise the join-code prompt opens.
                if (controller.isLoading()) {
                    return;
                }
                joinPartyDialog();
            }
        });
    }

    /**
     * Returns a single-row cursor in the createEmptyCursor layout, for merging into character
     * lists.
     */
    public static MatrixCursor newNpcRow(int id, String name, String classes, int viewType) {
        MatrixCursor cursor = createEmptyCursor();
        // Twelve values in column order: id first, name in "nome" and "name_ascii", classes in
        // "classi" and viewType in "recycler_tipo_gruppo_o_figlio"; the rest are null.
        cursor.addRow(new String[]{"" + id, null, name, classes, null, null, null, null, "" + viewType, null, null, name});
        return cursor;
    }

    private void confirmDeleteCharacter(final boolean askConfirm, final boolean isNpc, final int key) {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while loading; the first pass asks for confirmation and the overlay's
                // button makes the second pass with askConfirm false.
                if (controller.isLoading()) {
                    return;
                }
                if (askConfirm) {
                    String message = getString(isNpc ? R.string.party_npc_delete_warn : R.string.party_kick_warn_text);
                    // isKick and isNpcDelete are always opposite here, so the overlay shows either
                    // the kick or the delete button; both confirmations end in removePlayer(key).
                    showConfirmOverlay(message, false, null, false, !isNpc, isNpc, key, false);
                    return;
                }
                controller.removePlayer(key);
            }
        });
    }

    private Cursor buildListCursor() {
        // The new-character row has id -1 and view type 9, which setupCharacterList's click
        // handler turns into dismissForNewCharacter.
        MatrixCursor newRow = newNpcRow(-1, getString(R.string.menu_new), getString(R.string.menu_new_character), 9);
        // Two database queries, passing partyId in different argument positions, followed by the
        // new-character row, so that row is always last.
        return new MergeCursor(new Cursor[]{
                CharacterDatabase.getInstance(getContext()).queryCharacters(null, "" + partyId, null, null, null, null, false, true, false),
                CharacterDatabase.getInstance(getContext()).queryCharacters(null, null, null, "" + partyId, null, null, false, true, false),
                newRow});
    }

    /**
     * Lascia il gruppo.
     *
     * @param askConfirm Indica se chiedere conferma prima di uscire.
     */
    private void confirmLeaveParty(final boolean askConfirm) {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while loading; confirmation goes through the overlay, whose leave button
                // calls back with askConfirm false.
                if (controller.isLoading()) {
                    return;
                }
                if (askConfirm) {
                    // Only the last flag, isLeave, is true, so the overlay shows the leave button.
                    showConfirmOverlay(getString(R.string.party_leave_warn_text), false, null, false, false, false, -1, true);
                    return;
                }
                controller.tryToLeaveParty();
            }
        });
    }

    /**
     * Writes a character list query (its kind, the included and excluded ids, the edition) to the
     * debug log.
     */
    public static void logQuery(int kind, String included, String excluded, int edition) {
        AppUtils.logDebug("Character list query " + kind + " in (" + included + ") out (" + excluded + ") edition " + edition);
    }

    public static MatrixCursor createEmptyCursor() {
        // Twelve columns; newNpcRow fills them in this same order.
        return new MatrixCursor(new String[]{"_id", "edizione", "nome", "classi", "dataCreazione", "noteData",
                "lastModified", "idPgPadre", "recycler_tipo_gruppo_o_figlio", "nomePgPadre", "infoAggiuntivePg",
                "name_ascii"});
    }

    private void startSignIn() {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while loading; the account panel is closed before the engine starts
                // sign-in.
                if (controller.isLoading()) {
                    return;
                }
                hideAccountPanel(true);
                controller.signIn();
            }
        });
    }

    /**
     * ids may be null; the list goes in as an Integer ArrayList, which getSelectedIdsFromBundle
     * reads back.
     */
    private Bundle buildSelectionBundle(int id, ArrayList ids) {
        Bundle data = new Bundle();
        data.putInt(KEY_CHARACTER_ID, id);
        data.putIntegerArrayList(KEY_SELECTED_LIST, ids);
        return data;
    }

    /**
     * Chiede conferma per uscire dall'account.
     *
     * @param askConfirm Indica se chiedere conferma prima del logout.
     */
    private void confirmSignOut(final boolean askConfirm) {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while loading; the first pass asks for confirmation and the overlay's
                // sign-out button calls back with askConfirm false.
                if (controller.isLoading()) {
                    return;
                }
                if (askConfirm) {
                    // isSignOut is the only true flag, which selects the sign-out button.
                    showConfirmOverlay(getString(R.string.party_signout_warning), false, null, true, false, false, -1, false);
                    return;
                }
                controller.signOut();
            }
        });
    }

    private void dismissForHandbooks() {
        BaseDialog2.Host h = listener;
        if (h != null) {
            // Reports result code 7 before dismissing.
            h.onResult(7, null, this, getActivity());
        }
        dismiss();
    }

    public static int getCharacterIdFromBundle(Bundle input) {
        // Returns 0 when the key is absent, as Bundle.getInt does by default.
        return input.getInt(KEY_CHARACTER_ID);
    }

    private void saveNpc(final Integer key) {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // Ignored while loading; name, parsed initiative and the current imageBytes are
                // sent to the engine with key null for a new NPC.
                if (controller.isLoading()) {
                    return;
                }
                controller.saveCharacter(key, npcNameField.getText().toString(),
                        Utils.parseLocaleDouble(0.0, npcInitiativeField.getText().toString()),
                        imageBytes, new DataResultListener() {
                            @Override
                            public void onResult(int eventType, boolean success, String operation, JSONArray scores, Bundle extras) {
                                // The editor closes only on success; the result is then always
                                // forwarded to the generic party listener, which reloads or shows
                                // the error.
                                if (success) {
                                    hideNpcEditor();
                                }
                                createPartyListener(false).onResult(eventType, success, operation, scores, extras);
                            }
                        });
            }
        });
    }

    private int getSelectorPage() {
        // Page index saved by onPageSelected; 0, the local list, when nothing has been saved yet.
        return getHostActivity().settings.getInt("PaginaSelettorePg", 0);
    }

    /**
     * Imposta il valore di iniziativa di un NPC.
     *
     * @param key   Chiave del personaggio.
     * @param value Iniziativa da impostare.
     */
    private void setNpcValue(final int key, String value) {
        // The value is parsed at tap time; unlike most engine actions there is no loading check
        // here.
        final double initiative = Utils.parseLocaleDouble(0.0, value);
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                controller.tryToSetValue(key, initiative, createPartyListener(false));
            }
        });
    }

    private void withController(ChangeListener callback) {
        // Every engine action goes through here: PartyEngine.getInstance receives the host
        // activity and this dialog and hands the engine to the callback.
        PartyEngine.getInstance(getHostActivity(), this, callback);
    }

    private void dismissWithSelection(ArrayList ids) {
        Bundle data = new Bundle();
        // Result code 6 is sent before the action mode ends and the dialog is dismissed.
        data.putSerializable(KEY_SELECTED_LIST, ids);
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onResult(6, data, this, getActivity());
        }
        finishActionMode(false);
        dismiss();
    }

    public static ArrayList getSelectedIdsFromBundle(Bundle input) {
        return input.getIntegerArrayList(KEY_SELECTED_LIST);
    }

    private void syncAccount() {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                if (controller.isLoading()) {
                    return;
                }
                hideAccountPanel(true);
                controller.refreshCharacters(false);
            }
        });
    }

    private RolePlayerActivity getHostActivity() {
        // The host activity must be a RolePlayerActivity.
        return (RolePlayerActivity) getActivity();
    }

    /**
     * Alterna tra la lista locale e la party.
     */
    private void togglePartyMode() {
        // From party mode the header click leaves it only when the adapter has more than one
        // member; outside party mode it requests party mode.
        if (isPartyMode()) {
            if (partyAdapter.hasMultipleMembers()) {
                reloadCharactersSilently();
            }
        } else {
            reloadParty();
        }
    }

    private void setupPages() {
        // Titles and views must be added in the same order: the list page is position 0 and the
        // party page position 1.
        TabPagerAdapter adapter = new TabPagerAdapter(getContext(), viewPager);
        viewPager.setAdapter(adapter);
        // Titoli.
        adapter.addTitle(0, getString(R.string.character_selector_title));
        adapter.addTitle(1, getString(R.string.party_title));
        // Contenuto.
        partyPage = getLayoutInflater().inflate(R.layout.character_selector_page_party, null);
        characterListPage = getLayoutInflater().inflate(R.layout.character_selector_page_list, null);
        // Pages are added list first, matching the titles above and the page indexes used
        // throughout.
        adapter.addView(characterListPage);
        adapter.addView(partyPage);
        adapter.notifyDataSetChanged();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages ends any multi-selection, moves the tab strip, saves the page
                // for the next opening and swaps the header.
                finishActionMode(false);
                tabLayout.selectTab(tabLayout.getTabAt(position));
                getHostActivity().putIntPref("PaginaSelettorePg", position);
                if (position != 0) {
                    if (position == 1) {
                        showPartyHeader();
                    }
                } else {
                    showCharacterHeader();
                }
            }
        });
        // Restores the last page saved in the preferences.
        viewPager.setCurrentItem(getSelectorPage());
    }

    private void refreshViews() {
    }

    private void initController() {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // The engine is first bound to the activity and this dialog and its state
                // refreshed.
                controller.init(getHostActivity(), CharacterSelectorDialog.this);
                controller.refreshState();
                // Not loading and allowed: local list plus party refresh; not allowed: party-mode
                // reload; still loading: nothing is requested, only needsReload is set.
                if (!controller.isLoading()) {
                    if (controller.isAllowed()) {
                        reloadCharacters();
                    } else {
                        showErrorAndReload(false, null);
                    }
                } else {
                    needsReload = true;
                }
            }
        });
    }

    private void updateRecyclerVisibility(boolean showLocal) {
    }

    private boolean isAccountPanelShown() {
        // The account panel counts as open exactly while accountText is visible; show and hide
        // toggle that view.
        return accountText.getVisibility() == View.VISIBLE;
    }

    private void updatePagerState() {
    }

    private boolean isNpcOverlayShown() {
        return npcLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Mostra o nasconde le fab e la card dell'account.
     */
    private void updateFabVisibility() {
        // Buttons and account card show only while the app bar is not collapsed and no selection
        // is active.
        if (!suppressOverlay && !characterAdapter.isSelectionActive()) {
            settingsButton.show();
            fabHandbooks.show();
            accountCard.setVisibility(View.VISIBLE);
        } else {
            settingsButton.hide();
            fabHandbooks.hide();
            // INVISIBLE keeps the card's layout space so the header does not shift.
            accountCard.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isPartyMode() {
        return partyMode;
    }

    private void joinPartyDialog() {
        ConfirmDialog.showAdapterDialog(new ConfirmDialog.ResultListener() {
                    @Override
                    public boolean onDialogResult(int which, int action, Bundle result, Dialog dialog) {
                        // The typed code is read from the "inputText" result and passed on;
                        // returning true accepts any input.
                        String code = result.getString("inputText");
                        joinParty(code);
                        return true;
                    }
                }, getHostActivity(), getString(R.string.party_join_title),
                getString(R.string.party_join_text), "",
                getString(R.string.symbol_fillable_value_long), null, null, false, true, true,
                true, false, getString(R.string.party_join_btn),
                R.style.Tasto_blu_pieno);
    }

    private void joinParty(final String code) {
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // No loading check here; the outcome arrives through onResult.
                controller.tryToJoinParty(code);
            }
        });
    }

    private void showConfirmOverlay(String message, boolean isMultiDelete, final ArrayList ids, boolean isSignOut,
                                    boolean isKick, boolean isNpcDelete, final int key, boolean isLeave) {
        overlayText.setText(message);
        // The overlay is shown, then set visible again once the enter animation's duration has
        // passed.
        charSelectorOverlay.setVisibility(View.VISIBLE);
        int delay = Utils.animateView(getContext(), charSelectorOverlay, R.anim.enter_alpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    charSelectorOverlay.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            }
        }, delay);
        // A tap on the overlay background closes it without running any action.
        charSelectorOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideConfirmOverlay();
            }
        });
        View button;
        View.OnClickListener clickListener;
        // Flags are tested in this order and the first true one wins; with none set the overlay is
        // only informational and offers the back button.
        if (isMultiDelete) {
            overlayBackButton.setVisibility(View.GONE);
            overlayRedButton.setText(R.string.menu_delete_now);
            overlayRedButton.setVisibility(View.VISIBLE);
            button = overlayRedButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each destructive button clears its own listener before acting, so a second
                    // tap during the fade cannot repeat the action.
                    overlayRedButton.setOnClickListener(null);
                    confirmDeleteSelected(ids, false);
                    hideConfirmOverlay();
                }
            };
        } else if (isSignOut) {
            overlayBackButton.setVisibility(View.GONE);
            overlayRedButton.setText(R.string.party_signout_btn);
            overlayRedButton.setVisibility(View.VISIBLE);
            button = overlayRedButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayRedButton.setOnClickListener(null);
                    confirmSignOut(false);
                    hideConfirmOverlay();
                }
            };
        } else if (isKick) {
            overlayBackButton.setVisibility(View.GONE);
            overlayRedButton.setText(R.string.party_kick_btn);
            overlayRedButton.setVisibility(View.VISIBLE);
            button = overlayRedButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayRedButton.setOnClickListener(null);
                    confirmDeleteCharacter(false, false, key);
                    hideConfirmOverlay();
                }
            };
        } else if (isNpcDelete) {
            overlayBackButton.setVisibility(View.GONE);
            overlayRedButton.setText(R.string.menu_delete);
            overlayRedButton.setVisibility(View.VISIBLE);
            button = overlayRedButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayRedButton.setOnClickListener(null);
                    confirmDeleteCharacter(false, true, key);
                    hideConfirmOverlay();
                }
            };
        } else if (isLeave) {
            overlayBackButton.setVisibility(View.GONE);
            overlayRedButton.setText(R.string.party_leave_btn);
            overlayRedButton.setVisibility(View.VISIBLE);
            button = overlayRedButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    overlayRedButton.setOnClickListener(null);
                    confirmLeaveParty(false);
                    hideConfirmOverlay();
                }
            };
        } else {
            overlayRedButton.setVisibility(View.GONE);
            overlayBackButton.setVisibility(View.VISIBLE);
            button = overlayBackButton;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideConfirmOverlay();
                }
            };
        }
        // Only the selected visible button is wired here.
        button.setOnClickListener(clickListener);
    }

    private void showMultiDeleteOverlay(ArrayList ids) {
        // Only isMultiDelete is true, so the red button deletes the given ids through
        // confirmDeleteSelected.
        showConfirmOverlay(getString(R.string.popup_confirm_delete_pg_multi_text), true, ids, false, false,
                false, -1, false);
    }

    private void hideConfirmOverlay() {
        // The background listener is removed at once; the view is set GONE only after the exit
        // animation's duration.
        charSelectorOverlay.setOnClickListener(null);
        int delay = Utils.animateView(getContext(), charSelectorOverlay, R.anim.exit_alpha);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    charSelectorOverlay.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        }, delay);
    }

    private void showGenericError() {
        // Both messages use the shared snackbar; showJoinError is chosen by
        // createPartyListener(true).
        showSnackbar(getString(R.string.party_error_generic));
    }

    private void showJoinError() {
        showSnackbar(getString(R.string.party_join_error));
    }

    public CharacterSelectorDialog open(BaseDialog2.Host host, FragmentManager manager, int pgId, String selectorKey, boolean startOnPartyPage) {
        // Not cancelable, so back presses and outside touches do not close the dialog by
        // themselves.
        setCancelable(false);
        listener = host;
        this.pgId = pgId;
        this.selectorKey = selectorKey;
        this.startOnPartyPage = startOnPartyPage;
        // Views are not bound yet; binding happens in onOverlayShown once the layout exists.
        // Returning this allows chaining.
        super.showDialog(this, R.style.MioDialog, R.layout.popup_character_selector, manager, getClass().getSimpleName(), false);
        return this;
    }

    private void showPartyPage() {
        // Animated scroll to the party page.
        viewPager.setCurrentItem(1, true);
    }

    /**
     * Imposta se la label dell'account deve restare visibile più a lungo.
     *
     * @param longDelay Valore da impostare.
     */
    public void setLongDelay(boolean longDelay) {
        // Read by updateAccountPanel to keep the label 1500 ms; the delayed label handler resets
        // it to false.
        this.longDelay = longDelay;
    }

    private void initAfterCreate() {
        // partyId is needed before any list is built, since buildListCursor and setupCharacterList
        // use it.
        partyId = CharacterDatabase.getInstance(getContext()).getCompanionId(pgId);
        setupPages();
        afterPagesSetup();
        // Must follow setupPages, because these views are looked up inside the pages it inflates.
        bindPartyViews();
    }

    private void bindViews(View view) {
        loadingBgImage = (LoadingSquareImageView) view.findViewById(R.id.loadImgBg);
        settingsButton = (FloatingActionButton) view.findViewById(R.id.bt_settings);
        fabHandbooks = (FloatingActionButton) view.findViewById(R.id.bt_handbooks);
        charSelectorOverlay = view.findViewById(R.id.char_selector_overlay_container);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        appBar = (AppBarLayout) view.findViewById(R.id.appbar);
        zenImage = (ImageView) view.findViewById(R.id.zenImg);
        // The overlay's text and buttons are looked up inside the overlay container, not the whole
        // layout.
        overlayText = (TextView) charSelectorOverlay.findViewById(R.id.txt1);
        overlayBackButton = (Button) charSelectorOverlay.findViewById(R.id.btn_back);
        overlayRedButton = (Button) charSelectorOverlay.findViewById(R.id.btn_overlay_red);
        accountCard = view.findViewById(R.id.vAccountCard);
        accountBg = view.findViewById(R.id.vAccountBg);
        accountFiller = view.findViewById(R.id.vAccountRiempitivo);
        accountFiller2 = view.findViewById(R.id.vAccountRiempitivo2);
        dialogTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        accountTitle = (TextView) view.findViewById(R.id.txtAccountTitle);
        accountText = (TextView) view.findViewById(R.id.txtAccountText);
        progressCircular = view.findViewById(R.id.progress_circular);
        accountImage = (LoadingCircleImageView) view.findViewById(R.id.imgAccount);
        logoutButton = view.findViewById(R.id.btn_logout);
        loginButton = view.findViewById(R.id.btn_login);
        syncButton = view.findViewById(R.id.btn_sync);
        achievementsButton = view.findViewById(R.id.btn_achievements);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSignOut(true);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncAccount();
            }
        });
        achievementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAchievements();
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissForSettings();
            }
        });
        fabHandbooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissForHandbooks();
            }
        });
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                // The total scroll range is cached on the first callback and not recomputed later.
                if (scrollOffset == -1) {
                    scrollOffset = layout.getTotalScrollRange();
                }
                boolean collapsed;
                // Example: with a range of 240, an offset of -240 marks the bar collapsed and
                // hides the buttons; -100 only matters if it was collapsed, otherwise it returns
                // without updating.
                if (scrollOffset + verticalOffset == 0) {
                    collapsed = true;
                } else {
                    if (!suppressOverlay) {
                        return;
                    }
                    collapsed = false;
                }
                suppressOverlay = collapsed;
                updateFabVisibility();
            }
        });
        TabLayout layout = tabLayout;
        // The saved tab is selected before the listener is added, so this selection does not
        // trigger a page change.
        layout.selectTab(layout.getTabAt(getSelectorPage()));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void bindPartyViews() {
        characterRecycler = (RecyclerView) characterListPage.findViewById(R.id.recycler1);
        partyRecycler = (RecyclerView) partyPage.findViewById(R.id.recycler2);
        diceRecycler = (RecyclerView) partyPage.findViewById(R.id.recycler3);
        partyRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Horizontal list used by diceRecycler when partyAdapter is shown outside party mode.
        diceRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        npcLayout = partyPage.findViewById(R.id.lay_NPC);
        npcImage = (LoadingCircleImageView) npcLayout.findViewById(R.id.pgIconImg);
        npcNameField = (EditText) npcLayout.findViewById(R.id.et_npc_name);
        npcInitiativeField = (EditText) npcLayout.findViewById(R.id.et_npc_initiative);
        npcSaveButton = npcLayout.findViewById(R.id.btn_npc_save);
        partyContainer = partyPage.findViewById(R.id.container_party);
        diceContainer = partyPage.findViewById(R.id.container_dice);
        partyHeader = (TextView) partyPage.findViewById(R.id.txtHeader);
        partyHeader2 = (TextView) partyPage.findViewById(R.id.txtHeader2);
        partyHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePartyMode();
            }
        });
        // A light red colour is shown when the NPC has no picture.
        npcImage.loader.setPlaceholder(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.md_red_200)));
        npcImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    /**
     * Mostra o nasconde i contenitori della pagina party.
     */
    private void updatePartyVisibility() {
        // Party mode hides the dice area and shows the member list only when the adapter has
        // members; local mode shows both containers.
        if (isPartyMode()) {
            diceContainer.setVisibility(View.GONE);
            if (partyAdapter.hasMembers()) {
                partyContainer.setVisibility(View.VISIBLE);
                partyHeader.setText(getString(R.string.party_members_short));
            } else {
                partyContainer.setVisibility(View.GONE);
            }
        } else {
            partyContainer.setVisibility(View.VISIBLE);
            diceContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResult(int eventType, boolean success, String operation, JSONArray scores, Bundle extras) {
        // Events are ignored when the dialog is not showing.
        if (!isShowing2()) {
            return;
        }
        switch (eventType) {
            case 3:
                // Event 3: success reloads the local list with a party refresh; failure falls
                // through to the party-mode reload below.
                if (success) {
                    reloadCharacters();
                    return;
                }
                break;
            case 4:
                // Event 4: failure shows the sign-out error overlay; success falls through to the
                // party-mode reload below.
                if (!success) {
                    showConfirmOverlay(getString(R.string.party_signout_error_text), false, null, false, false,
                            false, -1, false);
                    return;
                }
                break;
            case 7:
            // Events 7 and 8 use the generic party listener, 9 the join-specific one, and 10 only
            // refreshes the party cursor; any other event is ignored.
            case 8:
                createPartyListener(false).onResult(eventType, success, operation, scores, extras);
                return;
            case 9:
                createPartyListener(true).onResult(eventType, success, operation, scores, extras);
                return;
            case 10:
                refreshParty();
                return;
            default:
                return;
        }
        // Reached only by a failed event 3 or a successful event 4.
        showErrorAndReload(false, null);
    }

    public void refreshParty() {
        // Without a host activity there is nothing to query, so the call is dropped.
        if (getHostActivity() == null) {
            return;
        }
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // The party cursor goes into characterCursorAdapter through applyCharacterCursor.
                applyCharacterCursor(controller.queryParty(true));
            }
        });
    }

    public void loadData(Boolean partyModeRequested, boolean refreshPartyToo, int actionCode) {
        // Any pending reload from initController is considered done from here on.
        needsReload = false;
        // Null keeps the current mode: in party mode, loadData(null, ...) sets targetIsParty to
        // true.
        final boolean targetIsParty = partyModeRequested == null ? isPartyMode() : partyModeRequested.booleanValue();
        withController(new ChangeListener() {
            @Override
            public void onChanged(PartyEngine controller, boolean isConnected) {
                // The requested mode goes to applyPartyCursor, which can still force party mode
                // for a cursor with fewer than two rows.
                applyPartyCursor(controller.queryCharacters(2, targetIsParty, true), controller, targetIsParty);
            }
        });
        if (refreshPartyToo) {
            refreshParty();
        }
    }

    public void onCharactersDeleted(boolean showMessage) {
        // Rebuilds the local grid from the database; onOverlayShown also uses it, with no message,
        // for the first fill.
        setupCharacterList(buildListCursor());
        if (showMessage) {
            showSnackbar(getString(R.string.delete_completed));
        }
    }

    public void pickImage() {
        // Proceeds only when the permission check passes, with request code 25.
        if (Utils.checkImagePermission(getHostActivity(), 25)) {
            try {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Started from the host activity with request code 26, so the picked image is
                // delivered to the activity, not to this dialog.
                getHostActivity().startActivityForResult(pickIntent, 26);
            } catch (Exception e) {
                Utils.logMessage(getContext(), e.getMessage());
            }
        }
    }

    @Override
    public void onOverlayShown(BaseDialog2 controller, Bundle savedState) {
        // Order matters: views first, then pages, state, background, local list, engine, optional
        // page switch and finally the host notification.
        bindViews(controller.getView());
        initAfterCreate();
        if (savedState != null) {
            restoreState(savedState);
        }
        loadBackground();
        onCharactersDeleted(false);
        initController();
        // Set by open; jumps to the party page after everything is built.
        if (startOnPartyPage) {
            showPartyPage();
        }
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onOverlayShown(controller, savedState);
        }
    }

    public int getPgId() {
        return pgId;
    }

    @Override
    public void onResult(int resultCode, Bundle result, BaseDialog2 controller, Activity activity) {
        // Forwarded to the stored host unchanged; without a host the call is dropped.
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onResult(resultCode, result, controller, activity);
        }
    }

    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 controller) {
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onOverlayAttached(activity, controller);
        }
    }

    @Override
    public BaseDialog2 getOverlay() {
        // Null when there is no host.
        BaseDialog2.Host h = listener;
        if (h != null) {
            return h.getOverlay();
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes, in order, the account panel, the NPC editor and a pending party view on
        // page 1; only then does the host decide.
        if (isAccountPanelShown()) {
            hideAccountPanel(true);
            return true;
        }
        if (isNpcOverlayShown()) {
            hideNpcEditor();
            return true;
        }
        // Leaves party mode once, after an actual switch into it, and only while the party page is
        // showing.
        if (partyPending && viewPager.getCurrentItem() == 1) {
            partyPending = false;
            reloadCharactersSilently();
            return true;
        }
        BaseDialog2.Host h = listener;
        if (h != null) {
            return h.onBackPressed();
        }
        return false;
    }

    public void setNpcImage(byte[] imageData) {
        // Stored for saveNpc and shown at once; null clears the picture.
        imageBytes = imageData;
        npcImage.loader.loadFromByteArray(imageData, 1);
    }

    @Override
    public void onOverlayRestored(BaseDialog2 controller, Bundle savedState) {
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onOverlayRestored(controller, savedState);
        }
    }

    @Override
    public Bundle getOverlayState() {
        BaseDialog2.Host h = listener;
        Bundle state;
        if (h != null) {
            state = h.getOverlayState();
        } else {
            state = null;
        }
        // Never returns null: a missing host or null state yields an empty Bundle.
        return state == null ? new Bundle() : state;
    }

    @Override
    public void onOverlayDismissed() {
        BaseDialog2.Host h = listener;
        if (h != null) {
            h.onOverlayDismissed();
        }
    }

    /**
     * Aggiorna la card dell'account.
     *
     * @param loggedIn Indica se si sta facendo il login.
     * @param signedIn Indica se l'account è collegato.
     * @param name     Nome dell'account loggato.
     * @param uri      Eventuale immagine del profilo da mostrare.
     */
    public void updateAccountPanel(boolean loggedIn, final Boolean signedIn, String name, Uri uri) {
        boolean imageLoaded = false;
        if (loggedIn) {
            // Logging in closes the account panel without restoring the alpha, since it is set to
            // full below.
            hideAccountPanel(false);
        }
        // The label stays 1500 ms with longDelay, otherwise it is hidden at once when the timer
        // runs.
        int delayLabel = !longDelay ? 0 : 1500;
        int idToCheck;
        // A plain update with no name keeps the current tag, otherwise the tag is incremented.
        // Example: tag 2 and name "Ann" set tag 3; if another named update sets 4 before the timer
        // runs, the timer waiting for 3 does nothing.
        if (!loggedIn && !Utils.hasNonBlankText(name)) {
            idToCheck = Utils.parseIntFromObject(0, progressCircular.getTag());
        } else {
            idToCheck = Utils.parseIntFromObject(0, progressCircular.getTag()) + 1;
            setProgressTag(idToCheck);
        }
        if (uri != null) {
            imageUri = uri.toString();
        } else {
            imageUri = null;
        }
        // Logging in shows the connecting text; a blank name falls back to the sign-in title.
        if (loggedIn) {
            name = getString(R.string.loading_connecting_title);
        } else if (!Utils.hasNonBlankText(name)) {
            name = getString(R.string.party_signin_title);
        }
        accountTitle.setText(name);
        if (longDelay) {
            accountTitle.setVisibility(View.VISIBLE);
        }
        // Logging in: full alpha, card clicks disabled and the progress circle visible; no label
        // timer is started.
        if (loggedIn) {
            setAlphaAnimated(alphaFull, true, false, true);
            accountCard.setOnClickListener(null);
            progressCircular.setVisibility(View.VISIBLE);
        } else {
            // Otherwise the progress circle is hidden after 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressCircular.setVisibility(View.INVISIBLE);
                }
            }, 500);
            // signedIn is unboxed here, so it must not be null when loggedIn is false.
            if (!signedIn) {
                // Mostra il simbolo generico.
                setAlphaAnimated(alphaLow, true, true, true);
                accountImage.setImageDrawable(ContextCompat.getDrawable(getContext(), Utils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_account_circle, R.drawable.ic_account_circle_black_48dp)));
            } else {
                // Mostra il simbolo dell'account e prova a caricare l'immagine del profilo.
                setAlphaAnimated(alphaHigh, true, true, true);
                // Signed in with a picture: the account icon is the placeholder while the URL
                // loads; any exception falls back to the plain account icon.
                if (imageUri != null) {
                    try {
                        accountImage.loader.setPlaceholder(ContextCompat.getDrawable(getContext(), Utils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_account_circle, R.drawable.ic_account_circle_black_48dp)));
                        accountImage.loader.loadFromUrl(imageUri);
                        imageLoaded = true;
                    } catch (Exception e) {
                        Utils.logDebug("DialogCharacterSelector: " + e.getMessage());
                    }
                }
                if (!imageLoaded) {
                    accountImage.setImageDrawable(ContextCompat.getDrawable(getContext(), Utils.getAttrResourceId(getContext(), R.attr.mio_attr_drawable_icon_account, R.drawable.ic_account_black_48dp)));
                }
            }
            // The card opens the account panel with the signed-in state captured from this call.
            accountCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAccountPanel(signedIn);
                }
            });
            final int tagToCheck = idToCheck;
            // Nasconde la label solo se nel frattempo non è stata aggiornata.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Resets the tag to 0, hides the title unless the panel is open and clears
                    // longDelay, so the long delay only applies once.
                    if (Utils.parseIntFromObject(0, progressCircular.getTag()) == tagToCheck) {
                        setProgressTag(0);
                        try {
                            if (!isAccountPanelShown()) {
                                accountTitle.setVisibility(View.GONE);
                            }
                        } catch (Exception ignored) {
                        }
                        setLongDelay(false);
                    }
                }
            }, delayLabel);
        }
    }
}
