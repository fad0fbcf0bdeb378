/*
 * Adapts RecyclerView's ItemTouchHelper to an ItemTouchCallback handler: the constructor flags
 * decide which drag and swipe directions are allowed, and each touch stage (grab, move, swipe,
 * release) is reported to the handler, with adapter positions for moves and swipes.
 */
package com.lorvivan.roleplayerpages;

import androidx.recyclerview.widget.RecyclerView;

class ListTouchCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

    private boolean allDirections;
    private boolean swipeEnabled;
    private boolean dragEnabled;

    private final ItemTouchCallback handler;

    @Override public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Notifica che l'item è stato lasciato.
        handler.onItemReleased(viewHolder);
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Combina i flag delle direzioni abilitate.
        int dragFlags = !dragEnabled ? 0 : (!allDirections ? 3 : 15);
        // 48 is START|END, a horizontal swipe in either reading direction.
        int swipeFlags = !swipeEnabled ? 0 : 48;
        return androidx.recyclerview.widget.ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder targetViewHolder) {
        // Notifica il movimento.
        handler.onItemMoved(viewHolder, targetViewHolder, viewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened; this class changes no data, so
        // reordering falls to the handler.
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Notifica che l'item è stato "afferrato".
        if (actionState == 2) {
            handler.onItemSelected(viewHolder);
        } else if (actionState == 1) {
            handler.onItemSelected(viewHolder);
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int step) {
        // Notifica che l'item è stato spostato nella direzione dello scorrimento.
        handler.onItemSwiped(viewHolder, viewHolder.getAdapterPosition());
    }

    /**
     * With allDirections set, swipe stays off even if requested, so horizontal gestures always
     * mean drag.
     */
    public ListTouchCallback(ItemTouchCallback listener, boolean dragEnabled, boolean swipeEnabled, boolean allDirections) {
        handler = listener;
        this.allDirections = allDirections;
        this.dragEnabled = dragEnabled;
        // Swipe is never enabled together with allDirections.
        this.swipeEnabled = swipeEnabled && !allDirections;
    }
}
