package com.lorvivan.roleplayerpages;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * The notes of the current character (table Note) shown by NotesAdapter, one column on phones and
 * two on tablets, filtered by the search card (SearchCardNotes, sheet 6). A tap opens the note in
 * NotesDetailActivity; the "new" menu entry creates one there.
 */
public class NotesActivity extends RolePlayerActivity implements RolePlayerActivity.MediaListener,
        SearchCardBase.SearchListener {

    private RecyclerView recycler;
    private NotesAdapter adapter;
    private SearchCardNotes searchCard;
    private String filter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configure(true, R.layout.notes, R.style.MioTemaNotesDetail_Scuro, this, null);
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new StaggeredGridLayoutManager(largeScreen ? 2 : 1, StaggeredGridLayoutManager.VERTICAL));
        searchCard = (SearchCardNotes) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        loadNotes();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadNotes();
    }

    private void loadNotes() {
        if (characterKey < 0) return;
        Cursor cursor = database.queryItemsByOwner(characterKey, filter);
        if (adapter == null) {
            adapter = new NotesAdapter(this, false, cursor, largeScreen ? 2 : 1);
            adapter.setListener(new InventoryItemListener() {
                @Override
                public void onItemBound(int position, View boundView, RecyclerEngine.RecyclerHolder holder) {
                }

                @Override
                public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder) {
                    openNote(adapter.getIntByName("_id", holder, false));
                }

                @Override
                public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder) {
                    return false;
                }
            });
            recycler.setAdapter(adapter);
        } else adapter.swapCursor(cursor, false, true, false);
    }

    /**
     * A note id below 0 creates a new note (mode 0); otherwise the note opens (mode 1).
     */
    private void openNote(int noteId) {
        Intent intent = new Intent(this, NotesDetailActivity.class);
        intent.putExtra(NotesDetailActivity.TYPE_KEY, noteId < 0 ? 0 : 1);
        if (noteId >= 0) intent.putExtra(NotesDetailActivity.NOTE_ID_KEY, noteId);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                if (searchCard != null) searchCard.tryOpenSearch();
                return true;
            case R.id.menu_new:
                openNote(-1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void filterByColumn(String columnName, String where, int sheetId, boolean force) {
        if (sheetId != 6) return;
        filter = AppUtils.hasNonBlankText(where) ? where : null;
        loadNotes();
    }

    @Override
    public void onSearchShown(int openedSheet) {
        if (fab != null) fab.setVisibility(View.GONE);
    }

    @Override
    public void onSearchHidden(int openedSheet) {
        if (fab != null) fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUrisChanged(Uri... uris) {
        if (uris != null && uris.length > 0) loadNotes();
    }

    @Override
    public void onReset() {
        loadNotes();
    }
}
