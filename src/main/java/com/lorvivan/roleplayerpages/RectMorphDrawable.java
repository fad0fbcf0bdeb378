package com.lorvivan.roleplayerpages;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * A rounded rectangle of one colour whose colour and corner radius RectMorphTransition animates.
 */
public class RectMorphDrawable extends Drawable {

    public static final Property<RectMorphDrawable, Integer> colorProperty =
            new Property<RectMorphDrawable, Integer>(Integer.class, "color") {
                @Override
                public Integer get(RectMorphDrawable drawable) {
                    return drawable.paint.getColor();
                }

                @Override
                public void set(RectMorphDrawable drawable, Integer color) {
                    drawable.paint.setColor(color);
                    drawable.invalidateSelf();
                }
            };

    public static final Property<RectMorphDrawable, Float> cornerRadiusProperty =
            new Property<RectMorphDrawable, Float>(Float.class, "cornerRadius") {
                @Override
                public Float get(RectMorphDrawable drawable) {
                    return drawable.cornerRadius;
                }

                @Override
                public void set(RectMorphDrawable drawable, Float radius) {
                    drawable.cornerRadius = radius;
                    drawable.invalidateSelf();
                }
            };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cornerRadius;

    public RectMorphDrawable(int color, int cornerRadius) {
        paint.setColor(color);
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(new RectF(getBounds()), cornerRadius, cornerRadius, paint);
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), cornerRadius);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
