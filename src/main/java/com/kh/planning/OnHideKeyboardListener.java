package com.kh.planning;

/**
 * Told by LockableScrollView when the Back key that hides the keyboard is released.
 */
interface OnHideKeyboardListener {
    /**
     * view is the scroll view that saw the Back key.
     */
    void onHideKeyboard(LockableScrollView view);
}
