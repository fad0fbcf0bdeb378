package com.lorvivan.roleplayerpages;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

//Span che disegna in rosso la parte finale del testo se inizia con #, >, -, +, un asterisco isolato, una cifra o uno spazio
class RedHighlightSpan extends ReplacementSpan
{
    /**
     * True for a '*' that ends the range or is followed by whitespace: "* x" qualifies, "*x" does
     * not. The next character is read only when the range is longer than one.
     */
    private static boolean isStandaloneStar(CharSequence text,char character,int beginOffset, int endOffset)
    {
        return ((character == '*') && ((endOffset-beginOffset)==1 || Character.isWhitespace(text.charAt(beginOffset+1))));
    }
    /**
     * Only a span reaching the end of the text is drawn; anywhere else nothing is drawn.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int beginOffset, int endOffset, float basePlacement, int bufferTop, int placement, int bufferBottom, Paint paint)
    {
        //Se fine testo e inizia con un carattere elencato (come in getSize), metti il rosso
        if(endOffset==text.length() && ('#'==text.charAt(beginOffset) ||'>'==text.charAt(beginOffset) ||'-'==text.charAt(beginOffset) ||'+'==text.charAt(beginOffset) ||isStandaloneStar(text,text.charAt(beginOffset),beginOffset,endOffset)||Character.isDigit(text.charAt(beginOffset))||Character.isWhitespace(text.charAt(beginOffset))))
        {
            //Imposta rosso e disegna
            paint.setColor(Color.RED);
            canvas.drawText(text, beginOffset, endOffset, basePlacement, placement, paint);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int beginOffset, int endOffset, Paint.FontMetricsInt fontMetricsInt)
    {
        // Width is 0 unless the span ends the text and starts with a listed character. The range
        // must be non-empty, since its first character is read.
        if((endOffset==text.length()))
        {
            char beginChar=text.charAt(beginOffset);
            if('#'==beginChar ||'>'==beginChar ||'-'==beginChar ||'+'==beginChar ||isStandaloneStar(text,beginChar,beginOffset,endOffset)||Character.isDigit(beginChar)||Character.isWhitespace(beginChar))
                return (int)(paint.measureText(text, beginOffset, endOffset)+0.5f);//(int) is cutting the float, but 0.5f forces to round instead
        }
        return 0;
    }
}
