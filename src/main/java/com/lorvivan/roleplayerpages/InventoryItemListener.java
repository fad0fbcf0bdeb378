package com.lorvivan.roleplayerpages;

import android.view.View;

/**
 * Row callbacks of a RecyclerEngine list: the engine itself, and the external listener an adapter
 * calls while it is enabled (for InventoryCursorAdapter2 the long-click result replaces its own).
 */
interface InventoryItemListener
{
    void onItemBound(int position, View boundView, RecyclerEngine.RecyclerHolder holder);
    void onItemClick(View view, RecyclerEngine.RecyclerHolder holder);
    boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder);
}
