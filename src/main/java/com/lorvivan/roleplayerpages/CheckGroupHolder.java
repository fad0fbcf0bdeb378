/*
 * Keeps a master button and its child buttons in step: changing the master copies its state to
 * every child, and changing a child leaves the master checked only when all children are checked.
 * The holder sets itself as the checked-change listener on the master and on each added child,
 * then forwards each event to the listener the caller supplied.
 */
package com.lorvivan.roleplayerpages;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckGroupHolder implements CompoundButton.OnCheckedChangeListener {
    private String groupName = null;
    private CompoundButton masterButton;
    private CompoundButton.OnCheckedChangeListener masterListener;
    private ArrayList buttons;
    private HashMap listenerMap;
    /**
     * True except while a sync method is calling setChecked; clearing it stops the callbacks those
     * calls trigger from starting the opposite sync and looping back.
     */
    private boolean syncing = true;

    private CompoundButton.OnCheckedChangeListener getListener(CompoundButton button) {
        return (CompoundButton.OnCheckedChangeListener) listenerMap.get(button);
    }

    private void syncChildren() {
        syncing = false;

        for (CompoundButton button : (ArrayList<CompoundButton>) buttons) {
            button.setChecked(isMasterChecked());
        }

        syncing = true;
    }

    private void syncMaster() {
        if (masterButton == null) {
            return;
        }

        // With no children this stays true and the master ends up checked; with three children and
        // one unchecked it becomes false.
        boolean isMasterChecked = true;

        for (CompoundButton button : (ArrayList<CompoundButton>) buttons) {
            if (!button.isChecked()) {
                isMasterChecked = false;
            }
        }

        syncing = false;

        masterButton.setChecked(isMasterChecked);

        syncing = true;
    }

    public CompoundButton.OnCheckedChangeListener addButton(CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
        buttons.add(button);
        listenerMap.put(button, listener);
        syncMaster();
        // Any listener already on the button is replaced; the caller's listener is kept in the map
        // and called from onCheckedChanged. Adding the same button twice lists it twice.
        button.setOnCheckedChangeListener(this);
        return this;
    }

    public boolean isMasterChecked() {
        return masterButton != null && masterButton.isChecked();
    }

    public void setMasterListener(CompoundButton.OnCheckedChangeListener masterListener) {
        this.masterListener = masterListener;
    }

    public CheckGroupHolder(CompoundButton masterButton, CompoundButton.OnCheckedChangeListener masterListener, String groupName) {
        this.masterButton = masterButton;
        this.masterListener = masterListener;
        this.buttons = new ArrayList();
        this.listenerMap = new HashMap();
        this.masterButton.setOnCheckedChangeListener(this);
        this.groupName = groupName;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.equals(masterButton)) {
            if (syncing) {
                syncChildren();
            }

            if (masterListener == null) {
                return;
            }

            // The caller's listener still runs for changes made by a sync; only the follow-on sync
            // is skipped.
            masterListener.onCheckedChanged(compoundButton, isChecked);
        } else {
            if (syncing) {
                syncMaster();
            }

            if (getListener(compoundButton) == null) {
                return;
            }

            getListener(compoundButton).onCheckedChanged(compoundButton, isChecked);
        }
    }
}
