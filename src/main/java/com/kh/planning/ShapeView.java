/*
 * Paints the view's full width and height as one anti-aliased rectangle in the colour last passed
 * to setShapeColor.
 */
package com.kh.planning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills its whole area with the colour given by setShapeColor.
 */
public class ShapeView extends View {
    /**
     * Until setShapeColor is called, the paint keeps Paint's default colour.
     */
    private Paint ShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShapeView(Context context) {
        super(context);
    }

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeColor(int color) {
        ShapePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), ShapePaint);
    }
}
