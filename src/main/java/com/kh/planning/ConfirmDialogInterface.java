/*
 * Receives the positive or negative answer from ConfirmDialogFragment.
 */
package com.kh.planning;

interface ConfirmDialogInterface {
    void onPositiveClick();
    void onNegativeClick();
}
