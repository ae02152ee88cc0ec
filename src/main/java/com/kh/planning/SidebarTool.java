/*
 * Builds one sidebar entry from a SidebarToolProperty: an icon plus an optional note, in one of
 * three modes chosen in initLayout. In the value-list mode, touches go to a GestureDetector. Its
 * listener turns horizontal scrolls into onMoveHorizontally calls, which tilt the view in 3D and
 * step Position through ScrollableValues. A long press opens a picker dialog built over the same
 * array. A release or cancel in onTouchEvent triggers resetPosition, which reports the final value
 * to the OnValueChangedListener and rotates the view back to 0 degrees.
 */
package com.kh.planning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

/** 侧边控件。
 * <p>包含图标和备注文本；设置了{@link SidebarToolProperty#TextArrayResId}时，
 * 可通过水平滑动切换值，长按弹出值选择菜单。</p>
 */
public class SidebarTool extends LinearLayout {
    /** 当单项控件的Value更换时，可监听此事件.
     * <ul><li>需要设置{@link SidebarToolProperty#TextArrayResId}，
     * 并且传递本参数用于监听值变化事件。
     * </ul>*/
    public interface OnValueChangedListener {
        /**
         * @param position  当前值的index(所设置的的{@link SidebarToolProperty#TextArrayResId}中)
         * @param value     当前值的显示文本
         */
        void onValueChanged(int position, String value);
    }
    
    /******** fields ***************************************************************************/  
    /********** 非静态字段 ********************************************************************/
    private OnValueChangedListener ValueChangedListener;
    /**
     * Angle the view was last rotated to. Each scroll step animates from here, and resetPosition
     * sets it back to 0.
     */
    private float   FromDegrees;
    private float   ToDegrees;
    private Bitmap  Icon;
    private View    WholeView;
    private TextView    NoteView;
    private ImageView   IconView;
    private String[]    ScrollableValues;
    /**
     * Index into ScrollableValues of the value shown. toNextValue and toPrevValue wrap it at both
     * ends, so they keep it within the array.
     */
    private int         Position; 
    private GestureDetector SlideGestureDetector;
    /**
     * Set when a drag has switched the value. resetPosition reads it on release to decide whether
     * to notify the listener, then clears it.
     */
    private boolean     ValueChanged;
    private Dialog      ScrollableValuesPicker;

    public SidebarTool(Context context) {
        super(context);
        Position        = 0;
        FromDegrees     = 0;
        ValueChanged    = false;
    }
    
    /** <p>在SidebarToolProperty中设置view，并返回当前View。 </p>
     *  <p>当设置了{@link SidebarToolProperty#TextArrayResId}时，本View会绘制额外的内容。
     *  不可再设置{@link SidebarToolProperty#TextResId}。</p>
     * @param prop  View所需的内容。设置为null时抛出异常。 
     */
    public SidebarTool(Context context, SidebarToolProperty prop) {
        this(context);
        ValueChangedListener = prop.ValueChangedListener;
        // A negative default position keeps Position at 0. Any other value is used as an array
        // index without a range check, so it must be below the length of the TextArrayResId array.
        if (prop.getDefaultPosition() > -1) {
            Position = prop.getDefaultPosition();
        }
        initLayout(prop);
        // Binds the property back to this view so that its hide, show, enable and disable methods
        // can reach it.
        prop.setView(this);
    }   
    
    /** 释放位图。 */
    public void recycle() {
        if (Icon != null) {Icon.recycle(); Icon = null;}
    }
    
    /** 运行旋转动画（2D）。 */
    public void rotate2D() {
        // The pivot is the icon's own centre. With infinite restart repeats and a 1000 ms
        // duration, the icon turns once per second until stopAnimation is called.
        RotateAnimation a = new RotateAnimation(0.0f, 360.0f, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);
        a.setRepeatCount(Animation.INFINITE);
        a.setRepeatMode(Animation.RESTART);
        a.setDuration(1000);
        IconView.startAnimation(a);
    }
    
    /** 取消旋转动画。 */
    public void stopAnimation() {
        IconView.clearAnimation();
    }
    
    /******** methods **************************************************************************/        
    private void initLayout(SidebarToolProperty prop) {
        /* 载入控件 */
        WholeView = LayoutInflater.from(getContext()).inflate(R.layout.sidebar_tool, null);
        NoteView = (TextView)WholeView.findViewById(R.id.sidebar_tool_note);                    
        /* 设置可滑动的order设定值 */
        if (prop.TextArrayResId >= 0) {
            ScrollableValues = getResources().getStringArray(prop.TextArrayResId);
            // An empty array would make ScrollableValues[Position] below fail, so it is asserted
            // to be non-empty first.
            Assert.assertTrue(ScrollableValues.length != 0);
            initGestureDetector();      // 初始化手势
            // Must run after ScrollableValues is loaded, because the dialog's items come from that
            // array.
            initValuePicker();          // 初始化长按弹出菜单
            NoteView.setText(ScrollableValues[Position]);
        }
        /* 直接添加备注 */
        else if (prop.TextResId >= 0) {
            NoteView.setText(prop.TextResId, TextView.BufferType.NORMAL);
            WholeView.setClickable(true);
            WholeView.setOnClickListener(prop.ClickListener);
            WholeView.setOnLongClickListener(prop.LongClickListener);
        }
        /* 不需要备注 */
        else {
            NoteView.setVisibility(GONE);
            WholeView.setClickable(true);
            WholeView.setOnClickListener(prop.ClickListener);
            WholeView.setOnLongClickListener(prop.LongClickListener);
        }
        Icon = BitmapFactory.decodeResource(getResources(), prop.IconResId);
        IconView = (ImageView)WholeView.findViewById(R.id.sidebar_tool_icon);
        IconView.setImageBitmap(Icon);
        this.addView(WholeView);
    }        
    
    /** 初始化手势。 */
    private void initGestureDetector() {
        GestureListener gesture_listener = new GestureListener(this);
        SlideGestureDetector = new GestureDetector(getContext(), gesture_listener, null, true);
    }
    
    /** 初始化长按菜单。 */
    private void initValuePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(ScrollableValues, new ValuePickerClickListener(this));
        ScrollableValuesPicker = builder.create();
        ScrollableValuesPicker.setCanceledOnTouchOutside(true);
    }
    
    /** 当水平方向移动时的处理：旋转超过90度时切换值，并执行3D旋转动画。 */
    public void onMoveHorizontally(float distance_x, float distance_y) {
        // 60 px of horizontal movement maps to 180 degrees. A 20 px step from 0 gives 60 degrees,
        // and a further 15 px gives 105, which crosses 90 and switches the value once.
        ToDegrees = FromDegrees + 180*distance_x/60.0f;
        // Switches only when the angle crosses from within ±90 to beyond it, so holding the view
        // past 90 does not keep stepping. Moving back under 90 and out again steps once more.
        if (Math.abs(FromDegrees) < 90.0f && Math.abs(ToDegrees) >= 90.0f) {
            boolean is_right_handed = PlanningConfig.isRightHanded();
            // A rising angle means rightward movement. It selects the next value in right-handed
            // configuration and the previous one otherwise.
            if (ToDegrees > FromDegrees) {
                if (is_right_handed) {
                    toNextValue();
                }
                else {
                    toPrevValue();
                }
            }
            else {
                if (is_right_handed) {
                    toPrevValue();
                }
                else {
                    toNextValue();
                }
            }
            ValueChanged = true;
        }
        /* 执行旋转动画 */
        Rotate3dAnimation rotate_animation = new Rotate3dAnimation(
                FromDegrees, ToDegrees, WholeView.getWidth()/2, 
                WholeView.getHeight()/2,  30.0f,  false);                     
        // Fill-after keeps the view at ToDegrees between scroll events, so the next step starts
        // where this one ended.
        rotate_animation.setFillAfter(true);
        rotate_animation.setDuration(300);
        WholeView.startAnimation(rotate_animation); 
        FromDegrees = ToDegrees;
    }
    
    /** 禁用时，点击、长按和滑动都不响应。 */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        WholeView.setEnabled(enabled);
    }

    /** 有手势检测时，所有Touch交给GestureDetector处理；释放（UP）或取消事件时先复位。 */
    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean on_touch = false;
        // A view without a value array, or a disabled view, uses the default touch handling, so
        // slides and long presses do nothing.
        if (SlideGestureDetector == null || !isEnabled()) {
            on_touch = super.onTouchEvent(event);
        }
        else {  
            // The reset runs before the event reaches the detector, so the listener hears the
            // value chosen by the drag once, at release, rather than on each switch.
            if (   event.getAction() == MotionEvent.ACTION_UP 
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
                resetPosition();
            }
            on_touch = SlideGestureDetector.onTouchEvent(event);
        }          

        return on_touch;
    }
    
    /** 手指松开后复位，值有变化时通知监听器。 */
    private void resetPosition() {
        if (ValueChanged && ValueChangedListener != null) {
            ValueChangedListener.onValueChanged(Position,ScrollableValues[Position]);
        }
        ValueChanged = false;
        float to_degree = 0.0f;
        Rotate3dAnimation rotate_animation = new Rotate3dAnimation(
                FromDegrees, to_degree, WholeView.getWidth()/2, 
                WholeView.getHeight()/2,  30.0f,  false); 
        rotate_animation.setFillAfter(true);      
        WholeView.startAnimation(rotate_animation);
        FromDegrees = to_degree;
        ToDegrees = 0.0f;
    }
    
    /** 更换为下一个Text。切换到尾部后，回到首部。 */
    private void toNextValue() {
        ++Position;
        // Wraps to the first value: with three values, Position 2 becomes 3, then 0.
        if (Position >= ScrollableValues.length) {Position = 0;}
        NoteView.setText(ScrollableValues[Position]);
    }
    /** 更换为上一个Text。切换到首部后,到尾部。 */
    private void toPrevValue() {
        --Position;
        // Wraps to the last value: with three values, Position 0 becomes -1, then 2.
        if (Position < 0) {Position = ScrollableValues.length-1;}
        NoteView.setText(ScrollableValues[Position]);
    }
    
    /** 手势监听器：滑动时旋转切换值，长按弹出值选择菜单。 */
    private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private WeakReference<SidebarTool> ViewRef;
        public GestureListener(SidebarTool view) {
            ViewRef = new WeakReference<SidebarTool>(view);
        }
        /**
         * Returning true from onDown claims the gesture, so the detector keeps receiving the later
         * move and up events.
         */
        @Override public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
        /**
         * Taps, double taps and flings are consumed with no action.
         */
        @Override public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
        @Override public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return true;
        }
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            SidebarTool view = ViewRef.get();
            if (view == null) {return false;}
            else {
                // The detector reports the previous position minus the current one, so the
                // distances are negated to get movement in the finger's direction. Only the x part
                // affects the angle.
                view.onMoveHorizontally(-distanceX, -distanceY);
                return true;
            }
        }
        @Override public void onShowPress(MotionEvent e) {
        }
        @Override 
        public void onLongPress(MotionEvent e) {
            SidebarTool view = ViewRef.get();
            if (view != null) {
                // The picker exists only in value-array mode, which is the only mode that creates
                // this listener.
                view.ScrollableValuesPicker.show();
            }
        }
    }
    
    /** 长按弹出菜单监听器 */
    private static class ValuePickerClickListener implements DialogInterface.OnClickListener {
        private WeakReference<SidebarTool> OwnerRef;
        public ValuePickerClickListener(SidebarTool owner) {
            OwnerRef = new WeakReference<SidebarTool>(owner);
        }
        @Override public void onClick(DialogInterface dialog, int which) {
            SidebarTool owner = OwnerRef.get();
            if (owner != null) {
                // which is the index of the tapped item in ScrollableValues, because the dialog
                // was built from that array.
                owner.Position = which;
                owner.NoteView.setText(owner.ScrollableValues[owner.Position]);
                // Unlike a drag, a picker choice notifies the listener at once, even when the same
                // value is chosen again.
                if (owner.ValueChangedListener != null) {
                    owner.ValueChangedListener.onValueChanged(owner.Position, 
                            owner.ScrollableValues[owner.Position]);
                }
                dialog.dismiss();
            }
        }
    }
}
