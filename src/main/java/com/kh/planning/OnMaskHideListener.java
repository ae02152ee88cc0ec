/*
 * Declares a package-private callback with one no-argument method, onMaskHide.
 */
package com.kh.planning;

interface OnMaskHideListener {

    public void onMaskHide();
}
