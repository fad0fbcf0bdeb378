/*
 * Lists sources from CharacterDatabase in a grid and, depending on the mode set by its factory
 * methods, lets the user pick one to assign, pick several, or browse and edit them in a sliding
 * editor panel. A factory stores sourceId, listener and mode, then shows the dialog;
 * onOverlayShown binds views, wires listeners and starts loader slot 22, whose cursor reaches
 * bindCursor. A tap on an item goes through notifyResult, which reports request code 1 to the
 * listener and then dismisses or opens the editor. Saving, updating and deleting write to the
 * database, reload the list and report codes 2, 3 and 4; confirming a multi-selection reports code
 * 5.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Locale;

public class SourceEditorDialog extends BaseDialog2 implements BaseDialog2.Host {

    /**
     * Ids handed in by forPreselected. bindCursor marks them selected when it first builds the
     * adapter in MODE_SELECT_MANY; in other modes this stays null.
     */
    private ArrayList preselectedIds = null;

    /**
     * Edition id given to the factory methods. It seeds the edition selector, the loader's edition
     * filter and new records, and fillEditor unboxes it into an int.
     */
    private Integer sourceId;

    /**
     * Host that receives every result code and every forwarded callback; each call made on it here
     * is null-checked first.
     */
    private Host listener;

    /**
     * One of the four MODE_ constants, set once in initDialog. It decides the header icons, the
     * titles, what a tap on an item does and whether editing and deleting are offered.
     */
    private byte mode;
    private final static byte MODE_ASSIGN = 1;
    private final static byte MODE_SELECT_MANY = 2;
    private final static byte MODE_BROWSE_EDITION = 3;
    private final static byte MODE_EDIT_ALL = 4;

    /**
     * True while an editor enter or exit animation runs. openEditor and closeEditor start nothing
     * new until scheduleAnimReset clears it.
     */
    private boolean animating = false;
    private boolean hasSavedSource = false;
    /**
     * Set by applySearch to the negation of the search switch. In MODE_EDIT_ALL, true makes
     * buildLoaderArgs send no edition.
     */
    private boolean onlyCurrentEdition = true;
    private boolean multiSelectEnabled = true;
    /**
     * True from the moment the search bar opens until its exit animation ends. The search box
     * watcher and the switch listener only reload while it is set.
     */
    private boolean searchActive = false;
    private String searchQuery = "";

    /**
     * Confirmation dialog from shareOrPrioritize; isDialogShowing checks it so a second share
     * request is ignored while it is up.
     */
    private Dialog dialog = null;
    /**
     * Export sheet from shareOrPrioritize; isDialogShowing checks its loading state too.
     */
    private ExportBottomSheet shareDialog = null;

    private TextView titleText;
    private TextView subtitleText;
    private TextView emptyHintText;
    private TextView infoText2;
    private TextView sourcesCountText;
    private ImageView languageDropdownIcon;
    private ImageView helpIcon;
    private ImageView searchIcon;
    private ImageView addIcon;
    private ImageView backIcon;
    private RecyclerView sourcesList;
    private View doneButton;
    private View searchCard;
    private View searchClose;
    private View infoContainer2;
    private View closeInfoButton;
    private View deleteOkButton;
    private View pageBackground;
    private View toolsContainer;
    private View editorContainer;
    private View deleteButton;
    private View editButton;
    private View editionContainer;

    private SourcesAdapter adapter;
    private SourcesLoader sourcesLoader;
    private CompoundButton searchSwitch;
    private EditText searchBox;
    private EditText nameField;
    private EditText descriptionField;
    private EditText urlField;
    private AutoCompleteSpinner languageSpinner;
    /**
     * Language codes in the same order as the spinner's labels, so a spinner item id is also an
     * index into this list.
     */
    private ArrayList languageCodes;
    private FormatEngine formatPopup;
    private ScrollView scrollView;
    private EditionSelector editionSelector;

    private String getNameText()                 { return nameField.getText().toString(); }
    private String getDescriptionText()           { return descriptionField.getText().toString(); }
    private String getUrlText()                   { return urlField.getText().toString(); }
    /**
     * Uses the spinner's selected item id directly as an index into languageCodes, so
     * initLanguageSpinner must have built that list first.
     */
    private String getSelectedLanguage()          { return (String) languageCodes.get(languageSpinner.getSelectedItemId()); }
    /**
     * These getters read the keys written by buildResultBundle and buildIdsBundle, so a listener
     * can unpack codes 1, 2, 3 and 5 with them.
     */
    public static int getSourceIdArg(Bundle bundleInfo) { return bundleInfo.getInt("idManualeCliccato"); }
    public static String getNameArg(Bundle bundleInfo)  { return bundleInfo.getString("nomeManualeCliccato"); }
    public static ArrayList getIdsArg(Bundle bundleInfo){ return (ArrayList) bundleInfo.getSerializable("idManualiCliccati"); }
    /**
     * These match the keys written by buildLoaderArgs: an absent name reads as an empty string and
     * an absent edition as null.
     */
    private String getFilterNameArg(Bundle args)  { return args.getString("filtroNome", ""); }
    private String getFilterEditionArg(Bundle args){ return args.getString("filtroEdizione", null); }

    /**
     * Loads one source into the editor fields, shown read-only. Id -1 is the orphans entry: it
     * gets fixed texts, hidden tools and the dialog's own edition. Any other id is read from
     * getBonusCursor; if no row comes back, the cursor is closed and the editor keeps its previous
     * contents. Null columns become empty strings so setText never receives null, and an unknown
     * locale falls back through indexOfLanguage.
     */
    private void fillEditor(int manual_id, String descrManuale) {
        Cursor cursor;
        String source = "";
        String description = "";
        String url = "";
        String locale = "";
        // Default edition, kept for the orphans entry; a real source overwrites it with the
        // edition stored in its row.
        int edition_id = sourceId;
        
        if (manual_id == -1) {
            source = getString(R.string.sources_editor_orphans);
            description = getString(R.string.sources_editor_tip_orphans) + getString(R.string.sources_editor_tip_assign);
            toolsContainer.setVisibility(View.INVISIBLE);
        }
        else {
            cursor = CharacterDatabase.getInstance(getContext()).getBonusCursor(manual_id);
            if(cursor.moveToFirst()){
                edition_id = cursor.getInt(cursor.getColumnIndex("ed_pk"));
                source = cursor.getString(cursor.getColumnIndex("nome"));
                description = cursor.getString(cursor.getColumnIndex("descrizione"));
                url = cursor.getString(cursor.getColumnIndex("url"));
                locale = cursor.getString(cursor.getColumnIndex("locale"));
                cursor.close();
                toolsContainer.setVisibility(View.VISIBLE);
            }
            else { cursor.close(); return; }
        }

        if (source == null) source = "";
        if (description == null) description = "";
        if (url == null) url = "";
        if (descrManuale == null) descrManuale = "";
        nameField.setText(source);
        descriptionField.setText(description);
        urlField.setText(url);
        sourcesCountText.setText(descrManuale);
        // In the read-only view, a description or URL that is empty is made invisible.
        setFieldsVisibility(false);
        languageSpinner.selectItemId(indexOfLanguage(locale));
        setEditionSelected(edition_id);
    }

    private void setEditionSelected(int edition_id) {
        editionSelector.setSelectedId(edition_id);
    }

    /**
     * Sets buttons and field states for three cases. Id -1 is fully read-only, with neither edit
     * nor delete. When not modifying or adding, fields are read-only and the edit button appears
     * only in MODE_EDIT_ALL. Otherwise the save button appears. A null id (new record) gets
     * editable fields, the preview and, in MODE_EDIT_ALL, an enabled edition selector. An existing
     * id gets editable fields, a locked edition and a delete button bound to that id.
     */
    private void updateSpinnerNonScioccoModEdit(boolean isManualeModificatoOaggiunto, Integer manual_id) {
        // The null check comes first because comparing a null Integer with -1 would unbox it and
        // throw.
        if(manual_id != null && manual_id == -1) {
            setEditorState( false, false, false);
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility( View.GONE);
        }
        else if (!isManualeModificatoOaggiunto) {
            // finito il caricamento, visualizza lista base
            setEditorState(false, false, false);
            deleteButton.setVisibility(View.GONE);
            if( isAllModeFlag() ) editButton.setVisibility(View.VISIBLE);
            else editButton.setVisibility( View.GONE);
        }
        else { // se aggiungi o modifica
            showSaveFab(manual_id);
            editButton.setVisibility(View.GONE);
            // modifica testo anteprima visibilità
            if (manual_id == null) {
                setEditorState(true, true, isEditorAllMode());
                deleteButton.setVisibility(View.GONE);
            } else {
                setEditorState( true, false, false);
                deleteButton.setVisibility(View.VISIBLE);
                // The listener is set again on each call, so delete always targets the id
                // currently open in the editor.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete("" + manual_id);
                    }
                });
            }
        }
    }

    /**
     * Switches the name, URL and language fields between editable and read-only. When editable,
     * the language dropdown icon takes the place of the sources count text; in read-only mode the
     * count comes back. The description field only changes focusability. The format panel is shown
     * with the inverse of previewVisibility when editable, and hidden otherwise.
     */
    private void setEditorState(boolean editable, boolean previewVisibility, boolean spinnerEnabled) {
        //editText
        setEditorEnabled(nameField, editable);
        setEditorEnabled(urlField, editable);
        //spinner
        setEditorEnabled(languageSpinner, editable);
        if(editable) {
            languageDropdownIcon.setVisibility(View.VISIBLE);
            sourcesCountText.setVisibility(View.INVISIBLE);
        }
        else {
            languageDropdownIcon.setVisibility(View.GONE);
            sourcesCountText.setVisibility(View.VISIBLE);
        }
        // The edition selector follows its own flag, so an existing source can be edited while its
        // edition stays locked.
        editionSelector.setEnabled(spinnerEnabled);

        //descrizione
        descriptionField.setFocusable(editable);
        descriptionField.setFocusableInTouchMode(editable);

        if(editable) formatPopup.showPanelWithText(!previewVisibility, descriptionField);
        else formatPopup.hidePreviewWith(true, descriptionField);
    }

    /**
     * Focusability is switched together with the enabled state, so a read-only field can't take
     * focus by touch or by navigation.
     */
    private void setEditorEnabled(View view, boolean enabled){
        view.setEnabled(enabled);
        view.setFocusable(enabled);
        view.setFocusableInTouchMode(enabled);
    }

    /**
     * Shows the bottom info panel with a message and optional back and confirm buttons. If the
     * panel is already visible, the call is ignored, so a second message never replaces the first.
     * onConfirm is null only when showConfirmButton is false, and every caller keeps to that.
     */
    private void showInfo(final String infoText, boolean showBackButton, boolean showConfirmButton, final View.OnClickListener onConfirm) {
        if(infoContainer2.getVisibility() == View.VISIBLE) return;
        infoContainer2.setVisibility(View.VISIBLE);

        infoText2.setText(infoText);

        if( showBackButton ) closeInfoButton.setVisibility( View.VISIBLE);
        else closeInfoButton.setVisibility( View.GONE);

        if( showConfirmButton){
            deleteOkButton.setVisibility( View.VISIBLE);
            // A new listener is set on each call, so the confirm button always runs the latest
            // onConfirm, after it has started hiding the panel.
            deleteOkButton.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    hideInfoPanel();
                    onConfirm.onClick(v);
                }
            });
        }
        else deleteOkButton.setVisibility( View.GONE);

        AppUtils.animateView( getContext(), infoContainer2, R.anim.enter_appear_from_bottom_half);
    }

    /**
     * Starts the exit animation and sets the panel to GONE once the animation ends. The result is
     * whether the panel was not GONE, so INVISIBLE also counts as shown. onBackPressed uses it to
     * consume the press at once, even though the panel disappears later.
     */
    private boolean hideInfoPanel(){
        boolean isBottomPanelVisible = (infoContainer2.getVisibility() != View.GONE);
        if(isBottomPanelVisible) {
            final int animation_duration = AppUtils.animateView( getContext(), infoContainer2, R.anim.exit_disappear_to_bottom_half);
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {try{ infoContainer2.setVisibility( View.GONE);} catch(Exception e){}}
            }, animation_duration);
        }
        return isBottomPanelVisible;
    }

    /**
     * Looks up a code's position in languageCodes and falls back to "en". For example, "xx" is not
     * in the list, so it gives the index of "en"; the result is -1 only if "en" is missing too.
     */
    private int indexOfLanguage(String language) {
        int index = languageCodes.indexOf(language);
        if (index == -1) index = languageCodes.indexOf("en");
        return index;
    }

    /**
     * Refreshes the empty hint, then picks the title and subtitle for the mode. Only MODE_ASSIGN
     * changes the title. Each mode has its own subtitle, and a blank subtitle is hidden rather
     * than left as an empty line.
     */
    private void updateTitles() {
        updateEmptyHint();
        int text_id;
        String title = getString(R.string.sources_title);
        String msg = "";
        switch (mode){
            case MODE_ASSIGN:
                title = getString( R.string.sources_assign_to);
                msg = getString(R.string.sources_choose_for_contents);
                break;

            case MODE_BROWSE_EDITION:
                text_id = R.string.sources_browser_edition_text;
                msg = getString(text_id);
                break;

            case MODE_SELECT_MANY:
                text_id = R.string.sources_choose_one_or_more;
                msg = getString(text_id);
                break;

            case MODE_EDIT_ALL:
                text_id = R.string.sources_editor_all_text;
                msg = getString(text_id);
                break;
        }
        titleText.setText(title);

        if (AppUtils.hasNonBlankText(msg)) {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(msg);
        } else subtitleText.setVisibility(View.GONE);
    }

    /**
     * Only turns icons on; any icon not named for a mode keeps the visibility it already had.
     * MODE_SELECT_MANY shows just the done button, assign and browse modes show help and add, and
     * MODE_EDIT_ALL also shows search.
     */
    private void updateHeaderIcons() {
        switch (mode){
            case MODE_ASSIGN:
            case MODE_BROWSE_EDITION:
                helpIcon.setVisibility(View.VISIBLE);
                addIcon.setVisibility(View.VISIBLE);
                break;

            case MODE_SELECT_MANY:
                doneButton.setVisibility(View.VISIBLE);
                break;

            case MODE_EDIT_ALL:
                helpIcon.setVisibility(View.VISIBLE);
                addIcon.setVisibility(View.VISIBLE);
                searchIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fills languageCodes and the label list side by side from the languages array, so position i
     * in both lists is the same language. For example, code "en" becomes "[EN] " followed by
     * Locale's display name for it in the default locale, such as "[EN] English".
     */
    private void initLanguageSpinner() {
        Resources res =  getContext().getResources();
        String[] languages = res.getStringArray(R.array.languages);
        languageCodes = new ArrayList<String>();
        ArrayList languageStrings = new ArrayList<String>();
        for (int i = 0; i < languages.length; i++) {
            String lang = languages[i];
            Locale locale2 = new Locale(lang);
            String language = locale2.getDisplayLanguage();
            languageStrings.add(i, "[" + lang.toUpperCase() + "] " + language);
            languageCodes.add(i, lang);
        }
        languageSpinner.setItems(getActivity(), getDialog(), false, null, languageStrings);
    }

    /**
     * Reads the device's first locale, from getLocales on API 24 and up or from the older locale
     * field below that. It maps the language code through indexOfLanguage, and prepareNewEditor
     * uses the result to preselect a language.
     */
    private int getLanguageIndex(){
        Configuration conf = getContext().getResources().getConfiguration();
        Locale current;
        if (AppUtils.isApiAtLeast(24)) current = conf.getLocales().get(0);
        else current = conf.locale;
        String language = current.getLanguage();
        return indexOfLanguage(language);
    }

    /**
     * Binds the format engine to the description field and to the format views inside the editor
     * panel, so bindViews must run first.
     */
    private void initFormatPopup(){
        formatPopup = new FormatEngine(getAppCompatActivity());
        formatPopup.configureDefault(descriptionField,
                editorContainer.findViewById(R.id.format_container),
                editorContainer.findViewById(R.id.format_filler_bg),
                false, false);
    }

    /**
     * The selector sits inside editionContainer and starts on the dialog's edition; it is built
     * only in browse and all modes.
     */
    private void initEditionSelector() {
        editionSelector = new EditionSelector(getActivity(), getDialog(),
                true, editionContainer, sourceId, null);
    }

    /**
     * Sets the animating flag; openEditor and closeEditor both call this before starting an
     * animation.
     */
    private void markEditorShown() { animating = true; }

    private boolean isAnimating() { return animating; }

    private boolean isEditorShown() { return editorContainer.getVisibility() == View.VISIBLE; }

    /**
     * Hides the editor panel and its dimmed background with exit animations. On a back press, if
     * hideOverlayIfVisible reports true, nothing else happens. The method returns true whenever
     * the editor was shown, even if an animation is already running and nothing new starts, so a
     * back press during an animation is still consumed. False tells onBackPressed to pass the
     * press on.
     */
    private boolean closeEditor(boolean backPressed) {
        if (backPressed && hideOverlayIfVisible()) return true;
        // Listeners are dropped before the visibility check, so clearOverlay runs even when the
        // editor is already closed.
        setEditorListeners(false);

        if (isEditorShown()) {
            if (!isAnimating()) {
                markEditorShown();
                KeyboardLayoutListener.hideKeyboard(getDialog().getContext(), getDialog().getCurrentFocus());
                final int duration = AppUtils.animateView(getContext(), editorContainer, R.anim.exit_slide_to_right_simple);
                new Handler().postDelayed(new Runnable() {
                    // The animating flag clears only once the editor is GONE, so a reopen can't
                    // start during the exit.
                    @Override public void run() { editorContainer.setVisibility(View.GONE); scheduleAnimReset(0);}
                }, duration);

                final int duration2 = AppUtils.animateView(getContext(), pageBackground, R.anim.exit_alpha);
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() { pageBackground.setVisibility(View.GONE); }
                }, duration2);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the editor and background with enter animations, unless an animation is running or the
     * editor is already open. The flag clears after the editor's enter duration.
     */
    private void openEditor() {
        if( !isAnimating() && !isEditorShown()){
            markEditorShown();
            editorContainer.setVisibility(View.VISIBLE);
            pageBackground.setVisibility(View.VISIBLE);
            final int duration = AppUtils.animateView(getContext(), editorContainer, R.anim.enter_slide_from_right);
            AppUtils.animateView(getContext(), pageBackground, R.anim.enter_alpha);
            scheduleAnimReset(duration);
        }
    }

    /**
     * The description and URL are always visible when creating or editing; otherwise they show
     * only if they hold text. INVISIBLE keeps an empty field's layout space.
     */
    private void setFieldsVisibility(boolean create_new){
        if( create_new || AppUtils.hasText( descriptionField.getText()) ) descriptionField.setVisibility(View.VISIBLE);
        else descriptionField.setVisibility(View.INVISIBLE);

        if( create_new || AppUtils.hasText( urlField.getText()) ) urlField.setVisibility(View.VISIBLE);
        else urlField.setVisibility(View.INVISIBLE);
    }

    /**
     * Opening raises the keyboard, resets the search without reloading, animates the card in and
     * sets searchActive last, because resetSearch clears it. Closing runs only while searchActive
     * is set. After the exit animation, the card is hidden and the reset reloads the list with no
     * filters.
     */
    private void setSearchBarVisible(boolean make_visible) {
        if (make_visible && !isSearchBarShown()){
            AppUtils.showKeyboard( getContext(), searchBox);
            resetSearch(false);
            searchCard.setVisibility( View.VISIBLE);
            AppUtils.animateEnter(getContext(), searchCard, 0);
            searchActive = true;
        }
        else if(!make_visible && searchActive) {
            AppUtils.hideDialog(getDialog());
            int duration = AppUtils.animateExit(getContext(), searchCard, 0);
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { searchCard.setVisibility( View.GONE); resetSearch( true);}
            }, duration);
        }
    }

    private boolean isSearchBarShown() { return searchCard.getVisibility() == View.VISIBLE; }

    /**
     * searchActive is cleared before the box and switch are reset, so their listeners, which act
     * only while it is set, trigger no reloads. With can_reload, one reload with the cleared
     * filters runs at the end.
     */
    private void resetSearch(boolean can_reload) {
        searchActive = false;
        searchQuery = "";
        onlyCurrentEdition = true;
        searchBox.setText("");
        searchSwitch.setChecked(false);
        if(can_reload) applySearch();
    }

    private boolean isEditorBusy(){ return false;}

    /**
     * True while the share confirmation dialog or the export sheet's loading state is up;
     * shareOrPrioritize then ignores new requests.
     */
    private boolean isDialogShowing() {
        boolean isShowingFragment = dialog != null && dialog.isShowing();
        boolean isShowingBottomSheet = shareDialog != null && shareDialog.isLoadingShowing();
        return isShowingFragment || isShowingBottomSheet;
    }

    /**
     * True in browse and all modes, where long-press multi-selection and the selection branch of a
     * tap on an item apply.
     */
    private boolean isBrowserOrAll() { return mode == MODE_BROWSE_EDITION || mode == MODE_EDIT_ALL; }

    private boolean isAllMode() { return mode == MODE_EDIT_ALL; }

    private boolean isEditorAllMode() { return mode == MODE_EDIT_ALL; }

    private boolean isManageMode() { return mode == MODE_EDIT_ALL; }

    private boolean isBrowserMode() { return mode == MODE_BROWSE_EDITION || mode == MODE_EDIT_ALL; }

    private boolean isNotAssignMode() { return mode != MODE_ASSIGN; }

    /**
     * True only in MODE_EDIT_ALL with the search switch unchecked. In that state buildLoaderArgs
     * sends no edition, so the list spans every edition; in every other case the dialog's edition
     * is sent.
     */
    private boolean isFilteredByEdition(){ return onlyCurrentEdition && isAllMode(); }

    /**
     * True when the edition is sent and sourceId is 0 or more; updateEmptyHint then suggests
     * creating a source in this edition.
     */
    private boolean hasPreselectedEdition() { return !isFilteredByEdition() && sourceId != null && sourceId >= 0; }

    /**
     * A search counts as filtering only while the bar is open and it either has non-blank text or
     * keeps the edition.
     */
    private boolean hasActiveFilter() { return searchActive && (AppUtils.hasNonBlankText( searchQuery) || hasPreselectedEdition()); }

    /**
     * Multi-select is offered only in MODE_EDIT_ALL with no active search filter. The value goes
     * to the list query on each load.
     */
    private boolean canMultiselect() { return multiSelectEnabled && isManageModeFlag() && !hasActiveFilter(); }

    /**
     * A blank name is never available. source_id is the record being edited, or null for a new
     * one. The name is passed as it is, since findSourceId quotes it itself.
     */
    private boolean isNameAvailable(Integer source_id){
        String name = getNameText();
        if( !AppUtils.hasNonBlankText(name)) return false;
        // The dialog's edition and the record's id are passed along with the name, and a null
        // result is read as the name being free.
        Integer foundDbId = CharacterDatabase.getInstance(getContext()).findSourceId(name, sourceId, source_id);
        return foundDbId == null;
    }

    /**
     * Example: sourceId 7 in MODE_BROWSE_EDITION gives edition "7". In MODE_EDIT_ALL with the
     * switch unchecked it gives null, which transformCursor turns into no edition filter. The name
     * filter is searchQuery, which is empty while no search is active.
     */
    private Bundle buildLoaderArgs(){
        Bundle args = new Bundle();
        String edition = "" + sourceId;
        if( isFilteredByEdition()) edition = null;
        args.putString("filtroNome", this.searchQuery);
        args.putString("filtroEdizione", edition);
        return args;
    }

    /**
     * Result bundle for codes 1, 2 and 3; getSourceIdArg and getNameArg read it back.
     */
    private static Bundle buildResultBundle( int manual_id, String manual_name, boolean isSelected) {
        Bundle bundleOutput = new Bundle();
        bundleOutput.putInt("idManualeCliccato", manual_id);
        bundleOutput.putString("nomeManualeCliccato", manual_name);
        bundleOutput.putBoolean("isSelezionato", isSelected);
        return bundleOutput;
    }

    /**
     * Result bundle for code 5, holding the selected ids as a Serializable list that getIdsArg
     * reads back.
     */
    private static Bundle buildIdsBundle(ArrayList manualiCliccati){
        Bundle bundleOutput = new Bundle();
        bundleOutput.putSerializable("idManualiCliccati", manualiCliccati);
        return bundleOutput;
    }

    /**
     * Reports the tapped source as code 1 before acting on it, so in MODE_ASSIGN the listener has
     * handled the pick before the dialog dismisses. Browse and all modes then open the editor on
     * that source, and MODE_SELECT_MANY does nothing more.
     */
    private void notifyResult(int sourceId, String sourceName, boolean isSelected, int sourceCount, String sourceDescr){
        if(listener != null) listener.onResult(1,
                buildResultBundle(sourceId, sourceName, isSelected), self(), getActivity());

        switch(mode)  {
            case MODE_ASSIGN:
                dismiss();
                break;
            case MODE_EDIT_ALL: case MODE_BROWSE_EDITION:
                onSourceSelectedResult(sourceId, sourceCount, sourceDescr);
                break;
        }
    }

    /**
     * Fields are set before showDialogInternal because isNotAssignMode is evaluated for that call
     * and onOverlayShown reads mode, sourceId and listener.
     */
    private SourceEditorDialog initDialog(Host listener, FragmentManager fragmentManager, Integer sourceId, byte mode){
        this.sourceId = sourceId;
        this.listener = listener;
        this.mode = mode;
        super.showDialogInternal(this, R.style.MioDialog, R.layout.popup_source_editor, fragmentManager, getClass().getSimpleName(), false, isNotAssignMode());
        return this;
    }

    /**
     * Full management mode: add, help and search icons, editing of existing sources and deleting.
     */
    public SourceEditorDialog forAllSources(Host listener, FragmentManager fragmentManager, final int edition_id) {
        return initDialog(listener, fragmentManager, edition_id, MODE_EDIT_ALL);
    }

    /**
     * Browse mode: sources can be listed, shared and added, but confirmDelete refuses deletes
     * outside MODE_EDIT_ALL.
     */
    public SourceEditorDialog forEditionBrowse(Host listener, FragmentManager fragmentManager, final int edition_id) {
        return initDialog(listener, fragmentManager, edition_id, MODE_BROWSE_EDITION);
    }

    /**
     * preselectedIds must be stored before initDialog, because bindCursor reads it when the first
     * non-empty cursor arrives.
     */
    public SourceEditorDialog forPreselected(Host listener, FragmentManager fragmentManager, Integer edition_id, ArrayList preselectedIds) {
        this.preselectedIds  = preselectedIds;
        return initDialog(listener, fragmentManager, edition_id, MODE_SELECT_MANY);
    }

    /**
     * Builds an assign-mode dialog whose own listener handles only code 1. The context and
     * fragment manager come from main_fragment when it is non-null and from internal_activity
     * otherwise, so at least one of them must be given.
     */
    public static SourceEditorDialog create(String charClass, int charEdition, ArrayList charSources, final RolePlayerActivity internal_activity,
                                            final DialogFragment main_fragment, final SelectionListener callback) {
        final String key = charClass;
        final ArrayList ids = charSources;
        final int sourceId = charEdition;

        final Context context;
        final FragmentManager fragmentManager;
        if(main_fragment != null) {
            context  = main_fragment.getContext();
            fragmentManager  = main_fragment.getChildFragmentManager();
        }
        else{
            context  = internal_activity ;
            fragmentManager  = internal_activity.getSupportFragmentManager();
        }

        final Host listener = new Host(){
            @Override public void onOverlayShown(BaseDialog2 overlay, Bundle savedInstanceState) {}
            @Override public void onOverlayAttached(Activity activity, BaseDialog2 overlay) {}
            @Override public void onOverlayDismissed() {}
            @Override public BaseDialog2 getOverlay() { return null;}
            @Override public boolean onBackPressed() { return false; }
            @Override public void onOverlayRestored(BaseDialog2 overlay, Bundle savedInstanceState) {}
            @Override public Bundle getOverlayState() { return null; }

            @Override
            public void onResult(int requestCode, Bundle resultBundle, BaseDialog2 overlay, Activity activity) {
                // On a pick, the chosen source id is applied to key and the joined ids in the
                // database. A confirmation then appears in the fragment's dialog or as a snackbar,
                // the achievements advance, and callback gets the id and name. Other codes are
                // ignored.
                if( requestCode == 1 ){
                    int source_id_clicked = getSourceIdArg(resultBundle);
                    String source_name_clicked = getNameArg(resultBundle);
                    CharacterDatabase.getInstance(context).applyImportFix(key, AppUtils.joinIntList(ids), source_id_clicked);
                    String message = context.getString(R.string.sources_assigned_to) + " " + source_name_clicked;
                    if(main_fragment != null) AppUtils.showDialogMessage( main_fragment.getDialog(), message, true);
                    else AppUtils.showSnackbarShort( internal_activity, message, true);
                    grantAssignAchievements(context);
                    callback.onItemSelected(source_id_clicked, source_name_clicked);
                }
            }
        };
        return new SourceEditorDialog().initDialog( listener, fragmentManager, sourceId, MODE_ASSIGN);
    }

    /**
     * Binds an auto-complete spinner to the sources of one edition and key, and makes anchor open
     * the browse dialog. Nothing happens unless both anchor and spinner are given. ShareCallback
     * calls this again after an add, update or delete, which replaces the adapter and all three
     * listeners.
     */
    public static void bindManualiSpinner(final Activity activity, final Dialog dialog, final AutoCompleteSpinnerManuali spinner,
                                          final View anchor, final int editionId, final String key,
                                          final FragmentManager fragmentManager, final Host listener) {
        if (anchor != null && spinner != null) {
            spinner.setAdapterWithFilter(activity, dialog, true, new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // A null constraint is kept as null rather than becoming the text "null".
                    String filter = constraint != null ? constraint.toString() : null;
                    return CharacterDatabase.getInstance(activity).getSourcesFilterCursor(editionId, filter, key, activity);
                }
            }, R.layout.spinner_item_singleline_withtag_complementary,
                    new String[]{"nome", "locale"},
                    new int[]{R.id.text1, R.id.text2});
            // A long press only shows a toast with the label; returning true stops it from also
            // counting as a click.
            anchor.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Context context = activity;
                    AppUtils.showToast(context, context.getString(R.string.sources_editor_open_label));
                    return true;
                }
            });
            // The listener keeps every argument, so ShareCallback can repeat this binding after
            // the dialog changes sources.
            anchor.setOnClickListener(new ShareClickListener(activity, dialog, spinner, anchor, editionId, key, fragmentManager, listener));
            spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // -2 is the id of the "none" entry
                    if (id == -2L) {
                        spinner.selectItemWithRestrictedWarning(-1, false);
                    }
                }
            });
        }
    }

    private boolean isAllModeFlag(){ return mode == MODE_EDIT_ALL; }

    private boolean isManageModeFlag(){ return mode == MODE_EDIT_ALL; }

    /**
     * Opens the editor for a tapped item or for a new source. Null prepares a blank editable form.
     * Id -1, the orphans entry, is shown read-only with no edit button. Any other id is shown
     * read-only with an edit button that switches to editable fields for that id. Both non-null
     * cases get the browse button for that source and its count.
     */
    private void onSourceSelectedResult(Integer source_id, int sourceCount, String sourceDescr) {
        if (source_id == null) {
            prepareNewEditor();
            hasSavedSource = false;
            updateEditorButtons(true, null);
            setEditorListeners(true);
        } else {
            // se effettiva definizione, vai con l'editor
            if (source_id == -1) {
                fillEditor(source_id, sourceDescr);
                hasSavedSource = false;
                updateEditorButtons(false, -1);
            }
            else {            // se aggiungi o modifica
                fillEditor( source_id, sourceDescr);
                hasSavedSource = true;
                updateEditorButtons(false, null);
                // The listener is set again on each open, so the button edits the source currently
                // shown.
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFieldsVisibility(true);
                        updateEditorButtons(true, source_id);
                        setEditorListeners(true);
                    }
                });
            }
            showBrowseFab(source_id, sourceCount);
        }
        // Any open info panel is hidden before the editor slides in.
        hideInfoPanel();
        openEditor();
    }

    /**
     * Wires the header, search and editor navigation listeners; every view used here comes from
     * bindViews.
     */
    private void bindClickListeners() {
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo(getString(R.string.sources_editor_tip_assign) + getString(R.string.sources_editor_tip_restriction),
                        true, false, null);
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchBarVisible(true);
            }
        });
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchBarVisible(false);
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            // Typing reloads only while the bar is open; resetSearch relies on this to clear the
            // box without reloads.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if(searchActive) applySearch();}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        searchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(searchActive) applySearch();
            }
        });
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null id with count 0 opens a blank editor for a new source.
                onSourceSelectedResult(null, 0, null);
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if( isEditorBusy()) return;
                // Passing true lets hideOverlayIfVisible act before the editor itself closes.
                closeEditor( true);
            }
        });
        pageBackground.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                closeEditor( true);
            }
        });
        doneButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) { confirmSelected(); }
        });

    }

    private void applySearch() {
        // A checked switch sets onlyCurrentEdition to false, which in MODE_EDIT_ALL keeps the
        // dialog's edition in the query (see isFilteredByEdition).
        onlyCurrentEdition = !searchSwitch.isChecked();
        // The query text goes into the loader args as it is: the list query quotes it itself.
        searchQuery = searchBox.getText().toString();
        // The hint is refreshed before the reload, so an empty result already shows text that
        // matches the new filters.
        updateEmptyHint();
        reloadSources( true);
    }

    /**
     * The hint starts with a symbol line and then explains the empty list: no matches for the
     * search, none in this edition with a suggestion to create one, or none at all.
     */
    private void updateEmptyHint(){
        String text = AppUtils.appendNewline(getString(R.string.symbol_cuteface_nothinghere));
        text += hasActiveFilter() ?
                getString(R.string.sources_none_in_search_params) : hasPreselectedEdition() ?
                getString(R.string.sources_none_in_edition_create) : getString(R.string.sources_none_create);
        emptyHintText .setText(text);
    }

    /**
     * Sends the adapter's selected ids as code 5 and closes; it is reached through the done
     * button, which only MODE_SELECT_MANY shows.
     */
    private void confirmSelected() {
        if(listener != null) listener.onResult(5,
                buildIdsBundle( adapter.getSelectedIds()), this, getActivity());
        dismiss();
    }

    /**
     * With showLoading true, slot 22 is only notified, so its loader reloads. If no load has
     * finished yet, sourcesLoader is null and the reload runs with the previous args. With false, the loader is destroyed and
     * started fresh with the current args.
     */
    private void reloadSources(boolean showLoading){
        if(showLoading){
            if(sourcesLoader != null) sourcesLoader.setArgs(buildLoaderArgs());
            SourcesLoader.notifySlots(getContext().getApplicationContext(), 22);
            return;
        }

        SourcesLoader.destroyLoader(LoaderManager.getInstance( getAppCompatActivity()), 22);
        SourcesLoader.initLoader(getAppCompatActivity().getSupportLoaderManager(), getContext().getApplicationContext(), 22,
                null, new SourcesLoader.QueryCallback(){
            @Override
            public Cursor transformCursor(Cursor cursor, Bundle queryArgs) {
                // The query uses the args stored in the loader, not the dialog fields, so a
                // notify-only reload uses whatever setArgs last stored.
                String name = getFilterNameArg( queryArgs);
                Integer edition_id = AppUtils.parseIntOr( -1, getFilterEditionArg( queryArgs));
                // -1, also the fallback given to parseIntOr, means no edition filter.
                if( edition_id == -1 ) edition_id = null;
                // canMultiselect is read at query time, so the search state at that moment decides
                // it.
                Cursor cursorBioSources = CharacterDatabase.getInstance(getContext()).getCharacterCursor(edition_id, name, canMultiselect(), getContext());
                return cursorBioSources;
            }
            @Override
            public void onResult(SourcesLoader loader, Cursor cursorBioSources) {
                // The loader is kept so later notify-only reloads can update its args.
                sourcesLoader = loader;
                bindCursor(cursorBioSources);
            }
        }, false, buildLoaderArgs(), new long[]{0,0,0});
    }

    private void initFormatFields(){ initFormatPopup(); }

    private void restoreState(Bundle savedInstanceState){  }

    /**
     * Looks up the views on each show. Editor widgets are searched inside editorContainer, so in
     * popup_source_editor they must be its descendants.
     */
    private void bindViews(View contentView) {
        // header views
        titleText = (TextView) contentView.findViewById( R.id.txt1);
        subtitleText = (TextView) contentView.findViewById( R.id.txt3);
        emptyHintText = (TextView) contentView.findViewById(R.id.txtZenHint);
        languageDropdownIcon = (ImageView) contentView.findViewById(R.id.imgLanguageDropdown);
        helpIcon = (ImageView) contentView.findViewById( R.id.imgHelp);
        searchIcon = (ImageView) contentView.findViewById(R.id.imgSearch);
        addIcon = (ImageView) contentView.findViewById(R.id.imgAdd);

        // fragment content views
        sourcesList = (RecyclerView) contentView.findViewById( R.id.popup_lista);
        scrollView = (ScrollView) contentView.findViewById( R.id.scrollTxtOver);
        doneButton = contentView.findViewById(R.id.imgDone);

        // navigation panel views from main layout
        searchCard = contentView.findViewById( R.id.search_card);
        searchSwitch = (CompoundButton) contentView.findViewById(R.id.search_switch1);
        searchBox = (EditText) contentView.findViewById(R.id.search_box);
        searchClose = contentView.findViewById(R.id.search_close);
        infoContainer2 = contentView.findViewById( R.id.info_container);
        infoText2 = (TextView) contentView.findViewById( R.id.info_text);
        closeInfoButton = contentView.findViewById( R.id.btn_close_info);
        deleteOkButton = contentView.findViewById( R.id.btn_delete_ok);

        pageBackground = contentView.findViewById(R.id.pageBg);

        // source editor panel views from main layout
        editorContainer = contentView.findViewById( R.id.layEditSource);
        toolsContainer = editorContainer.findViewById(R.id.vSourcesTools);
        backIcon = (ImageView) editorContainer.findViewById( R.id.imgBack);
        deleteButton = editorContainer.findViewById(R.id.imgDelete);
        editButton = editorContainer.findViewById( R.id.imgEdit);
        nameField = (EditText) editorContainer.findViewById( R.id.edtxt1);
        descriptionField = (EditText) editorContainer.findViewById( R.id.edtxt2);
        urlField = (EditText) editorContainer.findViewById( R.id.edtxt3);
        sourcesCountText = (TextView) editorContainer.findViewById( R.id.txtSourcesCount);
        languageSpinner = (AutoCompleteSpinner) editorContainer.findViewById( R.id.sp_language);
        editionContainer = editorContainer.findViewById(R.id.editionSelectorContainer);
    }

    /**
     * Shows the cursor in the grid, or the empty hint when the cursor is null or has no rows. The
     * adapter, its item listener and the grid layout are built only for the first non-empty
     * cursor, and later cursors are swapped in. This means MODE_SELECT_MANY preselection is
     * applied once.
     */
    private void bindCursor(Cursor cursorBioSources){
        if (cursorBioSources!= null && cursorBioSources.moveToFirst()) {
            emptyHintText.setVisibility( View.GONE);
            sourcesList.setVisibility( View.VISIBLE);

            if(adapter != null) adapter.swapCursor(cursorBioSources,false, true, false);
            else{
                adapter = new SourcesAdapter(getContext(), false, cursorBioSources);
                adapter.setItemListener(new InventoryItemListener(){
                    @Override public void onItemBound(int position, View itemView, RecyclerEngine.RecyclerHolder viewHolder) {  }

                    @Override
                    public boolean onItemLongClick(View itemView, final RecyclerEngine.RecyclerHolder viewHolder2) {
                        // Multi-selection starts only in browse and all modes, only when none is
                        // active, and only on items of view type 0 for which containsChildren(1)
                        // is false.
                        if(!isBrowserOrAll()) return false;
                        if(adapter.isSelectionActive() || viewHolder2.containsChildren(1)
                                || viewHolder2.viewType != 0) return false;
                        // Creating the action mode selects the pressed item, and destroying it
                        // clears the selection.
                        startActionMode(new ActionModeCallback(){
                            @Override public void onDestroyActionMode(ToolbarCustom toolbar,  boolean noSelection) { adapter.clearSelection( true );}

                            @Override
                            public boolean onPrepareActionMode(ToolbarCustom toolbar, Menu menu) {
                                int quanti = adapter.getSelectedCount();
                                toolbar.setTitle( R.string.multiselection_title);
                                toolbar.setSubtitle( getString( R.string.multiselection_currently) + " " + quanti);
                                return true;
                            }

                            @Override
                            public boolean onCreateActionMode(ToolbarCustom cActionMode, Menu actionMenu) {
                                adapter.setSelectionWithIncluded(viewHolder2, null, 1);
                                actionMenu.clear();
                                cActionMode.inflateMenu(R.menu.menu_action_sources);
                                // Delete is visible only in MODE_EDIT_ALL; share stays in the
                                // menu.
                                actionMenu.findItem(R.id.menu_delete).setVisible(mode == MODE_EDIT_ALL);
                                return true;
                            }

                            @Override
                            public boolean onActionItemClicked(ToolbarCustom totalToolbar, MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_delete:
                                        ArrayList selectedIds = adapter.getSelectedIds();
                                        // Ids are joined into one string, the same form that
                                        // confirmDelete and shareOrPrioritize receive for a single
                                        // id.
                                        confirmDelete(AppUtils.joinIntList( selectedIds));
                                        break;
                                    case R.id.menu_share:
                                        ArrayList selectedIds2 = adapter.getSelectedIds();
                                        shareOrPrioritize(AppUtils.joinIntList( selectedIds2), false, null);
                                        break;
                                }
                                return true;
                            }
                        });
                        return true;
                    }

                    @Override
                    public void onItemClick(View itemView, RecyclerEngine.RecyclerHolder viewHolder) {
                        // view type 9 is the info button row
                        if(viewHolder.viewType == 9){
                            openSettings();
                            return;
                        }
                        // While selecting, a tap on an item opens nothing: an empty selection ends
                        // the action mode, and otherwise the menu and its count are refreshed.
                        if(isBrowserOrAll() && adapter.isSelectionActive()){
                            if(adapter.getSelectedCount() == 0) finishActionMode( true);
                            else refreshActionMenu();
                            return;
                        }
                        long result;
                        // The name comes from the holder's title view. The count text and count
                        // come from extras stored on the holder, with the count defaulting to 0.
                        String name = ((SourcesAdapter.SourceHolder)viewHolder).titleHolder.getText().toString();
                        boolean isSelected = adapter.isSelectionActive() && adapter.isHolderSelected(viewHolder);
                        String descr = viewHolder.getExtraString("countTxt");
                        int count = viewHolder.getExtraInt("count", 0);;
                        // If the id can't be read, the tap is only logged and ignored.
                        try{ result = adapter.getItemIdOf( viewHolder);}
                        catch(Exception e){ AppUtils.logDebug(e.getMessage()); return; }
                        // The long id is narrowed to int for the result bundle.
                        notifyResult((int) result, name, isSelected, count, descr );
                    }
                });

                // The column count comes from an integer resource, so it can vary with the screen
                // configuration.
                int spanCount = getResources().getInteger(R.integer.span_colonne_manuali);
                sourcesList.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
                sourcesList.setAdapter( adapter);
                if(mode == MODE_SELECT_MANY)
                    adapter.setSelection(null, preselectedIds);
            }
        }
        else {  // no data to show on screen
            emptyHintText.setVisibility( View.VISIBLE);
            sourcesList.setVisibility( View.INVISIBLE);
        }
    }

    /**
     * Resets the editor for a new source: tools and all fields are visible and empty, the language
     * comes from the device locale and the edition is the dialog's.
     */
    private void prepareNewEditor(){
        toolsContainer.setVisibility(View.VISIBLE);
        setFieldsVisibility(true);

        nameField.setText("");
        descriptionField.setText("");
        urlField.setText("");
        languageSpinner.selectItemId(getLanguageIndex());
        setEditionSelected(sourceId);
    }

    /**
     * With true, an overlay is created whose tap marks the form clean and closes the editor
     * without the back-press path. The three text fields and the language spinner are watched, and
     * the dirty flag is reset last so the form starts clean. With false, only clearOverlay runs.
     */
    private void setEditorListeners(boolean keep_active){
        if(keep_active){
            createOverlayWithListener(new View.OnClickListener() {
                @Override public void onClick(View v) { setDirty(false); closeEditor( false); }
            });
            watchEditText( nameField);
            watchEditText( descriptionField);
            watchEditText( urlField);
            watchSpinner( languageSpinner);
            setDirty(false);
        }
        else clearOverlay();
    }

    /**
     * Passes create_new straight to updateSpinnerNonScioccoModEdit as its modified-or-added flag.
     */
    private void updateEditorButtons(boolean create_new, Integer source_id) {
        updateSpinnerNonScioccoModEdit( create_new, source_id);
    }

    /**
     * Makes the big button green with a save icon. Only action code 1 is handled: a null id saves
     * a new source, and otherwise the captured id is updated.
     */
    private void showSaveFab(Integer source_id) {
        extraOverlay = new FabController().setGreenStyle( getContext(),
                (CardView) getDialog().findViewById(R.id.big_fab), R.drawable.ic_save_white_48dp, R.string.menu_save,
                null, false, false).setListener( new FabController.ActionListener() {
            @Override public boolean onAction(int actionCode, Bundle actionArgs) {
                if( actionCode != 1 ) return false;
                if(source_id == null) saveSource();
                else updateExistingSource( source_id);
                return true;
            }});
    }

    /**
     * Makes the big button blue with a browse icon; action code 1 shares the shown source through
     * onBatchSelected.
     */
    private void showBrowseFab(int source_id, int sourceCount) {
        extraOverlay = new FabController().setBlueStyle( getContext(),
                (CardView) getDialog().findViewById(R.id.big_fab), R.drawable.ic_manuali_white_48, R.string.menu_browse,
                null, false, false).setListener( new FabController.ActionListener() {
            @Override public boolean onAction(int actionCode, Bundle actionArgs) {
                if( actionCode != 1 ) return false;
                onBatchSelected( source_id, sourceCount);
                return true;
            }});
    }

    private void openSettings() {
        SettingsActivity.launch(getActivity());
    }

    /**
     * Shares the source only when its count is above 0, then closes the editor; a source with
     * count 0 only gets a snackbar.
     */
    private void onBatchSelected( int source_id, int sourceCount){
        if (sourceCount > 0) {
            shareOrPrioritize("" + source_id, true, null);
            closeEditor(false);
        } else showSnackbar(getString(R.string.sources_empty));

    }

    /**
     * Opens the export sheet for one or more ids, and returns at once for blank ids or while a
     * dialog is showing. A single source is always exported with use_priority false. For several
     * ids with use_priority null, a confirmation asks first, and its answer calls this method
     * again with true (result 0) or false (result 2); any other result ends the flow.
     */
    private void shareOrPrioritize(final String ids, final boolean single_source, Boolean use_priority) {
        if(!AppUtils.hasNonBlankText( ids)) return;
        if(isDialogShowing()) return;

        if(single_source) use_priority = false;
        if (use_priority == null) { // prioritize or include other sources
            dialog = ConfirmDialog.showCustomDialog(new ConfirmDialog.ResultListener() {
                @Override
                public boolean onDialogResult(int requestCode, int resultCode, Bundle resultBundle, Dialog contextForChoice) {
                    switch (resultCode){
                        case 0:
                            // dialog is cleared before calling again, so isDialogShowing does not
                            // block the second call.
                            dialog = null;
                            shareOrPrioritize(ids, single_source, true); break;
                        case 2:
                            dialog = null;
                            shareOrPrioritize(ids, single_source, false); break;
                    }
                    return true;
                }
            }, getAppCompatActivity(), getString(R.string.sources_prioritize_links_title), getString(R.string.sources_prioritize_links_text_extended),
                    getString(R.string.menu_include), getString(R.string.menu_ignore), null,
                    R.style.Tasto_verde_pieno, R.style.Tasto_grigio_vuoto, 0);
            return;
        }
        try {
            // Any open action mode is ended before the sheet opens.
            finishActionMode( true);
            // One source uses the sheet's loading form and several use its text form; both cast
            // the host activity to RolePlayerActivity.
            shareDialog = (single_source)?
                    new ExportBottomSheet().showLoading(
                            getAppCompatActivity().getSupportFragmentManager(), ((RolePlayerActivity) getAppCompatActivity()).asyncFragment,
                            true, use_priority, ids)
                    :
                    new ExportBottomSheet().showWithText(
                            getAppCompatActivity().getSupportFragmentManager(), ((RolePlayerActivity) getAppCompatActivity()).asyncFragment,
                            true, use_priority, ids);
        } catch (Exception e) {
            // Any failure here, including a host that is not a RolePlayerActivity, is logged, and
            // the settings hint is shown instead.
            AppUtils.logDebug("DialogSourceEditor.tastoCondividi(): " + e.getMessage());
            showInfo(getString(R.string.sources_feature_from_settings), true, false, null);
            return;
        }
    }

    /**
     * Deleting is allowed only in MODE_EDIT_ALL, behind a warning with a confirm button; other
     * modes show the settings hint instead.
     */
    private void confirmDelete(final String ids) {
        if(!AppUtils.hasNonBlankText( ids)) return;
        if(isManageMode())
            showInfo( getString(R.string.sources_delete_warning),
                    false, true, new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            deleteSource(ids);
                        }
                    });
        else showInfo(getString(R.string.sources_feature_from_settings), true, false, null);
    }

    /**
     * Validates, then inserts a new source. A blank name and a name already in use each shake the
     * field and show their own message; the blank check comes first because isNameAvailable also
     * fails on a blank name. On success the editor closes, the list reloads with the stored args,
     * achievements advance and the listener gets code 2 with the new id.
     */
    private void saveSource(){
        if (!AppUtils.hasNonBlankText( getNameText())) {
            AppUtils.animateView(getContext(), nameField, R.anim.agita_orizz);
            AppUtils.showDialogMessage(getDialog(), getString(R.string.error_define_smth_here), true);
            return;
        } else if (!isNameAvailable(null)) {
            AppUtils.animateView(getContext(), nameField, R.anim.agita_orizz);
            AppUtils.showDialogMessage(getDialog(), getString(R.string.name_already_exists), true);
            return;
        }

        String source_title_added = getNameText();
        // The edition comes from the selector, which in MODE_EDIT_ALL can differ from the dialog's
        // edition.
        int source_id_added = CharacterDatabase.getInstance(getContext()).addLocalRecord(source_title_added,
                getDescriptionText(), getUrlText(),
                editionSelector.getSelectedId(), getSelectedLanguage());

        closeEditor( false);
        reloadSources( true);
        showSnackbar(getString(R.string.save_completed));

        AchievementsEngine.unlockWithDefaultDelay( getContext(), R.string.achievement_id_sources_bronze);
        AchievementsEngine.incrementWithDefaultDelay( getContext(), R.string.achievement_id_sources_silver);
        AchievementsEngine.incrementWithDefaultDelay( getContext(), R.string.achievement_id_sources_gold);

        if(listener != null) listener.onResult(2,
                buildResultBundle(source_id_added, source_title_added, false), self(), getActivity());
    }

    /**
     * Static, so the listener built in create can call it with only a context.
     */
    private static void grantAssignAchievements(Context ctx ){
        AchievementsEngine.unlockWithDefaultDelay( ctx, R.string.achievement_id_sources_assign_bronze);
        AchievementsEngine.incrementWithDefaultDelay( ctx, R.string.achievement_id_sources_assign_silver);
        AchievementsEngine.incrementWithDefaultDelay( ctx, R.string.achievement_id_sources_assign_gold);
    }

    /**
     * Updates an existing source after passing its id to isNameAvailable. A blank name fails that
     * check too and gets the same name-exists message. No edition is written, matching the locked
     * selector. On success it reloads and reports code 3.
     */
    private void updateExistingSource(int manualId) {
        if (!isNameAvailable(manualId)) {
            AppUtils.showDialogMessage(getDialog(), getString(R.string.name_already_exists), true);
            return;
        }
        String sourceName = getNameText();
        CharacterDatabase.getInstance(getContext()).addImportedRecord( manualId, sourceName,
                getDescriptionText(), getUrlText(), getSelectedLanguage());

        closeEditor( false);
        reloadSources( true);
        showSnackbar(getString(R.string.save_completed));

        if(listener != null) listener.onResult( 3,
                buildResultBundle( manualId, sourceName, false), self(), getActivity());
    }

    /**
     * Deletes every id in manual_ids, either one id or a list joined by joinIntList. It then
     * closes the editor, reloads, ends any action mode and reports code 4 with a null bundle.
     */
    private void deleteSource(String manual_ids){
        CharacterDatabase.getInstance(getContext()).deleteAllFor(manual_ids);
        closeEditor(false);
        reloadSources(true);
        showSnackbar(getString(R.string.sources_deleted));
        finishActionMode( true);

        if(listener != null) listener.onResult( 4,
                null, self(), getActivity());
    }

    /**
     * closeEditor passes 0 from inside its own delayed task, after the exit has ended, so the flag
     * clears at once.
     */
    private void scheduleAnimReset(int animDuration){
        if(animDuration == 0 ) animating = false;
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, animDuration);
        }
    }

    @Override
    public void onOverlayShown(BaseDialog2 overlay, Bundle savedInstanceState) {
        // Views are bound before anything touches them. The format engine is set up before the
        // editor can open, and the header and titles are set before the first load so the empty
        // hint matches the mode.
        bindViews(overlay.getView());

        initFormatFields();
        if (savedInstanceState != null) restoreState(savedInstanceState);
        updateHeaderIcons();
        updateTitles();
        bindClickListeners();

        // A fresh loader starts with the current args; later reloads only notify it.
        reloadSources( false);

        setupClickListeners();
        // Only browse and all modes build the language list and the edition selector used by
        // fillEditor, prepareNewEditor and the save paths.
        if (isBrowserMode()) {
            initLanguageSpinner();
            initEditionSelector();
        }

        // The listener hears about the show only after this dialog has finished its own setup.
        if (listener != null)listener.onOverlayShown( overlay, savedInstanceState);
    }

    /**
     * These Host callbacks are passed straight to listener when one is set.
     */
    @Override public void onOverlayDismissed() { if(listener != null) listener.onOverlayDismissed(); }
    @Override public void onOverlayAttached(Activity activity, BaseDialog2 overlay) { if(listener != null) listener.onOverlayAttached(activity, overlay); }
    @Override public BaseDialog2 getOverlay() { return (listener != null) ? listener.getOverlay() : null; }
    @Override public void onResult(int requestCode, Bundle resultBundle, BaseDialog2 overlay, Activity activity) { if(listener != null) listener.onResult(requestCode, resultBundle, overlay, activity); }
    @Override public void onOverlayRestored(BaseDialog2 overlay, Bundle savedInstanceState) { if(listener != null) listener.onOverlayRestored(overlay, savedInstanceState); }

    @Override
    public Bundle getOverlayState() {
        // An empty Bundle is returned when there is no listener or it gives none, so callers never
        // get null.
        Bundle state = (listener != null) ? listener.getOverlayState() : null;
        return state == null ? new Bundle() : state;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the info panel first, then the editor, and only then reaches listener; with
        // no listener it returns false.
        if (hideInfoPanel()) return true;
        if(isEditorBusy()) return true;
        if(closeEditor( true)) return true;
        return listener != null? listener.onBackPressed() : false;
    }

    /**
     * Both the close button and a tap anywhere on the info panel hide it.
     */
    private void setupClickListeners(){
        closeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hideInfoPanel();  }
        } );
        infoContainer2.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { hideInfoPanel();  }
        } );
    }
}
