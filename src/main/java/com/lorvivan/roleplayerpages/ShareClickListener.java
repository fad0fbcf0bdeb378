/*
 * On each click of a spinner's anchor view, opens a SourceEditorDialog in edition-browse mode for
 * editionId, keeping every argument bindManualiSpinner received so the spinner can be rebound
 * after edits.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.FragmentManager;

class ShareClickListener implements View.OnClickListener {

    final Activity activity;
    final Dialog dialog;
    final AutoCompleteSpinnerManuali spinner;
    final View anchor;
    final int editionId;
    final String key;
    final FragmentManager fragmentManager;
    final BaseDialog2.Host listener;

    ShareClickListener(final Activity activity, Dialog dialog, final AutoCompleteSpinnerManuali spinner,
                       View anchor, final int editionId, final String key, FragmentManager fragmentManager, BaseDialog2.Host listener) {
        this.activity = activity;
        this.dialog = dialog;
        this.spinner = spinner;
        this.anchor = anchor;
        this.editionId = editionId;
        this.key = key;
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // ShareCallback reads these package-private fields back when a result arrives, so a fresh
        // one per click always sees this listener's arguments.
        BaseDialog2.Host sourceEditorHost = new ShareCallback( this);
        new SourceEditorDialog().forEditionBrowse(sourceEditorHost, fragmentManager, editionId);
    }
}
