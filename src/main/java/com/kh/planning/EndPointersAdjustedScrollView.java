/*
 * A ScrollView whose single child is an inflated layout of header, container and footer; callers
 * add rows through appendView, which puts them in the container. setDividerHeight sizes the header
 * and footer, and the first layout pass scrolls to the header's bottom edge so the header starts
 * above the viewport. Touch interception ignores vertical moves shorter than the
 * plan_list_vertical_error dimension, leaving them to child views.
 */
package com.kh.planning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class EndPointersAdjustedScrollView extends ScrollView {
    /**
     * Target of appendView; ScrollView allows one direct child, which init uses for the inflated
     * root, so rows must go here.
     */
    LinearLayout Container;
    View Header;
    View Footer;

    /**
     * Only setDividerHeight applies this value to header and footer; assigning the field alone
     * changes no layout.
     */
    public int DividerHeight;

    private float firstPoint;  //触摸滚动事件记录起始点的高度
    /**
     * Static, so all instances share it and each init overwrites it with the same resource value
     * in pixels.
     */
    private static float Distance;
    private boolean firstReset = true;

    public EndPointersAdjustedScrollView(Context context)
    {
        super(context);
        init();
    }

    public EndPointersAdjustedScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public EndPointersAdjustedScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        EndPointersAdjustedScrollView.Distance = getResources().getDimension(R.dimen.plan_list_vertical_error);

        View root = LayoutInflater.from(getContext()).inflate(R.layout.end_pointers_adjusted_scrollview, null);
        addView(root);
        Container = (LinearLayout) root.findViewById(R.id.end_pointers_adjusted_scroll_view_container);
        Header = root.findViewById(R.id.end_pointers_adjusted_scroll_view_header);
        Footer = root.findViewById(R.id.end_pointers_adjusted_scroll_view_footer);
    }

    public void appendView(View v, LinearLayout.LayoutParams lp)
    {
        Container.addView(v, lp);
    }

    public void reset()
    {
        scrollTo(0, Header.getBottom());
    }

    private void appendHeaderAndFoot()
    {
        Header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, this.DividerHeight));
        Footer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, this.DividerHeight));
    }

    public void setDividerHeight(int dividerHeight)
    {
        this.DividerHeight = dividerHeight;
        this.appendHeaderAndFoot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Runs only on the first layout, after which Header.getBottom() holds a real position.
        if (firstReset) {
            this.reset();
            firstReset = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {  //按下时记录起始点
            firstPoint = ev.getY();
        }
        
        // Example: with Distance 20 px and a down event at y=100, a move to y=112 is not
        // intercepted, while a move to y=125 falls through to ScrollView's own check.
        if ( (ev.getAction() == MotionEvent.ACTION_MOVE) 
                && Math.abs(ev.getY() - firstPoint) < Distance) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
