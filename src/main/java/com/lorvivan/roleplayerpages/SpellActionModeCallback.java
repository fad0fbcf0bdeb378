/*
 * Runs the contextual action bar used to pick several spells at once across the ten circle pages
 * of SpellsActivity. SpellItemListener creates it on a long press. onCreateActionMode selects the
 * pressed row and resets selection on the other nine pages. onPrepareActionMode recounts the
 * selection each time the mode is invalidated, and menu choices are forwarded to the activity's
 * static accessors. When the mode is destroyed, every page's selection is cleared and the
 * activity's options menu is rebuilt.
 */
package com.lorvivan.roleplayerpages;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

class SpellActionModeCallback implements ActionMode.Callback
{
    final SpellItemListener listener;
    final RecyclerEngine.RecyclerHolder holder;

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // A null type counts every selected row on all ten pages; the type 1 and type 3 counts
        // only decide which menu items stay visible.
        int selezionati = SpellsActivity.countSelectedFrom(listener.activity, null);
        int selezionatiNormali = SpellsActivity.countSelectedFrom(listener.activity, 1);
        boolean castedNotificationInactive = SpellsActivity.countSelectedFrom(listener.activity, 3) > 0;
        // Finishing the mode runs onDestroyActionMode, so an emptied selection tears the bar down
        // instead of showing a count of zero.
        if(selezionati == 0)  //se la selezione è finita chiudi tutto
        {
            SpellsActivity.getActionMode(listener.activity).finish();
            return true;
        }
        // The menu is reinflated on every pass, so items hidden by an earlier pass come back
        // before visibility is decided again.
        menu.clear();
        listener.activity.getMenuInflater().inflate(R.menu.menu_action_spellbook, menu);
        mode.setTitle(R.string.multiselection_title);
        mode.setSubtitle(listener.activity.getString(R.string.multiselection_currently)
                                 + " " + selezionati);
        MenuItem itemStrikeThrough = menu.findItem(R.id.menu_toggle_strikethrough);
        itemStrikeThrough.setVisible(!castedNotificationInactive);

        // With a mixed selection, such as 3 selected with 2 of type 1, both remove items are
        // hidden. With all rows of type 1 both stay, except in edition 1, where remove_one is
        // hidden; removeChargeOne does nothing in that edition.
        int itemToHide = R.id.menu_remove_one;
        if(selezionati != selezionatiNormali)
        {
            menu.findItem(R.id.menu_remove_one).setVisible(false);
            itemToHide = R.id.menu_remove_all;
        }
        else if(listener.activity.edition != 1){return true;}
        menu.findItem(itemToHide).setVisible(false);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        for(int i = 0; i < 10; i++)
        {
            SpellsActivity.getSpellAdapters(listener.activity)[i].clearSelection(true);
        }
        listener.activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menu_remove_all:
                SpellsActivity.removeChargeAllFrom(listener.activity);
                break;
            case R.id.menu_remove_one:
                SpellsActivity.removeChargeOneFrom(listener.activity);
                break;
            case R.id.menu_share:
                SpellsActivity.shareSpellsFrom(listener.activity);
                SpellsActivity.getActionMode(listener.activity).finish();
                break;
            case R.id.menu_toggle_strikethrough:
                SpellsActivity.toggleStrikethroughFrom(listener.activity);
                break;
            default:return false;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Only the long-pressed page gets a real holder; the others get null, which resets them.
        SpellsActivity.getSpellAdapters(listener.activity)[listener.pageIndex].setSelection(holder, null);
        for(int i = 0; i < 10; i++)
        {if(i != listener.pageIndex)
            {SpellsActivity.getSpellAdapters(listener.activity)[i].setSelection(null, null);}
        }
        return true;
    }

    SpellActionModeCallback(SpellItemListener listener, RecyclerEngine.RecyclerHolder holder)
    {
        this.listener = listener;
        this.holder = holder;
    }
}
