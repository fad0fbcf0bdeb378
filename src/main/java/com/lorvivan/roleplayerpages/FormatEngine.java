/*
 * Drives a Markdown formatting toolbar for an EditText and renders Markdown into TextViews with
 * Markwon. A constructor builds the Markwon renderer and a default link listener. configureDefault
 * then binds the panel views, builds two MatrixCursors of tool rows and wires the RecyclerView,
 * the tabs and the pin button. Tapping a tool sends its numeric id through one switch to editing
 * helpers such as applyFormat, insertTable or the clipboard methods. Shared flags record whether
 * the view shows raw or rendered text (rawText, previewShown, with the raw copy kept in
 * currentText) and whether the live Markwon editor watcher is attached. The pinned state is stored
 * in SharedPreferences, and the panel methods need the views that configure binds.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.tabs.TabLayout;

import io.noties.markwon.Markwon;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.editor.MarkwonEditorTextWatcher;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

import java.util.ArrayList;

public class FormatEngine {
    /**
     * Tool 18 inserts this after the selection, between two line breaks. It is public and static,
     * so other code can read or change the marker text.
     */
    public static String RULE_LINE = "________________________";

//region ELENCO DEI CODICI PER GLI IDS DELLE ICONE
    private static final ArrayList<Integer> CODES =
        new ArrayList<Integer>(), PREVIEW_CODES = new ArrayList<Integer>();
    { //codici mostrati come gruppi
        // Ids listed in CODES get row type "0" in buildRow, and every other positive id gets "3".
        // Ids in PREVIEW_CODES get "true" in the bgFull column. An instance initializer fills
        // these lists, so they hold values once a FormatEngine has been constructed.
        CODES.add(1);
        CODES.add(13);
        CODES.add(27);
        CODES.add(14);
        CODES.add(22);
        CODES.add(23);

        PREVIEW_CODES.add(13);
        PREVIEW_CODES.add(27);
    }
    /**
     * Keys are ids written as strings, because ContentValues uses String keys. LABEL_RES gives the
     * label and tooltip resource, SYMBOL_RES gives a text symbol shown in place of an icon, and
     * ICON_ATTRS gives a theme attribute for the icon.
     */
    private static ContentValues LABEL_RES = new ContentValues()
      , SYMBOL_RES = new ContentValues()
      , ICON_ATTRS = new ContentValues();
    {
        // LABEL_RES has no entry for 28, so that tool gets a null label and a long press on it
        // shows no tooltip.
        LABEL_RES.put("1",  R.string.format_header);
        LABEL_RES.put("2",  R.string.format_italic);
        LABEL_RES.put("3",  R.string.format_bold);
        LABEL_RES.put("4",  R.string.format_highlight);
        LABEL_RES.put("5",  R.string.format_url);
        LABEL_RES.put("7",  R.string.format_select_all);
        LABEL_RES.put("8",  R.string.format_cut);
        LABEL_RES.put("9",  R.string.format_copy);
        LABEL_RES.put("10", R.string.format_paste);
        LABEL_RES.put("11", R.string.format_share);
        LABEL_RES.put("13", R.string.format_show_symbols);
        LABEL_RES.put("27", R.string.format_show_preview);
        LABEL_RES.put("14", R.string.format_indent);
        LABEL_RES.put("16", R.string.format_indent_remove);
        LABEL_RES.put("18", R.string.format_line);
        LABEL_RES.put("15", R.string.format_dot);
        LABEL_RES.put("17", R.string.format_check);
        LABEL_RES.put("19", R.string.format_un_check);
        LABEL_RES.put("20", R.string.format_image);
        LABEL_RES.put("22", R.string.format_table);
        LABEL_RES.put("23", R.string.format_table_row_add);
        LABEL_RES.put("26", R.string.format_help);

        // Only these four ids render as text. Every other positive id gets an icon attribute from
        // ICON_ATTRS, or the fallback in iconFor.
        SYMBOL_RES.put("1",  R.string.symbol_header);
        SYMBOL_RES.put("2",  R.string.symbol_italic);
        SYMBOL_RES.put("3",  R.string.symbol_bold);
        SYMBOL_RES.put("18", R.string.symbol_line_break);

        // Ids 1, 2, 3 and 18 have no icon here because buildRow uses their symbol text instead.
        ICON_ATTRS.put("5",  R.attr.mio_attr_drawable_icon_link);
        ICON_ATTRS.put("7",  R.attr.mio_attr_drawable_icon_format_select_all);
        ICON_ATTRS.put("8",  R.attr.mio_attr_drawable_icon_format_cut);
        ICON_ATTRS.put("9",  R.attr.mio_attr_drawable_icon_copy);
        ICON_ATTRS.put("10", R.attr.mio_attr_drawable_icon_paste);
        ICON_ATTRS.put("11", R.attr.mio_attr_drawable_icon_share);
        ICON_ATTRS.put("13", R.attr.mio_attr_drawable_icon_format_code_off);
        ICON_ATTRS.put("14", R.attr.mio_attr_drawable_icon_format_nest);
        ICON_ATTRS.put("16", R.attr.mio_attr_drawable_icon_format_un_nest);
        ICON_ATTRS.put("20", R.attr.mio_attr_drawable_icon_format_image_add);
        ICON_ATTRS.put("17", R.attr.mio_attr_drawable_icon_format_checkbox_full);
        ICON_ATTRS.put("19", R.attr.mio_attr_drawable_icon_format_checkbox_empty);
        ICON_ATTRS.put("22", R.attr.mio_attr_drawable_icon_format_table);
        ICON_ATTRS.put("23", R.attr.mio_attr_drawable_icon_format_table_field_add);
        ICON_ATTRS.put("26", R.attr.mio_attr_drawable_icon_help);
        ICON_ATTRS.put("27", R.attr.mio_attr_drawable_icon_visibility_off);
        ICON_ATTRS.put("15", R.attr.mio_attr_drawable_icon_format_dotted_list);
        ICON_ATTRS.put("28", R.attr.mio_attr_drawable_icon_format_number_list);
        ICON_ATTRS.put("4",  R.attr.mio_attr_drawable_icon_format_marker);
    }
//endregion

    /////////////////////////PUBLIC STUFF////////////////////////////////

    //Scelta finale di come ordinare le icone nei due gruppi
    //negativi sono spazi, invisibili non mostrano niente
    private int[] primaryIds   = new int[] {1, 3, 15, 2, 28, -1, 7, 9, 8, 10, 11, -2, 13, 27, 26};
    /**
     * The array order is the display order of the second tab, and primaryIds gives the order of
     * the first. Negative values become blank spacer rows. Ids 13, 27 and 26 appear in both tabs,
     * and isIdVisible drops 13 or 27 depending on the mode.
     */
    private int[] secondaryIds = new int[] {14, 16, 5, 18, 20, 4, -1, 22, 23, -2, 13, 27, 26};
    private AppCompatActivity activity;
    private SharedPreferences prefs;
    /**
     * configure sets this, and configureDefault always passes false, so in the shown code the mode
     * is always non-advanced.
     */
    private boolean advancedMode = false;
    private View panel, rootView, marginFiller, paddingFiller, showButton;
    private RecyclerView recycler;
    private TabLayout tabLayout;
    private ImageView pinButton;
    private MarkwonEditorTextWatcher editorWatcher;
    private ActionListener listener;
    private ActionMode.Callback actionCallback;
    private Markwon markwon;
    /**
     * watchingEditor tells whether editorWatcher is attached to the editor. rawText is true while
     * the TextView holds raw Markdown and false while it shows a rendered copy, with the raw text
     * kept in currentText. previewShown stops setPreviewMode from starting or stopping the preview
     * twice.
     */
    private boolean watchingEditor = false, rawText = true, previewShown = false;
    private int pendingIndex = -1;
    private String currentText = "";
    private FormatToolsAdapter adapter;
    /**
     * Index 0 holds the primary rows and index 1 the secondary rows. The index matches the tab
     * position used by selectTab.
     */
    private MatrixCursor cursors[];
    private TextWatcher previewWatcher;
    private ImageListDialog pickerFragment;
    /**
     * The default link listener reads this and passes its negation to AppUtils.openUrl.
     */
    private boolean externalLinks = false;

    ////////////////////// COSTRUTTORI E CONFIGURATORI //////////////////////////////

    public FormatEngine(AppCompatActivity activity) {
        // renderAll is true here, so the image and table plugins are both added whatever the
        // stored preferences say.
        init(activity, false, true, false, false, false);
    }

    /**
     * renderAll is false here, so images and tables follow the flags or the stored preferences.
     * disableImages blocks images even when addImages is true.
     */
    public FormatEngine(AppCompatActivity activityAct, boolean disableLinks,
                        boolean addImages, boolean addTables, boolean disableImages) {
        init(activityAct, disableLinks, false, addImages, addTables, disableImages);
    }

    /**
     * Non-advanced mode: the Markwon editor watcher is not attached, tool 13 is hidden and tool 27
     * is shown, and the emptied selection menu is installed at once. show forces the tool list
     * open. showPreview hides a visible panel first and does not force it visible.
     */
    public FormatEngine configureDefault(EditText editor, View panelView, View rootView,
                                         boolean show, boolean showPreview) {
        return configure(false, editor, panelView, rootView, show, showPreview);
    }

    /**
     * Renders content as Markdown in place after saving its raw text into currentText. It does not
     * set previewShown, so setPreviewMode still treats the preview as off.
     */
    public FormatEngine enablePreview(TextView content) {
        startPreview(content);
        return this;
    }

    public void setCurrentText(String newText) {
        // A null argument is stored as "", so getCurrentText never returns null.
        this.currentText = newText == null ? "" : newText;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Collapses the view around content before sending id 1 with the target under the key "url".
     * The default listener opens the link; a listener given to setListener replaces that
     * behaviour.
     */
    public void onLinkClick(String destination, TextView content) {
        openLinkMenu(content);
        Bundle args = new Bundle();
        args.putString("url", destination);
        getListener().onAction(1, args);
    }

    /**
     * Each array may be null and is then skipped. Tap bindings act when the finger lifts and focus
     * bindings act on gaining focus. The show arrays open the panel; the hide arrays hide it.
     */
    public void bindTouchListeners(View[] tapToShow, View[] focusToShow, View[] tapToHide, View[] focusToHide) {
        if (tapToShow != null) {
            for (View editor : tapToShow) {
                bindTouch(editor, true);
            }
        }
        if (focusToShow != null) {
            for (View editor : focusToShow) {
                bindFocus(editor, true);
            }
        }
        if (tapToHide != null) {
            for (View editor : tapToHide) {
                bindTouch(editor, false);
            }
        }
        if (focusToHide != null) {
            for (View editor : focusToHide) {
                bindFocus(editor, false);
            }
        }
    }

    /**
     * Only gaining focus acts; losing focus is ignored. A View keeps one focus listener, so this
     * replaces any listener the view already had.
     */
    public void bindFocus(View view, final boolean show) {
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean onFocus) {
                if (onFocus) {
                    if (show) {
                        showPanelIfHidden();
                    } else {
                        hidePreviewIfShown();
                    }
                }
            }
        });
    }

    public String getCurrentText() {
        return currentText;
    }

    /**
     * Makes the panel visible, then updatePanel(false, false) opens the tool list only when it is
     * pinned; otherwise it shows the root only if the list is already open. With parseText,
     * stopPreview writes the raw text back into content.
     */
    public void showPanelWithText(boolean parseText, TextView content) {
        panel.setVisibility(View.VISIBLE);
        updatePanel(false, false);
        if (parseText) {
            stopPreview(content);
        }
    }

    /**
     * Returns true only when the panel was hidden before the call. Null content means stopPreview
     * only sets rawText to true and changes no view.
     */
    public boolean showPanelIfHidden() {
        boolean wasHidden = !isPanelVisible();
        if (wasHidden) {
            showPanelWithText(false, null);
        }
        return wasHidden;
    }

    /**
     * configure creates previewWatcher, so this belongs after a configure call that had both an
     * editor and a panel.
     */
    public void attachPreviewWatcher(boolean add, EditText editor) {
        if (add) {
            editor.addTextChangedListener(previewWatcher);
        } else {
            editor.removeTextChangedListener(previewWatcher);
        }
    }

    /**
     * Never returns null. With no listener set it logs a message and returns a new listener that
     * handles nothing and returns false.
     */
    public ActionListener getListener() {
        if (listener != null) {
            return listener;
        }
        AppUtils.logDebug("FormatEngine CALLS EMPTY LISTENER!!");
        return new ActionListener() {
            @Override
            public boolean onAction(int id, Bundle args) {
                return false;
            }
        };
    }

    public Markwon getMarkwon() {
        return markwon;
    }

    public void decorate(TextView content) {
        // Renders a list row's text as Markdown; unlike enablePreview it leaves the editor state alone.
        markwon.setMarkdown(content, content.getText().toString());
    }

    /**
     * While rawText is false the view shows rendered output, so the saved raw text is returned
     * instead.
     */
    public String getRawText(TextView content) {
        return rawText ? content.getText().toString() : getCurrentText();
    }

    /**
     * Hides both the panel and the root view (GONE). With parseText false an active preview is
     * stopped; with true, content is rendered as a preview after the panel is hidden.
     */
    public void hidePreviewWith(boolean parseText, TextView content) {
        resetView(true, true, parseText, content);
    }

    /**
     * Acts only when the panel is visible. If editor is null, setPreviewMode returns early, so
     * previewShown keeps its value and a running preview stays on.
     */
    public boolean hidePreviewIfShownWith(TextView editor) {
        if (isPanelVisible()) {
            hidePreviewWith(false, editor);
            return true;
        }
        return false;
    }

    /**
     * Leaves the panel INVISIBLE, so it keeps its space, and does not touch the root view. Null
     * content means an active preview is not stopped.
     */
    public void resetPanel() {
        resetView(false, false, false,null);
    }

    public boolean isRecyclerVisible() {
        return recycler.getVisibility() == View.VISIBLE;
    }

    public boolean isPanelVisible() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public interface ActionListener {
        /**
         * Id 1 is the only id sent in this code, with the link target under "url". onLinkClick
         * ignores the return value.
         */
        boolean onAction(int id, Bundle args);
    }

    ////////////////////////FINE COSTRUTTORI E CONFIGURATORI //////////////////////////////

    //////////////////// METODI PRIVATI /////////////////

    private void init(AppCompatActivity activityAct, boolean disableLinks, boolean renderAll, boolean addImages, boolean addTables, boolean disableImages) {
        activity = activityAct;
        // The preferences file is private to the app. It stores the render options read below and
        // the pinned flag.
        prefs = activityAct.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        // Installs the default link listener before any rendering, so link taps work even if
        // setListener is never called.
        initListener(activity);
        // disableLinks is passed to LinkClickHandler. Taps go to onLinkClick, and long presses
        // return true, which consumes them with no further action.
        LinkClickHandler clickListener = LinkClickHandler.newInstance(disableLinks)
                .setTextClickListener(new LinkClickHandler.TextClickListener() {
                    @Override
                    public boolean onTextClick(TextView textView, String clickedString) {
                        onLinkClick(clickedString, textView);
                        return true;
                    }
                })
                .setTextLongClickListener(new LinkClickHandler.TextLongClickListener() {
                    @Override
                    public boolean onTextLongClick(TextView textView, String clickedString) {
                        return true;
                    }
                });
        // SoftBreakAddsNewLinePlugin renders single line breaks as new lines. The movement method
        // sends link taps through clickListener.
        Markwon.Builder builder = Markwon.builder(activity)
                .usePlugin(SoftBreakAddsNewLinePlugin.create())
                .usePlugin(MovementMethodPlugin.create(TableLinkMovementMethod.create(clickListener)));
        // disableImages overrides renderAll, addImages and the preference. The images preference
        // defaults to false and the tables preference defaults to true.
        if (!disableImages) {
            if (renderAll || addImages || prefs.getBoolean("ListsRenderImages", false)) {
                builder = builder.usePlugin(ImagesPlugin.create());
            }
        }
        if (renderAll || addTables || prefs.getBoolean("ListsRenderTables", true)) {
            builder = builder.usePlugin(TablePlugin.create(activity));
        }
        markwon = builder.build();
    }

    private FormatEngine configure(boolean advanced, final EditText editor,
                                   View panelView, View rootViewPanel, boolean show, boolean showPreview) {

        advancedMode = advanced;
        // rawText starts as the opposite of advanced.
        rawText = !advanced;
        // Clears any raw text left over from an earlier preview.
        resetText();

        // Nothing is bound unless both editor and panel are given, and the panel methods read the
        // views bound here.
        if (editor != null && panelView != null) {
            // bindViews must run first, because every call below reads panel, recycler, tabLayout
            // or the buttons.
            bindViews(panelView, rootViewPanel);

            if (showPreview) {
                hidePreviewIfShown();
            }
            // Advanced mode attaches the Markwon editor watcher and installs the emptied selection
            // menu along with it. Otherwise only the emptied menu is installed.
            if (advancedMode) {
                attachEditorWatcher(editor, getListener());
            } else {
                setActionCallback(true, editor);
            }

            bindClickListeners();
            setupRecycler(editor);
            setupTabs();
            // In preview mode the panel visibility is left alone. updatePanel then opens the list
            // without forcing the root, and only when show is true or the panel is pinned.
            if (!showPreview) {
                panel.setVisibility(View.VISIBLE);
            }
            updatePanel(show, showPreview);

            // Typing while the panel is hidden and no preview is shown brings the panel back.
            // attachPreviewWatcher adds this watcher to an editor or removes it.
            previewWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // NO-OP
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!previewShown && !isPanelVisible()) {
                        showPanelIfHidden();
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // NO OP
                }
            };
        }
        return this;
    }

    private void bindViews(View panelView, View rootViewPanel) {
        // The child views are looked up inside panelView. rootView is a separate view that only
        // setPanelVisibility shows or hides.
        panel = panelView;
        rootView = rootViewPanel;
        marginFiller = panelView.findViewById(R.id.format_filler_margintop);
        paddingFiller = panelView.findViewById(R.id.format_filler_paddingtop);
        showButton = panelView.findViewById(R.id.format_show);
        recycler = panelView.findViewById(R.id.format_recycler);
        tabLayout = panelView.findViewById(R.id.format_tabs);
        pinButton = panelView.findViewById(R.id.format_pin);
    }

    private void bindClickListeners() {
        // The show button opens or closes the tool list, and the pin button flips the stored
        // pinned state.
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleList();
            }
        });
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePinned();
            }
        });
    }

    private void bindTouch(View view, final boolean show) {
        // Acts only on ACTION_UP and returns false, so the touch is not consumed and the view
        // still handles it; an EditText still places its cursor.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (show) {
                        showPanelIfHidden();
                    } else {
                        hidePreviewIfShown();
                    }
                }
                return false;
            }
        });
    }

    private void setupRecycler(final EditText editor) {
        // Both cursors are built once here with the visibility rules of the current mode. The
        // adapter starts on the primary rows, which matches tab 0.
        cursors = new MatrixCursor[]{buildCursor(primaryIds), buildCursor(secondaryIds)};
        adapter = new FormatToolsAdapter(getContext(), cursors[0]);
        // Runs before the layout manager is set. With isOn false it only updates the kept ids and
        // does not notify the adapter.
        refreshList(false);
        adapter.setExternalListener(new InventoryItemListener() {
            @Override
            public void onItemBound(int position, View itemV, RecyclerEngine.RecyclerHolder holder) {
                // Binding the item at adapter position 1 turns the preview on, and binding
                // position 2 turns it off. This runs each time the adapter binds those positions.
                switch (position) {
                    case 1:
                        setPreviewMode(editor, true);
                        break;
                    case 2:
                        setPreviewMode(editor, false);
                        break;
                }
            }

            @Override
            public void onItemClick(View itemV, RecyclerEngine.RecyclerHolder holder) {
                int id;
                // Ottiene l'ID dell'elemento cliccato
                try {
                    // If the holder's id cannot be read, the click is logged and ignored.
                    id = (int) adapter.getItemIdOf(holder);
                } catch (Exception e) {
                    AppUtils.logDebug("FormatEngine errore: " + e.getMessage());
                    return;
                }
                // Spacer rows carry negative ids and do nothing when tapped.
                if (isNegativeCode(id)) { //negativi: spaziatori
                    return;
                }
                // The applyFormat flags are, in order: mustSelect, beforeCursor, preBreak,
                // midBreak, postBreak, mustCover, forceAdd, forceRem.
                switch (id) {
                    case 7:
                        selectAllText(editor);
                        break;
                    case 13:
                        // reedit is false, so each tap toggles the live Markwon editor watcher on
                        // or off.
                        setEditMode(editor, false);
                        break;
                    case 8:
                        cutSelection(getActivity(), editor);
                        break;
                    case 9:
                        copySelection(getActivity(), editor);
                        break;
                    case 10:
                        pasteClipboard(getActivity(), editor);
                        break;
                    case 11:
                        shareSelection(editor);
                        break;
                    case 5:
                        insertUrl(editor, null);
                        break;
                    case 20:
                        insertImage(editor, null);
                        break;
                    case 18:
                        // No prefix is given, and the rule goes after the selection with a line
                        // break on each side. mustSelect is false, so with no selection the word
                        // at the cursor is picked automatically.
                        applyFormat(editor, null, RULE_LINE, false, false, false, true, false, false, true, false);
                        break;
                    case 4:
                        // The inline markers (backticks, italic underscores, bold asterisks) need
                        // a selection. They toggle: markers already around the selection are
                        // removed, and otherwise they are added.
                        applyFormat(editor, "`", "`", true, false, false, false, false, false, false, false);
                        break;
                    case 2:
                        applyFormat(editor, "_", "_", true, false, false, false, false, false, false, false);
                        break;
                    case 3:
                        applyFormat(editor, "**", "**", true, false, false, false, false, false, false, false);
                        break;
                    case 1:
                        // Line prefixes set mustCover, so the whole current line is selected first
                        // and the prefix goes at its start. The list and quote prefixes also set
                        // beforeCursor, which adds a line break when the cursor is not at a line
                        // start.
                        applyFormat(editor, "## ", null, false, false, false, false, false, true, false, false);
                        break;
                    case 28:
                        applyFormat(editor, " 1. ", null, false, true, false, false, false, true, false, false);
                        break;
                    case 15:
                        applyFormat(editor, " * ", null, false, true, false, false, false, true, false, false);
                        break;
                    case 14:
                        // Tool 14 forces another " > " so that quotes nest. Tool 16 only removes
                        // one and inserts nothing when none is found.
                        applyFormat(editor, " > ", null, false, true, false, false, false, true, true, false);
                        break;
                    case 16:
                        applyFormat(editor, " > ", null, false, false, false, false, false, true, false, true);
                        break;
                    case 22:
                        insertTable(editor, null);
                        break;
                    case 23:
                        addTableColumn(editor);
                        break;
                    case 26:
                        showHelp();
                        break;
                    default:
                        // NO OP
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder) {
                boolean result = false;
                int id;
                // Ottiene l'ID dell'elemento cliccato
                try {
                    id = (int) adapter.getItemIdOf(holder);
                } catch (Exception e) {
                    AppUtils.logDebug("FormatEngine errore: " + e.getMessage());
                    return false;
                }
                // The tooltip is the label resource. An id without a label, such as 28, leaves the
                // long press unconsumed.
                String tooltip = labelText(activity, id);
                if (AppUtils.hasNonBlankText(tooltip)) {
                    showTextHere(tooltip);
                    result = true;
                }
                return result;
            }
        });

        // Shows two rows that scroll horizontally. With GAP_HANDLING_NONE the manager does not
        // move items around to fill gaps.
        StaggeredGridLayoutManager layout = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
        layout.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recycler.setLayoutManager(layout);
        recycler.setAdapter(adapter);
    }

    /**
     * While the editor watcher is off, id 1 is added to the adapter's kept ids; while it is on, id
     * 1 is removed. The adapter is asked to refresh only on a mode switch (isOn true).
     */
    private void refreshList(boolean isOn) {
        if (adapter == null) {
            return;
        }
        if (!watchingEditor) {
            adapter.addKeptIds(1);
        } else {
            adapter.removeKeptIds(1);
        }
        if (isOn) { //solo per cambio di modalità editor
            adapter.notifyChange();
        }
    }

    private void showHelp() {
        // Shows the help title and text in a full dialog that has no result listener.
        ConfirmDialog.showFullDialog(null, getActivity(), 0,
                getStringRes(R.string.format_help_title),
                getStringRes(R.string.format_help_text),
                null, null, null, true, null, false, null, null, null, 0, 0, 0);
    }

    private void setupTabs() {
        // Tab 0 is selected before the listener is attached, so this selection does not swap
        // cursors; the adapter already holds cursors[0].
        tabLayout.selectTab(tabLayout.getTabAt(0));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // NO OP
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is used directly as the index into cursors.
                selectTab(tab.getPosition(), false);
            }
        });
    }

    private void updatePanel(boolean userSet, boolean searchMode) {
        // If userSet is true or the panel is pinned, the list opens, with the root shown unless
        // searchMode is on, and the pin look is redrawn without being saved. Otherwise, outside
        // searchMode, the root is shown only if the list was already open.
        if (userSet || isPinned()) {
            showPanel(!searchMode);
            setPinned(isPinned(), false);
        } else if (isRecyclerVisible() && !searchMode) {
            setPanelVisibility(true, false);
        }
    }

    private FormatEngine.ActionListener createLinkListener(final Activity activity) {
        // Handles only id 1, opening args' "url" through AppUtils, and always returns false.
        return new ActionListener() {
            @Override
            public boolean onAction(int id, Bundle args) {
                if (id == 1) {
                    AppUtils.openUrl(activity, args.getString("url"),
                            !externalLinks);
                }
                return false;
            }
        };
    }

    private void initListener(Activity activity) {
        if (activity != null) {
            setListener(createLinkListener(activity));
        }
    }

    private void setEditMode(EditText editor, boolean reedit) {
        // With reedit true the watcher is never detached: it is attached if off and kept on
        // otherwise. With reedit false each call toggles it. Setting the same string again makes
        // the text be laid out once more, with or without the watcher's spans. The caret is put
        // back at the old selection start because setText resets the selection.
        int oldPosition = editor.getSelectionStart();
        if (!watchingEditor) {
            watchingEditor = true;
            editor.addTextChangedListener(editorWatcher);
            editor.setCustomSelectionActionModeCallback(actionCallback);
        } else { //toggle
            if (!reedit) {
                watchingEditor = false;
                editor.removeTextChangedListener(editorWatcher);
                editor.setCustomSelectionActionModeCallback(null);
            }
        }
        //reimposta il testo per aggiornarne la resa
        editor.setText(editor.getText().toString());
        editor.setSelection(oldPosition);
        // isOn is true, so the adapter redraws with the kept ids changed above.
        refreshList(true);
    }

    private void setPreviewMode(TextView editor, boolean enableMode) {
        if (editor == null) {
            return;
        }
        // previewShown stops a second start or a stop without a start. Starting also calls
        // KeyboardLayoutListener.hideKeyboardAndFocus on the editor.
        if (enableMode && !previewShown) {
            previewShown = true;
            startPreview(editor);
            KeyboardLayoutListener.hideKeyboardAndFocus(getContext(), editor, false);
        } else if (!enableMode && previewShown) {
            stopPreview(editor);
            previewShown = false;
        }
    }

    private void startPreview(TextView editor) {
        // Saves the raw text into currentText, then replaces the TextView content with rendered
        // Markdown. Blank text is saved but not rendered. rawText becomes false even when editor
        // is null.
        rawText = false;
        resetText();
        if (editor != null && editor.getText() != null) {
            String currentText = editor.getText().toString();
            setCurrentText(currentText);
            if (AppUtils.hasNonBlankText(currentText)) {
                markwon.setMarkdown(editor, currentText);
            }
        }
    }

    private void stopPreview(TextView editor) {
        // Writes currentText back as plain text. When that text is blank it selects all, which
        // works only when editor is an EditText; other views throw ClassCastException, which is
        // swallowed.
        rawText = true;
        if (editor == null) {
            return;
        }
        editor.setText(getCurrentText());
        try {
            if (!AppUtils.hasNonBlankText(getCurrentText())) {
                selectAllText((EditText) editor);
            }
        } catch (Exception ignored) { }
    }

    private void attachEditorWatcher(EditText editor, ActionListener listener) {
        // watchingEditor is cleared first so that setEditMode(editor, true) attaches the new
        // watcher instead of keeping an old one. setActionCallback(false) only builds the
        // callback, and setEditMode then installs it.
        watchingEditor = false;
        editorWatcher = MarkwonEditorTextWatcher.withProcess(MarkwonEditorFactory.createMarkwonEditor(this, editor));
        setActionCallback(false, editor);
        setEditMode(editor, true);
    }

    private void setActionCallback(boolean removeIcons, EditText editor) {
        // The callback strips every entry from the text-selection menu. With removeIcons true it
        // is installed on the editor at once; otherwise setEditMode installs it when the watcher
        // is attached.
        actionCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // NO OP
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                //toglie le voci di default
                final int size = menu.size();
                // Removes item 0 size times, because each removal shifts the remaining items down;
                // removing by the loop index would skip every other item.
                for (int i = 0; i < size; i++) {
                    menu.removeItem(menu.getItem(0).getItemId());
                }
                // Returning true still shows the action mode, now with no items.
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, final MenuItem itemSel) {
                // NO OP
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // NO OP
            }
        };
        if (removeIcons) {
            editor.setCustomSelectionActionModeCallback(actionCallback);
        }
    }

    private void setPanelVisibility(boolean visible, boolean partial) {
        // Does nothing when no root view was bound. When hiding, partial picks INVISIBLE, which
        // keeps the space, over GONE.
        if (rootView == null) {
            return;
        }
        rootView.setVisibility(visible ? View.VISIBLE : ((partial) ? View.INVISIBLE : View.GONE));
    }

    private void toggleList() {
        // Chooses by the list's visibility, not by the panel's.
        if (recycler.getVisibility() == View.VISIBLE) {
            hidePanel();
        } else {
            showPanel(true);
        }
    }

    private void hidePanel() {
        // Hiding the list also unpins it and saves that, so the next updatePanel does not reopen
        // it because of a stored pin.
        setPanelVisibility(false, false);
        recycler.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        pinButton.setVisibility(View.GONE);
        setPinned(false, true);
    }

    private void showPanel(boolean byUser) {
        // Only a user action forces the root visible. selectTab(0, true) then moves back to the
        // first tab.
        if (byUser) {
            setPanelVisibility(true, false);
        }
        recycler.setVisibility(View.VISIBLE);
        pinButton.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        selectTab(0, true);
    }

    private void selectTab(int index, boolean firstTime) {
        // With firstTime and a different tab, it only selects that tab in TabLayout; the tab
        // listener then calls back with firstTime false to swap the cursor. If the tab is already
        // selected it falls through and swaps directly, since selecting it again would not fire
        // onTabSelected.
        if (firstTime && index != tabLayout.getSelectedTabPosition()) {
            tabLayout.selectTab(tabLayout.getTabAt(index));
            return;
        }
        if (adapter == null) {
            return;
        }
        adapter.swapCursor(cursors[index], false, true, false);
    }

    private MatrixCursor buildCursor(int[] ids) {
        // Rows follow the order of ids, skipping the ids that isIdVisible hides in the current
        // mode.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id",
                "label",
                "text",
                "attrIdIcona",
                "bgFull",
                "recycler_tipo_gruppo_o_figlio"});
        for (int id: ids) {
            if (isIdVisible(id)) {
                if (isNegativeCode(id)) {
                    cursor.addRow(buildEmptyRow(id));
                } else {
                    cursor.addRow(buildRow(id));
                }
            }
        }
        return cursor;
    }

    private String[] buildRow(int id) {
        // Example: id 3 gives {"3", the bold label, the bold symbol, "", "false", "3"}. Id 22 has
        // no symbol, so it gives {"22", the table label, "", its icon attribute as a string,
        // "false", "0"}, because 22 is in CODES.
        String text = labelFor(activity, id);
        String image;
        if (text == null) {
            image = "" + iconFor(id);
            text = "";
        } else {
            image = "";
        }
        String rowType = isGroupCode(id) ? "0" : "3"; //gruppo o figlio

        return new String[]{"" + id, labelText(activity, id), text, image,
                "" + (isPreviewCode(id)), rowType};
    }

    //riga vuota per gli id negativi
    private String[] buildEmptyRow(int id) {
        // Row type "7" marks a spacer, and every other column is empty.
        return new String[]{"" + id, "", "", "", "",
                "7"};
    }

    private Context getContext() {
        return activity;
    }

    private Activity getActivity() {
        return activity;
    }

    private static boolean isPreviewCode(int id) {
        return PREVIEW_CODES.contains(id);
    }

    private static boolean isGroupCode(int id) {
        return CODES.contains(id);
    }

    private static boolean isNegativeCode(int id) {
        return id < 0;
    }

    public static String labelText(Context cont, int id) {
        // Returns null for ids that have no entry in LABEL_RES.
        String label;
        label = LABEL_RES.containsKey(String.valueOf(id)) ? cont.getString(LABEL_RES.getAsInteger(String.valueOf(id))) : null;
        return label;
    }

    private static String labelFor(Context cont, int id) {
        String label;
        label = SYMBOL_RES.containsKey(String.valueOf(id)) ? cont.getString(SYMBOL_RES.getAsInteger(String.valueOf(id))) : null;
        return label;
    }

    private static int iconFor(int id) {
        // Ids with no entry fall back to the icon_x attribute.
        return ICON_ATTRS.containsKey(String.valueOf(id)) ? ICON_ATTRS.getAsInteger(String.valueOf(id)) : R.attr.mio_attr_drawable_icon_x;
    }

    //////////////////////////////* BEGIN CODE FORMATTING */

    public static String getSelectedText2(EditText editor) {
        // Returns "" when nothing is selected or the range cannot be read, and never null.
        String selected = "";
        try {
            if (editor.hasSelection()) {
                selected = editor.getText().subSequence(editor.getSelectionStart(), editor.getSelectionEnd()).toString();
            }
        } catch (Exception e) {
            AppUtils.logDebug("FormatEngine getSelectedText() catch: " + e.getMessage());
        }
        return selected;
    }

    private int[] getLineRange(EditText editor, String preTest, String postTest) {
        // Returns {start, end} of the text around the cursor between the nearest preTest before it
        // and the nearest postTest after it, clipped to the current line. Example with spaces: in
        // "one two three" with the cursor at 5, the line is 0..13, the spaces give 4..7, and the
        // result is 4..7, which is "two".
        String fullText = editor.getText().toString();
        int start, end, position = editor.getSelectionStart();
        String lineBreak = System.getProperty("line.separator");
        //si sposta indietro oltre gli spazi e un solo a capo
        boolean skippedFirst = false;
        // Stepping back over spaces and at most one line break lets a cursor at a word's end pick
        // that word. In "two three" with the cursor at 3, which sits on a space, position moves to
        // 2 and the range becomes "two".
        while (position > 0 && (fullText.startsWith(" ", position)
                || (!skippedFirst && fullText.startsWith(lineBreak, position)))) {
            skippedFirst = true;
            position--;
        }
        // Adding the separator's length skips the separator that was found. When none is found, -1
        // plus a one-character separator gives 0.
        start = fullText.lastIndexOf(lineBreak, position) + lineBreak.length();
        end = fullText.indexOf(lineBreak, position);
        // The +1 moves one character past the preTest that was found, which fits the single space
        // or line break passed here.
        int testStart = fullText.lastIndexOf(preTest, position) + 1;
        int testEnd = fullText.indexOf(postTest, position);
        end = end == -1 ? fullText.length() : end;
        testEnd = testEnd == -1 ? fullText.length() : testEnd;
        // The tightest bounds win: the later of the line start and the marker start, and the
        // earlier of the line end and the marker end.
        start = testStart > start ? testStart : start;
        end = testEnd < end ? testEnd : end;
        //prevenire indici fuori dal testo
        start = start >= 0 ? start : 0;
        end = end > fullText.length() ? fullText.length() : end;
        return new int[]{start, end};
    }

    private int[] getSelectionRange(EditText editor, boolean atBeginning) {
        // With atBeginning the whole current line is selected; otherwise the space-delimited word
        // at the cursor.
        if (atBeginning) {
            return getLineRange(editor, System.getProperty("line.separator"), System.getProperty("line.separator"));
        } else {
            return getLineRange(editor, " ", " ");
        }
    }

    private String getStringRes(int resInt) {
        return activity.getString(resInt);
    }

    //aggiunge o toglie i marcatori attorno alla selezione
    private void applyFormat(EditText editor, String preTest, String postTest, boolean mustSelect,
                             boolean beforeCursor, boolean preBreak, boolean midBreak,
                             boolean postBreak, boolean mustCover, boolean forceAdd, boolean forceRem)  {
        // Inline markers need both focus and a selection; every other tool needs only focus.
        if (mustSelect && (!editor.hasFocus() || !editor.hasSelection()))  {
            showMessageRes(R.string.format_select_text_first); //case (1)
            return;
        } else if (!editor.hasFocus()) {
            showMessageRes(R.string.format_position_text_first); //case (2)
            return;
        }
        preTest = preTest == null ? "" : preTest;
        postTest = postTest == null ? "" : postTest;
        //senza selezione, o se deve coprire la riga, seleziona automaticamente l'intervallo
        if (!editor.hasSelection() || mustCover) {
            // getSelectionStart is -1 when the editor has no cursor; that case shows the message
            // for case (3).
            if (editor.hasSelection() || editor.getSelectionStart() >= 0) {
                try {
                    int[] positions = getSelectionRange(editor, mustCover);
                    editor.setSelection(positions[0], positions[1]);
                } catch (Exception e) {
                    showMessageRes(R.string.format_position_text_first);
                    return;
                }
            } else {
                showMessageRes(R.string.format_position_text_first); //case (3)
                return;
            }
        }
        // Example with bold on "x abc y" with 2..5 selected: no "**" is found on either side, so
        // insertAround makes "x **abc** y" and returns 9, which becomes the caret.
        int startSelect = editor.getSelectionStart();
        int endSelect = editor.getSelectionEnd();
        int beforeStart = startSelect - preTest.length();
        int beforeEnd = startSelect + preTest.length();
        int afterStart = endSelect - postTest.length();
        int afterEnd = endSelect + postTest.length();
        int preCursor = -1;
        int postCursor = -1;
        boolean isRemove = false;
        CharSequence text = editor.getText();
        try {
            // Each marker is looked for just outside the selection first and then just inside it,
            // so "**abc**" toggles off whether or not the markers are selected. A read past either
            // end throws, the exception is ignored, and that cursor stays -1.
            CharSequence before = text.subSequence(beforeStart, startSelect);
            if (before.toString().equals(preTest)) {
                preCursor = beforeStart;
            }
        }  catch (Exception ignored) { }
        if (preCursor == -1) { //prima test
            try {
                CharSequence after = text.subSequence(startSelect, beforeEnd);
                if (after.toString().equals(preTest)) {
                    preCursor = startSelect;
                }
            } catch (Exception ignored) { }
        }
        try {
            CharSequence after = text.subSequence(endSelect, afterEnd);
            if (after.toString().equals(postTest)) {
                postCursor = endSelect;
            }
        } catch (Exception ignored) { }
        if (postCursor == -1) { //dopo test
            try {
                CharSequence before = text.subSequence(afterStart, endSelect);
                if (before.toString().equals(postTest)) {
                    postCursor = afterStart;
                }
            } catch (Exception ignored) { }
        }
        if(!forceAdd && preCursor != -1 && postCursor != -1) {
            //istruzioni di rimozione dei test
            postCursor = removeWrapper(editor, preCursor, preTest, postCursor, postTest);
            isRemove = true;
        } else {
            postCursor = startSelect;
        }
        // forceAdd always inserts. forceRem never inserts, and when nothing was removed it leaves
        // the caret at the selection start. Otherwise text is inserted only when nothing was
        // removed.
        int finalPos = forceAdd || (!forceRem && !isRemove) ? insertAround(editor, startSelect, preTest, endSelect, postTest, beforeCursor, preBreak, midBreak, postBreak)
                                                            : postCursor;
        // With mustCover or beforeCursor, setCursor also steps over one space that follows the
        // caret.
        setCursor(editor, finalPos, mustCover || beforeCursor);
    }

    private void resetText() {
        setCurrentText("");
    }

    /**
     * A cursor at 0 or 1, one placed right after a line break, or one placed one non-space
     * character after a line break counts as a line start. Example: in "ab\nc" with the cursor at
     * 4, 'c' is not a break or a space, the character before it is '\n', so the result is true.
     */
    public static boolean atLineStart(EditText editor) {
        String fullText = editor.getText().toString();
        String lineBreak = System.getProperty("line.separator");
        boolean atStart;
        int position = editor.getSelectionStart() - 1;
        atStart = position > 0 ? fullText.startsWith(lineBreak, position) : true;
        if (!atStart && !fullText.startsWith(" ", position)) {
            atStart = fullText.startsWith(lineBreak, position - 1);
        }
        return atStart;
    }

    public static String toImageMarkdown(String url) {
        // Builds ![<image>](url). insertImage's selectEnclosed looks for this same "![<image>]"
        // prefix.
        return "![" + "<image>" + "](" + url + ")";
    }

    ////////////////////////////// OUT-Dialog Actions ///////////////////////////////////////////////

    private void insertUrl(final EditText editor, String href) {
        // Works in two passes. Without href it opens an input dialog, whose result calls back here
        // with the text entered. With href it replaces the selection with [selected](href).
        final String selected = getSelectedText2(editor);
        if (!AppUtils.hasNonBlankText(selected)) {
            showMessageRes(R.string.format_select_text_first);
            return;
        }
        if (!AppUtils.hasNonBlankText(href)) {
            ConfirmDialog.DialogListener listener = new ConfirmDialog.DialogListener() {
                @Override
                public boolean onDialogResult(int dialogId, int dialogResult, Bundle args, Dialog d) {
                    final String url = args.getString("inputText", "");
                    insertUrl(editor, url);
                    return true;
                }
            };
            ConfirmDialog.showAdapterDialog(listener, activity, getStringRes(R.string.format_url_set_title),
                    getStringRes(R.string.format_url_set_text), "",
                    getStringRes(R.string.symbol_fillable_value_long),
                    null, null, false, true, false, false, false,
                    getStringRes(R.string.save), R.style.Tasto_verde_pieno);
            return;
        }
        int startSelect = editor.getSelectionStart();
        int endSelect = editor.getSelectionEnd();
        href = "[" + selected + "](" + href + ")";
        editor.setText(editor.getText().replace(startSelect, endSelect, href));
        // endSelect minus (end - start) equals start, and adding the inserted length puts the
        // caret right after the new text. Example: selection 4..7 replaced by a 20-character link
        // puts the caret at 24.
        int rangeDiff = endSelect - startSelect;
        endSelect = endSelect - (rangeDiff >= 0 ? rangeDiff : 0);
        //il cursore va subito dopo il testo inserito
        endSelect += href.length();
        editor.setSelection(endSelect, endSelect);
    }

    private void insertImage(final EditText editor, String src) {
        if (!editor.hasFocus()) {
            showMessage(activity, R.string.format_position_text_first);
            return;
        }
        int startSelect = editor.getSelectionStart();
        int endSelect = editor.getSelectionEnd();
        startSelect = startSelect == -1 ? 0 : startSelect;
        endSelect = endSelect == -1 ? 0 : endSelect;
        // With the cursor past 0 and no selection, an image tag already on the current line is
        // selected. A later call that reads the selection then replaces that tag.
        if (startSelect != 0 && !editor.hasSelection()) {
            selectEnclosed(editor, "![<image>]", ")", true);
        }
        if (!AppUtils.hasNonBlankText(src)) {
            BaseDialog2.DialogListener listener = new BaseDialog2.DialogListener() {
                @Override
                public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstance) {
                    // NO OP
                }

                @Override
                public void onResult(int dialogId, Bundle out, BaseDialog2 dialog, Activity act) {
                    // Dialog id 1, the id passed to show, carries the picked url. A blank url
                    // makes the next pass open the picker again.
                    if (dialogId == 1) { // risultato
                        final String url = out.getString("url", null);
                        insertImage(editor, url);
                    }
                }

                @Override
                public void onOverlayAttached(Activity act, BaseDialog2 dialog) {
                    // Keeps the dialog so that getOverlay can return it.
                    pickerFragment = (ImageListDialog) dialog;
                }

                @Override
                public void onOverlayDismissed() {
                    // NO OP
                }

                @Override
                public BaseDialog2 getOverlay() {
                    return pickerFragment;
                }

                @Override
                public void onOverlayRestored(BaseDialog2 dialog, Bundle savedInstance) {
                    // NO OP
                }

                @Override
                public Bundle getOverlayState() {
                    return null;
                }

                @Override
                public boolean onBackPressed() {
                    return false;
                }
            };
            new ImageListDialog()
                    .show(listener, activity.getSupportFragmentManager(), 1);
            return;
        }
        src = toImageMarkdown(src);
        editor.setText(editor.getText().replace(startSelect, endSelect, src));
        int rangeDiff = endSelect - startSelect;
        endSelect = endSelect - (rangeDiff >= 0 ? rangeDiff : 0);
        //il cursore va subito dopo il testo inserito
        endSelect += src.length();
        editor.setSelection(endSelect, endSelect);
    }

    private void insertTable(final EditText editor, Integer columns) {
        if (!editor.hasFocus()) {
            showMessage(activity, R.string.format_position_text_first);
            return;
        }
        // A null count asks the user for one between 1 and 7, defaulting to 3, and then calls back
        // with that count.
        if (columns == null) {
            ConfirmDialog.DialogListener listener = new ConfirmDialog.DialogListener() {
                @Override
                public boolean onDialogResult(int dialogId, int index, Bundle data, Dialog dialog) {
                    int selection = data.getInt("selectedNumber");
                    insertTable(editor, selection);
                    return true;
                }
            };
            int min = 1;
            int max = 7;
            int selected = 3;
            ConfirmDialog.showNumberDialog(listener, activity, getStringRes(R.string.format_table_setup_title),
                    getStringRes(R.string.format_table_setup_text),
                    true, false, min, max, selected, getStringRes(R.string.menu_add),
                    R.style.Tasto_verde_pieno);
            return;
        }
        String header = "| ", initialSep = "|", tableSep = "| ";
        String defaultTitle = getStringRes(R.string.format_table_title_column);
        // Builds a header row, a separator row and one empty body row, each with one cell per
        // column. With 2 columns the separator is "|-----|-----|".
        for (int i = 0; i < columns; i++) {
            header += defaultTitle + " | ";
            initialSep += "-----|";
            tableSep += "       | ";
        }
        String newContent = appendNewlineText("");
        if (!atLineStart(editor)) { //mette una riga sopra se serve
            newContent += appendNewlineText("");
        }
        // The body row gets no trailing appendNewlineText, so the caret ends at the end of that
        // row.
        newContent += appendNewlineText(header) + appendNewlineText(initialSep) + tableSep;
        int startSelect = editor.getSelectionStart();
        int endSelect = editor.getSelectionEnd();
        startSelect = startSelect == -1 ? 0 : startSelect;
        endSelect = endSelect == -1 ? 0 : endSelect;
        editor.setText(editor.getText().replace(startSelect, endSelect, newContent));
        int rangeDiff = endSelect - startSelect;
        endSelect = endSelect - (rangeDiff >= 0 ? rangeDiff : 0);
        //il cursore va subito dopo il testo inserito
        endSelect += newContent.length();
        editor.setSelection(endSelect, endSelect);
    }

    private void addTableColumn(EditText editor) {
        if (!editor.hasFocus()) {
            showMessage(activity, R.string.format_position_text_first);
            return;
        }
        int startSelect = editor.getSelectionStart();
        int endSelect = editor.getSelectionEnd();
        startSelect = startSelect == -1 ? 0 : startSelect;
        endSelect = endSelect == -1 ? 0 : endSelect;
        String fullText = editor.getText().toString();
        // Uses the nearest separator cell at or before the cursor, so the cursor has to be after
        // some table's separator row.
        int index = fullText.lastIndexOf("-----|", startSelect);
        if (index == -1) {
            showMessage(activity, R.string.format_table_not_found);
            return;
        }
        int columns = 0;
        //conta le celle "-----|" contigue della riga separatrice
        while (true) {
            columns++;
            // Example: with "|-----|-----|" at text index 0, the search finds the cell at 7 and
            // then the previous one at 1. The gap is 7 - 6 - 1 = 0, so counting continues; the
            // next search returns -1 and the loop ends with 2 columns.
            int prevIndex = fullText.lastIndexOf("-----|", index - 1);
            int gap = index - 6 - prevIndex;
            AppUtils.logDebug("Colonne: " + columns + " index " + index + " precedente " + prevIndex + " scostamento " + gap);
            // A gap of zero means the previous cell ends exactly where this one starts, since each
            // cell is 6 characters long. Counting also stops when prevIndex is 0 or less.
            if (prevIndex <= 0 || gap != 0) {
                break;
            }
            index = prevIndex;
        }

        // Builds one new empty body row with a cell for each counted column. It is preceded by a
        // line break when the cursor is in the middle of a line.
        final String defaultTitle = "       |";
        String tableSep = (!atLineStart(editor) ? appendNewlineText("") : "") + "| ";
        for (int i = 0; i < columns; i++) {
            tableSep += defaultTitle + " ";
        }
        tableSep = appendNewlineText(tableSep);
        editor.setText(editor.getText().replace(startSelect, endSelect, tableSep));
        int rangeDiff = endSelect - startSelect;
        endSelect = endSelect - (rangeDiff >= 0 ? rangeDiff : 0);
        //il cursore va subito dopo il testo inserito
        endSelect += tableSep.length();
        editor.setSelection(endSelect, endSelect);
    }

    private static String appendNewlineText(String text) {
        return AppUtils.appendNewline(text);
    }

    //////////////////////////////* SHARED CODE FORMATTING */

    private static void showText(Context cont, String message) {
        AppUtils.showToast(cont, message);
    }

    private void showTextHere(String message) {
        showText(getActivity(), message);
    }

    private static void showMessage(Context cont, int messageId) {
        showText(cont, cont.getString(messageId));
    }

    private void showMessageRes(int messageId) {
        showMessage(getActivity(), messageId);
    }

    private void openLinkMenu(View anchor) {
        AppUtils.collapseView(getContext(), anchor);
    }

    /**
     * Hides the panel itself. It passes null content, so a running preview is left on.
     */
    private boolean hidePreviewIfShown() {
        return hidePreviewIfShownWith(null);
    }

    private void selectAllText(EditText editor) {
        // Focus is requested first, so tools that check hasFocus accept the editor afterwards.
        editor.requestFocus();
        editor.selectAll();
    }

    private boolean isPinned() {
        // Reads the stored flag on every call, with false as the default.
        return prefs.getBoolean("FormatEditorPinned", false);
    }

    private void togglePinned() {
        setPinned(!isPinned(), true);
    }

    private void setPinned(boolean pinned, boolean persist) {
        // With persist false this only redraws, and apply writes the flag in the background.
        // Pinned hides the show button, sets the pin upright and swaps the top margin filler for
        // the padding filler; unpinned tilts the pin 30 degrees and swaps them back.
        if (persist) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("FormatEditorPinned", pinned);
            edit.apply();
        }
        if (pinned) {
            showButton.setVisibility(View.GONE);
            pinButton.setRotation(0);
            marginFiller.setVisibility(View.GONE);
            paddingFiller.setVisibility(View.VISIBLE);
        } else {
            showButton.setVisibility(View.VISIBLE);
            pinButton.setRotation(30);
            marginFiller.setVisibility(View.VISIBLE);
            paddingFiller.setVisibility(View.GONE);
        }
    }

    private boolean isIdVisible(int id) {
        // Non-advanced mode hides id 13 and advanced mode hides id 27; every other id is shown.
        if (!advancedMode && id == 13) {
            return false;
        }
        if (advancedMode && id == 27) {
            return false;
        }
        return true;
    }

    private void resetView(boolean hide, boolean reset, boolean showPreview, TextView content) {
        // The preview is stopped only when showPreview is false. hide chooses GONE over INVISIBLE
        // for the panel. reset also hides the root, as INVISIBLE when hide is false. With
        // showPreview and content, content is rendered again.
        if (previewShown && !showPreview) {
            setPreviewMode(content, false);
        }
        if (panel != null) {
            panel.setVisibility(hide ? View.GONE : View.INVISIBLE);
        }
        if (reset) {
            setPanelVisibility(false, !hide);
        }
        if (showPreview && content != null) {
            enablePreview(content);
        }
    }

    public static boolean copySelection(Context cont, EditText editor) {
        // Shows a message and returns false when the selection is blank, which lets cutSelection
        // stop before deleting anything.
        String selected = getSelectedText2(editor);
        if (!AppUtils.hasNonBlankText(selected)) {
            showMessage(cont, R.string.format_select_text_first);
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) cont.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData selection = ClipData.newPlainText("FormatEngine clipboard", selected);
        clipboard.setPrimaryClip(selection);
        showMessage(cont, R.string.format_copy_ok);
        return true;
    }

    public static void cutSelection(Context cont, EditText editor) {
        // Copies first and deletes only if the copy succeeded. The caret goes to where the cut
        // started.
        if (!copySelection(cont, editor)) {
            showMessage(cont, R.string.format_select_text_first);
            return;
        }
        int startSelect = editor.getSelectionStart();
        int endSelect = editor.getSelectionEnd();
        editor.setText(editor.getText().replace(startSelect, endSelect, ""));
        editor.setSelection(startSelect, startSelect);
        showMessage(cont, R.string.format_copy_ok);
    }

    public static void pasteClipboard(Context cont, EditText editor) {
        // Only the first clip item is used. A null text lands in the catch and ends with the
        // paste-failure message. After the insert the caret is clamped to 0 through the text
        // length.
        if (!editor.hasFocus()) {
            showMessage(cont,R.string.format_position_text_first); //case (2)
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) cont.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData pasted = clipboard.getPrimaryClip();
        if (pasted == null) {
            return;
        }
        String copied = "";
        try {
            copied = pasted.getItemAt(0).getText().toString();
        } catch (Exception ignored) { }
        if (!AppUtils.hasNonBlankText(copied)) {
            showMessage(cont, R.string.format_paste_ko);
            return;
        }
        int startSelect = editor.getSelectionStart();
        int endSelect = editor.getSelectionEnd();
        startSelect = startSelect == -1 ? 0 : startSelect;
        endSelect = endSelect == -1 ? 0 : endSelect;
        editor.setText(editor.getText().replace(startSelect, endSelect, copied));
        int rangeDiff = endSelect - startSelect;
        endSelect -= rangeDiff >= 0 ? rangeDiff : 0;
        endSelect += copied.length();
        if (endSelect > editor.getText().length()) {
            endSelect = editor.getText().length();
        }
        endSelect = endSelect > 0 ? endSelect : 0;
        editor.setSelection(endSelect, endSelect);
    }

    private void shareSelection(EditText editor) {
        String selected = getSelectedText2(editor);
        if (!AppUtils.hasNonBlankText(selected)) {
            showMessageRes(R.string.format_select_text_first);
            return;
        }
        AppUtils.shareText(activity, null, selected);
    }

    private int removeWrapper(EditText editor, int startSel, String startTest, int endSel, String endTest) {
        // The start marker is deleted first, which moves the end marker left by the start marker's
        // length; newEndSel subtracts that length for this reason. Returns the end of the
        // unwrapped text.
        int newEndSel = endSel - startTest.length();
        Editable text = editor.getText().delete(startSel, startSel + startTest.length());
        editor.setText(text.delete(newEndSel, newEndSel + endTest.length()));
        return newEndSel;
    }

    private int insertAround(EditText editor, int preAround, String preText, int postAround,
                             String postText, boolean lineBreakBefore, boolean preBreak, boolean midBreak, boolean postBreak) {
        // shift counts how far the selection end moves because of text inserted before it: the
        // prefix, plus an optional line break before the prefix and another after it. Returns the
        // position just past everything inserted after the selection.
        Editable text = editor.getText();
        String newLine = System.getProperty("line.separator");
        int shift = preText.length();
        // atLineStart reads the editor's current selection before anything is inserted.
        if (lineBreakBefore && !atLineStart(editor)) {
            text = text.insert(preAround, newLine);
            preAround += newLine.length();
            shift += newLine.length();
        }
        text = text.insert(preAround, preText);
        if (preBreak) {
            text = text.insert(preAround + preText.length(), newLine);
            shift += newLine.length();
        }
        int postCursor = postAround + shift;
        if (midBreak) {
            text = text.insert(postCursor, newLine);
            postCursor += newLine.length();
        }
        text = text.insert(postCursor, postText);
        postCursor += postText.length();
        if (postBreak) {
            text = text.insert(postCursor, newLine);
            postCursor += newLine.length();
        }
        editor.setText(text);
        return postCursor;
    }

    public static void setCursor(EditText editor, int newPos, boolean softOffset) {
        // softOffset steps over one space just after newPos. A newPos past the end makes substring
        // throw, which is ignored, and newPos is then clamped to 0 through the text length.
        if (softOffset) {
            try {
                CharSequence after = editor.getText().toString().substring(newPos);
                if (after.toString().startsWith(" ")) {
                    newPos += 1;
                }
            } catch (Exception ignored) { }
        }
        int maxValue = editor.getText().length();
        if (newPos >= maxValue) {
            newPos = maxValue;
        } else if (newPos < 0) {
            newPos = 0;
        }
        editor.setSelection(newPos);
    }

    private boolean selectEnclosed(EditText editor, String startTest, String endTest,
                                   boolean endPlacing) {
        // Selects a startTest…endTest span around the cursor, but only when both markers lie on
        // the cursor's line. endPlacing includes the markers in the selection; otherwise only the
        // inner text is selected. Returns false when the cursor sits just before a line break.
        String fullText = editor.getText().toString();
        String lineBreak = System.getProperty("line.separator");
        int position = editor.getSelectionStart();
        if (fullText.startsWith(lineBreak, position)) {
            return false;
        }
        int lineStart = fullText.lastIndexOf(lineBreak, position) + lineBreak.length();
        int lineEnd = fullText.indexOf(lineBreak, position);
        int testStart = fullText.lastIndexOf(startTest, position);
        // endTest is searched from the cursor onward, so the cursor must be before the closing
        // marker.
        int testEnd = fullText.indexOf(endTest, position);
        lineEnd = lineEnd == -1 ? fullText.length() : lineEnd;
        if (testStart != -1 && testEnd != -1 && lineStart <= testStart && lineEnd >= testEnd) {
            if (endPlacing) {
                editor.setSelection(testStart, testEnd + endTest.length());
            } else {
                editor.setSelection(testStart + startTest.length(), testEnd);
            }
            return true;
        }
        return false;
    }
}
