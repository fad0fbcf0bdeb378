/*
 * A FrameLayout with only the XML-inflation constructor, adding no behaviour of its own.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SnackbarEchoLayout extends FrameLayout {
    public SnackbarEchoLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
