/*
 * Loading overlay with a message and an icon. Its children are looked up lazily on the first show
 * or hide, since they can't be found in the constructor, and hide also stops any icon animation.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OverlayLoadingLinear extends LinearLayout {

    ImageView iconView;
    TextView messageView;
    Context context;

    private void ensureViews() {
        // Checking messageView alone is enough, since both fields are assigned together.
        if (messageView == null) {
            messageView = (TextView) findViewById(R.id.txt);
            iconView = (ImageView) findViewById(R.id.img1);
        }
    }

    public void hide() {
        ensureViews();
        iconView.clearAnimation();
        setVisibility(View.GONE);
    }

    public void show(String message) {
        ensureViews();
        messageView.setText(message);
        setVisibility(View.VISIBLE);
    }

    public OverlayLoadingLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Save context.
        this.context = context;
    }
}
