package com.lorvivan.roleplayerpages;

import android.view.View;

/**
 * Called by InventoryCursorAdapter2 only while it is enabled; the long-click result replaces the
 * adapter's own.
 */
interface InventoryItemListener
{
    void onItemBound(int position, View boundView, RecyclerEngine.RecyclerHolder holder);
    void onItemClick(View view, RecyclerEngine.RecyclerHolder holder);
    boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder);
}
