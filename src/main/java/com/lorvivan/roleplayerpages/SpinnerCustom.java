/*
 * Spinner that also reports through a second listener on every setSelection(int) call, including
 * when the position stays the same, which the regular item-selected listener skips.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerCustom extends AppCompatSpinner {
    /**
     * Called from setSelection when non-null; it is kept separately from the stock listener.
     */
    AdapterView.OnItemSelectedListener selectionListener;

    public SpinnerCustom(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setOnItemSelectedOrReselectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.selectionListener = onItemSelectedListener;
    }

    // notifies the listener on every selection, also when the same item is chosen again
    @Override
    public void setSelection(int position) {
        // super runs first, so getSelectedView and getSelectedItemId already reflect the new
        // position when the listener runs.
        super.setSelection(position);
        if (this.selectionListener != null) {
            this.selectionListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
