/*
 * A ScrollView whose scrolling can be switched off and back on at runtime, and which tells a
 * listener when the Back key is released before the input method handles it. While disabled it
 * neither steals touches from its children nor starts a scroll from a new touch, so the child
 * views still get their events.
 */
package com.kh.planning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView
    extends ScrollView
{
    /* Member variables */   
    private boolean Scrollable = true; //default to on
    private OnHideKeyboardListener HideKeyboardListener;
    
       
    public LockableScrollView( Context context )
    {
        super( context );
    }
    
    public LockableScrollView( Context context,
                               AttributeSet attrs )
    {
        super( context, attrs );
    }
    
    public LockableScrollView( Context context,
                               AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    } 
    
    public void enableScrolling()
    {
        Scrollable = true;
    }
    
    public void disableScrolling()
    {
        Scrollable = false;
    }
    
    @Override
    public boolean onTouchEvent( MotionEvent ev )
    {
        // Only a new gesture is refused: returning false on ACTION_DOWN means this view gets no
        // further events of that gesture, while a gesture begun before disabling still reaches
        // super.
        if ( ev.getAction() == MotionEvent.ACTION_DOWN && !Scrollable )
            return false;
            
        return super.onTouchEvent( ev );
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev )
    {
        if ( !Scrollable )
            return false;
            
        return super.onInterceptTouchEvent( ev );
    }
    
    public void setOnHideKeyboardListener( OnHideKeyboardListener listener )
    {
        HideKeyboardListener = listener;
    }
    
    @Override 
    public boolean dispatchKeyEventPreIme( KeyEvent event )
    {   
        // Super runs first and its result is returned unchanged, so the listener is only notified
        // and cannot consume the key; checking for ACTION_UP makes it fire once per Back press.
        boolean result = super.dispatchKeyEventPreIme( event );
            
        if ( ( HideKeyboardListener != null )
          && ( event.getKeyCode() == KeyEvent.KEYCODE_BACK )
          && ( event.getAction() == KeyEvent.ACTION_UP ) ) {
            HideKeyboardListener.onHideKeyboard( this );
        }
        
        return result;
    }
}
