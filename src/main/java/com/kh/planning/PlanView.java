/*
 * Draws one plan as a card: a white background, a state-coloured strip on the left, a
 * state-coloured line on the right edge, and a layout of description, state and note text on top.
 * The text layout is inflated but never added as a child, so this view measures it in onMeasure
 * and lays it out and draws it itself in onDraw. setPlan fills the texts and colours from a Plan,
 * then asks for a new layout and a redraw.
 */
package com.kh.planning;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PlanView extends View {
    /**
     * Static, so all instances share these sizes; every init reads them again from dimension
     * resources.
     */
    private static int StateSignalWidth;
    private static float VerticalSeparatorWidth;

    private Paint StateSignalPaint;
    private Paint BorderPaint;
    private Paint BgPaint;

    private Rect StateSignal;
    private Rect Bg;

    private View SketchLayout;
    private TextView DescView;
    private TextView StateView;
    private TextView StateNoteView;

    private int Width = 0;
    private int Height = 0;

    public PlanView(Context ct) {
        super(ct);
        init();
    }

    public PlanView(Context ct, AttributeSet attrs) {
        super(ct, attrs);
        init();
    }

    public PlanView(Context ct, AttributeSet attrs, int flags) {
        super(ct, attrs, flags);
        init();
    }

    private void initPaints() {
        BorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The stroke width comes from VerticalSeparatorWidth, so init must read the dimensions
        // before calling this.
        BorderPaint.setStrokeWidth(VerticalSeparatorWidth);

        StateSignalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        StateSignal = new Rect();

        Bg = new Rect();
        BgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BgPaint.setColor(Color.WHITE);
    }

    private void initSketchLayout() {
        LayoutInflater inf = LayoutInflater.from(getContext());
        SketchLayout = inf.inflate(R.layout.plan_sketch, null);
        DescView = (TextView) SketchLayout.findViewById(R.id.plan_sketch_description_text);
        StateView = (TextView) SketchLayout.findViewById(R.id.plan_sketch_state_text);
        StateNoteView = (TextView) SketchLayout.findViewById(R.id.plan_sketch_note_text);
    }

    private void init() {
        Resources res = getResources();
        StateSignalWidth = res.getDimensionPixelSize(R.dimen.plan_state_prefix_width);
        VerticalSeparatorWidth = res.getDimension(R.dimen.plan_state_suffix_width);

        initPaints();
        initSketchLayout();
    }

    private void resetPaints(Resources res, Plan plan) {
        // The left strip and the right border both take the plan's state colour.
        int color = plan.getStateColor(res);

        StateSignalPaint.setColor(color);
        BorderPaint.setColor(color);
    }

    private void resetSketchLayout(Resources resources, Plan plan) {
        if (SketchLayout != null) {
            DescView.setText(plan.getDescription());
            StateView.setText(plan.getPlanStateValue(resources));
            StateNoteView.setText(plan.getPlanNoteValue(getContext()));
        }
    }

    public void setPlan(Plan plan) {
        Resources resources = getResources();
        resetPaints(resources, plan);
        resetSketchLayout(resources, plan);
        // A reused view may need another height and shows the old plan until redrawn.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is measured first because measureHeight passes it to the sketch layout.
        Width = measureWidth(widthMeasureSpec);
        Height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(Width, Height);
    }

    private int measureWidth(int spec) {
        int mode = MeasureSpec.getMode(spec);
        // Every mode returns the spec's size; an unspecified width is only logged.
        int result = MeasureSpec.getSize(spec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            Log.w("Planning", "Got an unspecified width");
        }
        return result;
    }

    private int measureHeight(int spec) {
        int mode = MeasureSpec.getMode(spec);
        int result = MeasureSpec.getSize(spec);
        // The sketch is measured at the current width in every mode, so its children get their
        // sizes; when height is unconstrained, as in a list, the height is taken from it.
        SketchLayout.measure(MeasureSpec.makeMeasureSpec(Width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (mode == MeasureSpec.UNSPECIFIED) {
            result = SketchLayout.getMeasuredHeight();
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The order sets the stacking: background first, then the strip, then the text layout over
        // both.
        drawBackground(canvas);
        drawStateSignal(canvas);
        drawPlan(canvas);
    }

    private void drawBackground(Canvas canvas) {
        Bg.set(0, 0, Width, Height);
        canvas.drawRect(Bg, BgPaint);
        // The line is centred on x = Width, the right edge of the view.
        canvas.drawLine(Width, 0, Width, Height, BorderPaint);
    }

    private void drawStateSignal(Canvas canvas) {
        // getMeasuredHeight is the Height stored in onMeasure.
        StateSignal.set(0, 0, StateSignalWidth, getMeasuredHeight());
        canvas.drawRect(StateSignal, StateSignalPaint);
    }

    private void drawPlan(Canvas canvas) {
        // Because the sketch is not a child, nothing else lays it out, so it is laid out at the
        // full view size before each draw.
        SketchLayout.layout(0, 0, Width, Height);
        SketchLayout.draw(canvas);
    }
}
