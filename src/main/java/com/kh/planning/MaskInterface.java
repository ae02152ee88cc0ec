package com.kh.planning;

/**
 * What an AdvancedEditText asks of its host screen: scroll the field into view and cover the rest
 * with a mask until the keyboard goes away.
 */
interface MaskInterface {
    void scrollTo(int offset);
    /**
     * listener is told when the mask goes away.
     */
    void showMask(float y, OnMaskHideListener listener);
}
