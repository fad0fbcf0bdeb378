/*
 * Acts as the Host for a browse-mode SourceEditorDialog opened from a spinner's anchor. After a
 * source is added, updated or deleted (request codes 2, 3 and 4), it rebinds the owner's spinner.
 * It then forwards every result to the owner's own listener when there is one. Its other Host
 * callbacks do nothing.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.os.Bundle;

class ShareCallback implements  BaseDialog2.Host{

    final ShareClickListener owner;

    ShareCallback(ShareClickListener owner) { this.owner = owner; }

    @Override
    public void onOverlayShown(BaseDialog2 overlay, Bundle savedInstanceState) {  }

    @Override
    public void onOverlayAttached(Activity activity, BaseDialog2 overlay) {  }

    @Override
    public void onOverlayDismissed() {  }

    @Override
    public BaseDialog2 getOverlay() { return null; }

    @Override
    public void onResult(int requestCode, Bundle resultBundle, BaseDialog2 contextForChoice, Activity activity) {
        // sources inserted, modified or deleted: rebind the spinner
        switch (requestCode) {
            case 2:
            case 3:
            case 4:
                // Rebinding reruns bindManualiSpinner with the owner's stored arguments, so the
                // spinner's adapter and the anchor's listeners are set again.
                SourceEditorDialog.bindManualiSpinner(owner.activity, owner.dialog, owner.spinner, owner.anchor, owner.editionId, owner.key, owner.fragmentManager, owner.listener);
        }
        if(owner.listener != null) owner.listener.onResult(requestCode, resultBundle, contextForChoice, activity);
    }

    @Override
    public boolean onBackPressed() { return false; }

    @Override
    public Bundle getOverlayState() { return null; }

    @Override
    public void onOverlayRestored(BaseDialog2 overlay, Bundle savedInstanceState) { }

}
