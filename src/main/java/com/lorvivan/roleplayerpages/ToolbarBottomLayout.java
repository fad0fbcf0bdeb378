/*
 * A RelativeLayout with only the XML-inflation constructor; it adds no layout or drawing behaviour
 * of its own.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ToolbarBottomLayout extends RelativeLayout {
    public ToolbarBottomLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
