/*
 * Dialog that lets an external Checkable block the back key: while the handler reports checked,
 * onBackPressed does nothing, and otherwise Dialog's normal back handling runs.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.content.Context;

public class BackAwareDialog extends Dialog {

    private Checkable backHandler;

    public void setBackHandler(Checkable listener) {
        this.backHandler = listener;
    }

    public BackAwareDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public BackAwareDialog(Context context, int themeResId, Checkable mBackHandler) {
        super(context, themeResId);

        this.setBackHandler(mBackHandler);
    }

    @Override
    public void onBackPressed() {

        // With no handler set, back presses always reach the default handling.
        if ((backHandler != null) && (backHandler.isChecked()))
            return;

        super.onBackPressed();
    }
}
