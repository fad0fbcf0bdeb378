/*
 * Drag and swipe callbacks on RecyclerView holders: a move reports both holders and positions, a
 * swipe reports its direction, and the other three report the holder.
 */
package com.lorvivan.roleplayerpages;

import androidx.recyclerview.widget.RecyclerView;

interface ItemTouchCallback {
    void onItemMoved(RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target, int fromPosition, int toPosition);

    void onItemReleased(RecyclerView.ViewHolder viewHolder);

    void onItemSelected(RecyclerView.ViewHolder viewHolder);

    void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction);

    void onItemCleared(RecyclerView.ViewHolder viewHolder);

}
