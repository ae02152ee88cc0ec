/*
 * Carries the settings that a SidebarTool reads once, in its constructor: icon, note text or
 * value-array resource ids, listeners and an initial index. Each constructor sets up one display
 * mode. The SidebarTool then binds itself back with setView. After that, hide, show, enable and
 * disable act on that view through a weak reference. They do nothing when no view is bound or the
 * view has been collected, and the Enable flag is kept either way.
 */
package com.kh.planning;

import android.view.View;

import java.lang.ref.WeakReference;

/** SidebarTool的属性。 */
public class SidebarToolProperty {
    /******** fields ***************************************************************************/          
    private WeakReference<SidebarTool> ViewRef;                                                 
    /**
     * Attached by the tool only when TextArrayResId is negative. In value-array mode the tool does
     * not use it, nor LongClickListener.
     */
    public  View.OnClickListener         ClickListener;                                              
    public  View.OnLongClickListener     LongClickListener;                                          
    /**
     * Called with the index and text of the new value: on release after a drag that changed the
     * value, or at once after a picker choice.
     */
    public  SidebarTool.OnValueChangedListener  ValueChangedListener;                                       
    /**
     * SidebarTool passes this directly to BitmapFactory.decodeResource, so a drawable id is
     * expected.
     */
    public  int     IconResId      = -1;         // 没有图标时不绘制                                 
    public  int     TextResId      = -1;         // 没有文字时不绘制                                  
    /**
     * Zero or more selects the value-array mode, which takes precedence over TextResId.
     */
    public  int     TextArrayResId = -1;         // 没有文字时不绘制
    /**
     * Tracks the state requested through enable and disable, whether or not a view is bound.
     */
    private boolean Enable         = true;
    /**
     * -1 leaves SidebarTool at index 0. Any other value is used directly as an index into the
     * value array.
     */
    private int     DefaultPosition = -1;        // 默认OrderItem菜单初始为0，其他自定义则要手动设置值
                                                                                                                                           
    /******** methods **************************************************************************/  
    /** 带图标、备注文本和点击监听器的构造。 */
    public SidebarToolProperty(int icon, int text, 
            View.OnClickListener click, View.OnLongClickListener long_click) {                            
        IconResId = icon;                                                                       
        // TextArrayResId stays -1, so the tool shows this note and attaches the click listeners.
        TextResId = text;                                                                       
        ClickListener = click;                                                                  
        LongClickListener = long_click;                                                         
    }                                                                                           
    /** 只带图标和点击监听器的构造，不显示备注。 */
    public SidebarToolProperty(int icon,                                                                                                
            View.OnClickListener click, View.OnLongClickListener long_click) {                            
        // Both text ids stay -1, so the tool hides its note view.
        IconResId = icon;                                                                       
        ClickListener = click;                                                                  
        LongClickListener = long_click;                                                         
    }                                                                                                                                                                                       
    /** 带可滑动切换的值列表的构造。 */
    public SidebarToolProperty(int icon, int text_array,                                 
            SidebarTool.OnValueChangedListener change_listener) {                                       
        // No click listeners are set; the tool reacts to slides and long presses instead.
        IconResId       = icon;                                                                 
        TextArrayResId  = text_array;                                                           
        ValueChangedListener = change_listener;                                                 
    }                                                                                           
    /** 绑定对应的SidebarTool。 */
    public void setView(SidebarTool view) {                                                     
        // A weak reference, so the property does not keep the view alive once it is otherwise
        // unreferenced.
        ViewRef = new WeakReference<SidebarTool>(view);                                         
    }                                                                                           
    /** 外部必须先调用setView才能获取到对应的view. */
    public SidebarTool getView() {                                                              
        // Returns null both before setView and after the view has been collected.
        return (ViewRef == null) ? null : ViewRef.get();                                        
    }                                                                                           
    /** 隐藏对应的控件。 */
    public void hide() {                                                                        
        if (ViewRef != null && ViewRef.get() != null) {                                         
            ViewRef.get().setVisibility(View.GONE);   
        }                                                                                       
    }                                                                                           
    /** 显示对应的控件。 */
    public void show() {                                                                        
        if (ViewRef != null && ViewRef.get() != null) {                                         
            ViewRef.get().setVisibility(View.VISIBLE); 
        }                                                                                       
    }                                                                                           
    /** 禁用对应的控件。 */
    public void disable() {                                                                     
        Enable = false;                                                                         
        if (ViewRef != null && ViewRef.get() != null) {                                         
            // Only the clickable flag changes. setEnabled is not called, so the enabled state that
            // SidebarTool.onTouchEvent checks stays as it was.
            ViewRef.get().setClickable(false);                                                  
        }                                                                                       
    }                                                                                           
    /** 启用对应的控件。 */
    public void enable() {                                                                      
        Enable = true;                                                                          
        if (ViewRef != null && ViewRef.get() != null) {                                         
            ViewRef.get().setClickable(true);                                                   
        }                                                                                       
    }                                                                                           
    /** 是否启用。 */
    public boolean isEnable() { return Enable; }                                                
    /** 设置初始菜单的index。适用于OrderItem菜单。在创建SidebarTool之前调用本方法。
     * @param position  手动设置范围内的position，负值表示使用默认值 */            
    public void setDefaultPosition(int position) {                                              
    	// Read only in the SidebarTool constructor, so later calls do not move an existing tool.
    	DefaultPosition = position;                                                             
    }                                                                                           
    /** 获得初始菜单的index。适用于OrderItem菜单 */                                                     
    public int getDefaultPosition() { return DefaultPosition; }                                 
}
