/*
 * View that draws a growing set of straight segments in a thin anti-aliased grey paint; addLine
 * appends one segment and clear removes them all, each triggering a redraw.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MiaViewPerDisegnoRighe extends View
{
    Paint paint;
    float[] points = null;
    /**
     * points holds flat groups of four floats, startX, startY, stopX, stopY, the layout
     * Canvas.drawLines expects. Each call copies the array into one four longer, e.g. 8 floats
     * (two lines) become 12.
     */
    public void addLine(float startX,float startY,float stopX,float stopY){
        if (points==null){
            points= new float[4];
            points[0]=startX;
            points[1]=startY;
            points[2]=stopX;
            points[3]=stopY;
        }
        else{
            int vecchia_dim=points.length;
            float[] temp=new float[vecchia_dim + 4];
            for (int i=0;i<vecchia_dim;i++){
                temp[i]=points[i];
            }
            temp[vecchia_dim]=startX;
            temp[vecchia_dim+1]=startY;
            temp[vecchia_dim+2]=stopX;
            temp[vecchia_dim+3]=stopY;
            points=temp;
        }
        invalidate();
    }
    public void clear(){
        points=null;
        invalidate();
    }

    public MiaViewPerDisegnoRighe(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.miocol_grigio));
        paint.setStrokeWidth(1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null array, initially or after clear, draws nothing.
        if (points!=null)
            canvas.drawLines(points, paint);
    }
}
