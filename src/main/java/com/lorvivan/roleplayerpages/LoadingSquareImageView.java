/*
 * Image view that, like the circular variant, creates an ImageLoadingController from its initial
 * drawable and alpha and exposes it through a public field.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LoadingSquareImageView extends AppCompatImageView
{
    public ImageLoadingController controller;
    public LoadingSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller=new ImageLoadingController(this, getDrawable(),getAlpha());
    }
}
