/*
 * Lists the character's notes from queryItemsByOwner and reloads them on restart, on a changed
 * filter, on media changes and on reset. loadNotes builds the adapter once and afterwards only
 * swaps its cursor. Reordering by drag keeps its state in the drag fields: onItemSelected records
 * the held note, onItemMoved only moves rows on screen, and onItemReleased writes the new order
 * through moveNote before the list is read again. The cursor is not reordered during the drag, so
 * the note at the drop position is read from the cursor as it stood when the drag began.
 */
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
    /**
     * dragNoteId is -1 when no drag is in progress. dragRowOffset is the adapter position minus
     * the cursor row, which is the number of rows before the notes.
     */
    private int dragNoteId = -1, dragFromOrder, dragRowOffset, dragToPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configure(true, R.layout.notes, R.style.MioTemaNotesDetail_Scuro, this, null);
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        recycler = findViewById(R.id.recycler);
        // The column count here is the same one passed to NotesAdapter below.
        recycler.setLayoutManager(new StaggeredGridLayoutManager(largeScreen ? 2 : 1, StaggeredGridLayoutManager.VERTICAL));
        searchCard = (SearchCardNotes) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        loadNotes();
        enableReordering();
    }

    /**
     * A note dragged after a long press goes where it is dropped: it takes the order (Ordine) of
     * the note that stood there, moveNote shifts the others, and the list is read again. Rows map
     * one to one onto the cursor, after the adapter's header.
     */
    private void enableReordering() {
        RecyclerEngine.attachTouchHelper(recycler, new ListTouchCallback(new ItemTouchCallback() {
            @Override
            public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
                RecyclerEngine.RecyclerHolder holder = (RecyclerEngine.RecyclerHolder) viewHolder;
                // Only note rows (view type 0) can be dragged. The header is left alone.
                if (adapter == null || holder.viewType != 0) return;
                try {
                    // moves the cursor to the held row, which the order is then read from
                    dragNoteId = (int) adapter.getItemIdOf(holder);
                } catch (Exception e) {
                    return;
                }
                dragFromOrder = adapter.getIntByName("Ordine", holder, false);
                dragToPosition = holder.getAdapterPosition();
                Cursor cursor = adapter.cursor;
                // Searching the cursor for the held id gives its row, so the offset is measured
                // rather than assumed. For example, a note held at position 3 and found at row 2
                // gives an offset of 1.
                for (int row = 0; cursor.moveToPosition(row); row++) {
                    if (cursor.getInt(cursor.getColumnIndex("_id")) == dragNoteId) {
                        dragRowOffset = dragToPosition - row;
                        return;
                    }
                }
                // A held id that is not found in the cursor leaves no drag, so move and release do
                // nothing.
                dragNoteId = -1;
            }

            @Override
            public void onItemMoved(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target, int fromPosition, int toPosition) {
                // Moves over a row that is not a note, such as the header, are not followed.
                if (dragNoteId < 0 || ((RecyclerEngine.RecyclerHolder) target).viewType != 0) return;
                dragToPosition = toPosition;
                // Only the adapter's positions change. The cursor keeps its old order until it is
                // reloaded.
                adapter.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onItemReleased(RecyclerView.ViewHolder viewHolder) {
                if (dragNoteId < 0) return;
                Cursor cursor = adapter.cursor;
                // The drop position minus the offset is the cursor row of the note that stood
                // there. With an offset of 1, a drop at position 5 means row 4, whose Ordine
                // becomes the moved note's order.
                if (cursor.moveToPosition(dragToPosition - dragRowOffset)) {
                    int toOrder = cursor.getInt(cursor.getColumnIndex("Ordine"));
                    // A note dropped back on its own order writes nothing.
                    if (toOrder != dragFromOrder) database.moveNote(characterKey, dragNoteId, dragFromOrder, toOrder);
                }
                dragNoteId = -1;
                // The list is read again once the drop has finished.
                recycler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadNotes();
                    }
                });
            }

            @Override
            public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onItemCleared(RecyclerView.ViewHolder viewHolder) {
            }
        }, true, false, false));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadNotes();
    }

    private void loadNotes() {
        // Without a current character (a key below 0), nothing is queried and the list stays as it
        // was.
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
                    try {
                        // A row whose id cannot be read is only logged, and no note opens.
                        openNote((int) adapter.getItemIdOf(holder));
                    } catch (Exception e) {
                        AppUtils.logDebug("NotesActivity: " + e.getMessage());
                    }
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
        // Search requests for other sheets are ignored, and a blank where clause clears the
        // filter.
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
        // A change notice that carries no uri does not reload the list.
        if (uris != null && uris.length > 0) loadNotes();
    }

    @Override
    public void onReset() {
        loadNotes();
    }
}
