/*
 * Turns a text field into a trigger for a page-wide mask: when the enabled field is clicked or
 * gains focus, the host is scrolled to the field's offset and a mask is shown below the field's
 * measured height. The field registers itself as the mask's hide listener. When the host hides the
 * mask, the field hides the keyboard and re-attaches its click listener. The host and offset
 * source must be supplied through init before any listener is attached. Both listeners reach the
 * field only through weak references.
 */
package com.kh.planning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;

public class AdvancedEditText extends EditText implements OnMaskHideListener {
    /**
     * Null until init is called; showKeyboardAndHideOthers dereferences both, which is why the
     * listeners are attached only in init.
     */
    private MaskInterface MaskIntf;
    private OffsetInterface OffsetIntf;

    /**
     * This same instance is attached in init and re-attached in onMaskHide after being cleared, so
     * one listener object serves the field's whole life.
     */
    private View.OnClickListener editClickListener = new ClickListener(this);
    private View.OnFocusChangeListener editFocusListener = new FocusChangeListener(this);

    public AdvancedEditText(Context context) {
        super(context);
    }

    public AdvancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedEditText(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle);  }

    private void showKeyboardAndHideOthers(View view) {
        // Scroll first, then place the mask; the mask's y is the field's measured height, which
        // BaseActivity.showMask offsets by getTitleBarHeight.
        MaskIntf.scrollTo(OffsetIntf.getVerticalOffsetToContainer(this));
        MaskIntf.showMask(view.getMeasuredHeight(), this);

        // Disable the click listener to avoid repeatedly call
        view.setOnClickListener(null);
    }

    /**
     * Called by the mask owner; BaseActivity.hideMask calls it only while this field is the stored
     * listener, then clears that listener.
     */
    @Override public void onMaskHide() {
        // The parent hides the mask but the keyboard is shown.
        // Hide the keyboard.
        Helper.hideKeyBoard(this);

        // Re-enable the click listener after the mask disappeared.
        setOnClickListener(editClickListener);
    }

    public void init(MaskInterface maskInterface, OffsetInterface offsetInterface) {
        MaskIntf = maskInterface;
        OffsetIntf = offsetInterface;

        // Listeners are attached only once the interfaces are set.
        setOnClickListener(editClickListener);
        setOnFocusChangeListener(editFocusListener);
    }

    /**
     * Supplies the field's vertical pixel offset inside its scrolling container, which is passed
     * unchanged to MaskInterface.scrollTo.
     */
    public static interface OffsetInterface {
        public int getVerticalOffsetToContainer(AdvancedEditText editText);
    }

    public static interface EditableFragmentInterface {
        public void scrollTo(int position);
        public boolean save();
        public void disableScrolling();
        public void enableScrolling();
        public boolean hasModified();
        public void scrollToBottom();
    }

    private static class ClickListener implements View.OnClickListener {
        WeakReference<AdvancedEditText> OwnerRef;
        public ClickListener(AdvancedEditText owner) {
            OwnerRef = new WeakReference<AdvancedEditText>(owner);
        }

        public void onClick(View view) {
            AdvancedEditText owner = OwnerRef.get();
            // A disabled field, or one already collected, ignores the click.
            if (owner != null && owner.isEnabled()) {
                owner.showKeyboardAndHideOthers(view);
            }
        }
    }

    private static class FocusChangeListener implements View.OnFocusChangeListener {
        WeakReference<AdvancedEditText> OwnerRef;
        public FocusChangeListener(AdvancedEditText owner) { OwnerRef = new WeakReference<AdvancedEditText>(owner); }

        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus shows the mask; losing focus is ignored, so the mask is removed
            // only through the host's hideMask.
            if (hasFocus) {
                AdvancedEditText owner = OwnerRef.get();
                if (owner != null && owner.isEnabled()) {
                    owner.showKeyboardAndHideOthers(v);
                }
            }
        }
    }
}
