/*
 * Callback contract for presses and long presses on a GroupedCursorAdapter row, given both the
 * view and its ItemViewHolder.
 */
package com.lorvivan.roleplayerpages;

import android.view.View;

interface ItemTouchListener {

    /**
     * The boolean return follows Android's long-click convention, where true marks the press as
     * consumed.
     */
    boolean onItemLongPressed(View view, GroupedCursorAdapter.ItemViewHolder itemViewHolder);
    void onItemPressed(View view, GroupedCursorAdapter.ItemViewHolder itemViewHolder);

}
