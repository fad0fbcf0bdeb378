/*
 * Shows a paged changelog dialog: optional feature pages built from resource arrays, then a final
 * page with an expandable list of changelog entries and four action buttons. show stores the
 * listener and the showOld flag, then opens the dialog. onOverlayShown binds the views, loads the
 * previous version, the page resources and the changelog rows, and builds the pages before the
 * list, because the list view only exists once setupPages has inflated it. Row data lives in a
 * MatrixCursor in which group rows carry negative ids. Listener callbacks are forwarded to the
 * caller's DialogListener when one was given.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.content.res.TypedArray;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class ChangelogDialog extends BaseDialog2 implements BaseDialog2.DialogListener {
    private DialogListener callbacks;

    private TypedArray pageImages;
    private String[] pageTitles, pageDescriptions;

    private DottedIndicator pageIndicator;

    /**
     * Set by show; when true, the old-entries group is appended to the list.
     */
    private boolean showOld;
    /**
     * Running id for child rows, shared across all groups so that child ids stay unique and
     * positive; it is reset to 0 on each load.
     */
    private int rowCounter;

    private MatrixCursor changelogCursor;

    private ViewPager pager;
    private TabPagerAdapter pagesAdapter;
    private RecyclerView changelogList;
    private CharacterTextAdapter changelogAdapter;

    private String previousVersion = null;
    /**
     * Set by loadChangelogRows and read by setupChangelogList to decide which groups start
     * expanded.
     */
    private boolean hasImportant = false, hasFixes = false, hasOld = false;

    private TextView titleView, newsView;
    private ImageView dialogImage;
    private View okButton, button1, button2, button0;

    private void loadChangelogRows() {
        changelogCursor = new MatrixCursor(changelogColumns());
        rowCounter = 0;

        String[] importantRows = getResources().getStringArray(R.array.changelog_important);
        String[] newsRows = getResources().getStringArray(R.array.changelog_news);
        String[] fixesRows = getResources().getStringArray(R.array.changelog_fixes);

        // Group ids start at -1000, -2000, -3000 and -4000 and count upward, so they never collide
        // with the positive child-row ids.
        hasImportant = addGroupRows(-1000, importantRows);
        addGroupRows(-2000, newsRows);
        hasFixes = addGroupRows(-3000, fixesRows);

        if (showOld) {
            String[] oldRows = getResources().getStringArray(R.array.changelog_old);
            hasOld = addGroupRows(-4000, oldRows);
        }
    }

    private void loadPageResources() {
        pageImages = getResources().obtainTypedArray(R.array.changelog_pages_images);
        pageTitles = getResources().getStringArray(R.array.changelog_pages_titles);
        pageDescriptions = getResources().getStringArray(R.array.changelog_pages_descriptions);
    }

    private void loadPreviousVersion() {
        previousVersion = SettingsActivity.getPreviousVersion(getActivity(), true);
        // A missing previous version becomes an empty string so that it can be passed straight to
        // newsView.
        if (previousVersion == null) {
            previousVersion = "";
        }
    }

    /**
     * Turns each string into a cursor row. Strings containing the marker [TipoGruppo] become group
     * rows with the marker removed, and the rest become child rows. For example,
     * {"[TipoGruppo]Fixes", "Crash on start"} with startId -3000 adds group -3000 "Fixes" and a
     * child row with id rowCounter+1. Returns true when the list had at least one entry, marker
     * lines included; a null or empty list adds nothing and returns false.
     */
    private boolean addGroupRows(int startId, String[] list) {
        int count = 0;
        if ((list != null) && (list.length > 0)) {
            for (String text : list) {
                if (text.contains("[TipoGruppo]")) {
                    addGroupRow(startId++, text.replace("[TipoGruppo]", ""));
                } else {
                    addRow(++rowCounter, text);
                }
                count++;
            }
        }
        return count > 0;
    }

    private void onOkClicked(View view) {
        dismissAndNotify();
    }

    private void onButton1Clicked(View view) {
        openOptions();
    }

    private void onButton2Clicked(View view) {
        openFeatures();
    }

    private void onButton0Clicked(View view) {
        closeDialog();
    }

    private void openFeatures() {
        SettingsActivity.showFeatures(getActivity());
        if (callbacks != null) {
            callbacks.onResult(3, null, this, getActivity());
        }
    }

    /**
     * Asks the host activity to close the changelog. If the activity is null or is not a
     * ChangelogHost, the exception is swallowed and nothing happens.
     */
    private void closeDialog() {
        try {((ChangelogHost) getActivity()).closeChangelog();} catch (Exception exc2) {}
    }

    /**
     * Dismisses before notifying, so the listener receives result code 1 after the dialog is gone;
     * the options and features buttons report codes 2 and 3 without dismissing.
     */
    private void dismissAndNotify() {
        dismiss();
        if (callbacks != null)
            callbacks.onResult(1, null, this, getActivity());
    }

    private void openOptions() {
        SettingsActivity.showOptions(getActivity());
        if (callbacks != null) {
            callbacks.onResult(2, null, this, getActivity());
        }
    }

    private void bindViews(View dialogView) {

        titleView = (TextView) dialogView.findViewById(R.id.txt1);
        newsView = (TextView) dialogView.findViewById(R.id.txt3);

        pager = (ViewPager) dialogView.findViewById(R.id.pager);

        dialogImage = (ImageView) dialogView.findViewById(R.id.imgZenDialog);

        // The tab strip of the shared layout is hidden; when there is more than one page, the dot
        // indicator shows the page position instead.
        dialogView.findViewById(R.id.tabs).setVisibility(View.GONE);

    }

    /**
     * A third-column value of "0" marks a child row; addGroupRow writes "1" for a group header.
     */
    private void addRow(int id, String text) {
        changelogCursor.addRow(new String[] {
                "" + id,
                text + "",
                "0"
        });
    }

    private void addGroupRow(int id, String groupName) {
        changelogCursor.addRow(new String[] {
                "" + id,
                groupName + "",
                "1"
        });
    }

    /**
     * The adapter is built only on the first call, so group expansion is decided once; later calls
     * only reattach it with a new layout manager.
     */
    private void setupChangelogList() {
        if (changelogAdapter == null) {
            changelogAdapter = new CharacterTextAdapter(getContext(), false, changelogCursor, 0);
            changelogAdapter.setListener(new InventoryItemListener() {
                        @Override
                        public void onItemBound(int position, View view, RecyclerEngine.RecyclerHolder holder) {}
                        @Override
                        public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder) {return false;}
                        @Override
                        public void onItemClick(View v, RecyclerEngine.RecyclerHolder holder) {}
                    });

            // When important entries exist, expandGroupsExcept is given the important group id
            // -1000. Otherwise the old and fixes groups, if present, are each passed to
            // expandGroupById with false, and then the adapter is refreshed.
            if (hasImportant) {
                changelogAdapter.expandGroupsExcept(true, -1000);
            } else {
                if (hasOld) {
                    changelogAdapter.expandGroupById(-4000, false);
                }
                if (hasFixes) {
                    changelogAdapter.expandGroupById(-3000, false);
                }
                changelogAdapter.notifyChange();
            }
        }

        changelogList.setLayoutManager(new LinearLayoutManager(getContext()));
        changelogList.setAdapter(changelogAdapter);
    }

    private String[] changelogColumns() {
        return new String[] {
                "_id",
                "testo",
                "recycler_tipo_gruppo_o_figlio"
        };
    }

    /**
     * Builds the pages in order: a welcome page and one feature page per image when the image
     * array is non-empty, then always the changelog list page. With 3 images the pager holds 5
     * pages; with none it holds only the list page and no indicator is created.
     */
    private void setupPages() {

        View view;

        pagesAdapter = new TabPagerAdapter(getContext(), pager);
        pager.setAdapter(pagesAdapter);

        int count = pageImages.length();

        if (count > 0) {
            view = getLayoutInflater().inflate(R.layout.changelog_page_welcome, pager, false);
            pagesAdapter.addTab(view, "");
            pagesAdapter.notifyDataSetChanged();

            for (int i = 0; i < count; i++) {

                // A missing resource id falls back to the ic_new_black_48 drawable.
                int imgResource = pageImages.getResourceId(i, R.drawable.ic_new_black_48);
                String title = "", description;
                // If the titles array is shorter, both title and description stay empty; if only
                // the descriptions array is shorter, the title is kept and the description is
                // empty.
                try {title = pageTitles[i]; description = pageDescriptions[i];} catch (Exception exc1) {description = "";}

                view = getLayoutInflater().inflate(R.layout.changelog_page_feature, pager, false);
                ((ImageView) view.findViewById(R.id.img_changelog_page)).setImageResource(imgResource);
                ((TextView) view.findViewById(R.id.tv_title_changelog_page)).setText(title);
                ((TextView) view.findViewById(R.id.tv_descr_changelog_page)).setText(description);
                pagesAdapter.addTab(view, "");
                pagesAdapter.notifyDataSetChanged();

            }
        }

        // The TypedArray is released here, so setupPages cannot run again unless loadPageResources
        // is called first.
        pageImages.recycle();

        view = getLayoutInflater().inflate(R.layout.changelog_page_list, pager, false);
        changelogList = (RecyclerView) view.findViewById(R.id.changelog_list);
        okButton = view.findViewById(R.id.btn_ok);
        button1 = view.findViewById(R.id.btn_1);
        button2 = view.findViewById(R.id.btn_2);
        button0 = view.findViewById(R.id.btn_0);
        okButton.setOnClickListener(bx -> {
            onOkClicked(bx);
        });
        button1.setOnClickListener(bx -> {
            onButton1Clicked(bx);
        });
        button2.setOnClickListener(bx -> {
            onButton2Clicked(bx);
        });
        button0.setOnClickListener(bx -> {
            onButton0Clicked(bx);
        });
        pagesAdapter.addTab(view, "");
        pagesAdapter.notifyDataSetChanged();

        // Setup indicator
        if (pagesAdapter.getCount() > 1) {
            pageIndicator = new DottedIndicator(getContext(), getView());
            pageIndicator.updateIndicator(pager, pagesAdapter.getCount(), true, true);
        }
    }

    public ChangelogDialog show(DialogListener callbacks, androidx.fragment.app.FragmentManager manager, boolean showOld) {
        this.setRetainOnRestore(true);

        this.callbacks = callbacks;
        this.showOld = showOld;
        super.showDialogInternal(this, R.style.MioDialog, R.layout.popup_std_viewpager, manager, this.getClass().getSimpleName(), false, false);
        return this;
    }

    @Override public void onOverlayShown(BaseDialog2 mDialog, Bundle state) {

        // Bind views and load data
        bindViews(mDialog.getView());
        // Loading must come before setup: setupPages reads pageImages, and setupChangelogList
        // hands changelogCursor to its adapter.
        loadPreviousVersion();
        loadPageResources();
        loadChangelogRows();

        // Setup views
        titleView.setText(getString(R.string.changelog_notransl_news));
        // Shows the previous version string, or nothing when none was stored.
        newsView.setText(previousVersion);
        newsView.setVisibility(View.VISIBLE);
        setupPages();
        setupChangelogList();

        // Finalize
        if (callbacks != null)
            callbacks.onOverlayShown(mDialog, state);
    }

    @Override
    public void onResult(int requestCode, Bundle result, BaseDialog2 dialog, Activity activity) {
        if (callbacks != null)
            callbacks.onResult(requestCode, result, dialog, activity);
    }

    @Override
    public void onOverlayAttached(Activity attachedTo, BaseDialog2 dialog) {

        if (callbacks != null)
            callbacks.onOverlayAttached(attachedTo, dialog);
    }

    @Override
    public BaseDialog2 getOverlay() {
        // Returns null here, and onBackPressed returns false, when no listener was given.
        return callbacks != null ? callbacks.getOverlay() : null;
    }

    @Override
    public boolean onBackPressed() {
        return callbacks != null ? callbacks.onBackPressed() : false;
    }

    @Override
    public void onOverlayRestored(BaseDialog2 restoredDialog, Bundle state) {
        if (callbacks != null)
            callbacks.onOverlayRestored(restoredDialog, state);
    }

    @Override
    public Bundle getOverlayState() {
        // Never returns null: an empty Bundle is used when there is no listener or the listener
        // returns no state.
        Bundle state = callbacks != null ? callbacks.getOverlayState() : null;
        if (state == null) {
            state = new Bundle();
        }
        return state;
    }

    @Override
    public void onOverlayDismissed() {
        if (callbacks != null)
            callbacks.onOverlayDismissed();
    }
}
