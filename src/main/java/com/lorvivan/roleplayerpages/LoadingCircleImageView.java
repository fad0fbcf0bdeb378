/*
 * Circular image view that attaches an ImageLoadingController built from its initial drawable and
 * alpha, and reads and writes its default border width through that controller.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

public class LoadingCircleImageView extends CircleImageView
{
    public ImageLoadingController loader;
    public LoadingCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loader=new ImageLoadingController(this, getDrawable(),getAlpha());
    }
    public int getDefaultBorder()
    {
       return loader.getBorderWidth();
    }
    public void setDefaultBorder(int value)
    {
        loader.setBorderWidth2(value);
    }



}
