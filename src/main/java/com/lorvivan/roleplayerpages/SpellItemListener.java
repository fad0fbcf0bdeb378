/*
 * Handles touches on the rows of one circle page of SpellsActivity; updateSpellAdapter creates one
 * per page index. Bound sub-view events are dispatched by type code to the roll bubble, the spell
 * chooser or enabling and disabling page selection. A long press starts multi-selection, and a
 * click either refreshes the running selection bar or opens the spell's detail screen.
 */
package com.lorvivan.roleplayerpages;

import android.view.View;

class SpellItemListener implements InventoryItemListener
{
    final SpellsActivity activity;
    final int pageIndex;

    @Override
    public void onItemBound(int type, View v, RecyclerEngine.RecyclerHolder holder)
    {
        switch(type)
        {
            case 1:
            {
                // Filled with the view's screen x and y, which showSpellRoll uses to place its
                // bubble.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                SpellsActivity.showSpellRollFrom(activity, location, holder.extras);
                break;
            }
            case 2:
            {
                SpellsActivity.showSpellChooserFrom(activity, holder.extras.getInt("tppkGr"), holder.extras.getInt("circolo"));
                break;
            }
            case 3:
                // togglePageSelection returns early when the tppkGr is already in the requested
                // state, so repeated events cause no reload.
                SpellsActivity.togglePageSelectionFrom(activity, true, holder.extras.getInt("tppkGr"));
                break;
            case 4:
                SpellsActivity.togglePageSelectionFrom(activity, false, holder.extras.getInt("tppkGr"));
                break;
            default:break;
        }
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder)
    {
        // Returning false when a selection is already active or the row is not viewType 0 leaves
        // the press unconsumed. The returned ActionMode is stored so that later clicks and
        // refreshes can invalidate or finish it.
        if(!SpellsActivity.getSpellAdapters(activity)[pageIndex].isSelectionActive() && holder.viewType == 0)
        {
            SpellsActivity.setActionMode(activity, activity.startSupportActionMode(new SpellActionModeCallback(this, holder)));
            return true;
        }
        else return false;
    }

    @Override
    public void onItemClick(View v, RecyclerEngine.RecyclerHolder holder)
    {
        switch(holder.viewType)
        {
        case 0:
        case 3:
        {
            //in multiselezione aggiorna solo l'action mode
            if(SpellsActivity.getSpellAdapters(activity)[pageIndex].isSelectionActive())
            {
                SpellsActivity.getActionMode(activity).invalidate();
                return;
            }

            if(holder.viewType == 0)
            {
                // This flag reaches the detail screen as its iscarica extra.
                boolean fullLibrarySearch = SpellsActivity.getSpellAdapters(activity)[pageIndex].containsAllChildren(holder, 2);
                try
                {
                    // The long id is turned into an int through a string; an id outside int range,
                    // or a failing lookup, lands in the catch and nothing opens.
                    int idSpellbook = Integer.parseInt("" + SpellsActivity.getSpellAdapters(activity)[pageIndex].getItemIdOf(holder));
                    SpellsActivity.openSpellFromBundleFrom(activity, idSpellbook, holder.cardView, holder.extras, fullLibrarySearch);
                }
                catch(Exception e){AppUtils.logDebug("NO ID found");}
            }
            break;
        }
        default:
            break;
        }
    }

    SpellItemListener(SpellsActivity activity,  int pageIndex)
    {
        this.activity = activity;
        this.pageIndex = pageIndex;
    }
}
