/*
 * Shows a modal yes/no dialog whose title and message are string resource ids. Each button's
 * answer goes to the handler, if one was set, and otherwise to the host activity cast to
 * ConfirmDialogInterface. The back key and touches outside the dialog cannot close it. Across
 * recreation only the ids and the fact that a handler existed are kept; with that flag set, the
 * recreated dialog closes itself.
 */
package com.kh.planning;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

public class ConfirmDialogFragment extends DialogFragment {

    private static final String TitleKey = "Confirm.Title";
    private static final String MessageKey = "Confirm.Message";
    private static final String HandlerKey = "Confirm.Handler";

    /**
     * Read in onCreateDialog, so setTitle and setMessage must be called before the dialog is
     * shown.
     */
    private int titleRes;
    private int messageRes;
    private ConfirmDialogInterface handler = null;

    public void setTitle(int title) { this.titleRes = title; }
    public void setMessage(int message) { this.messageRes = message; }
    public void setHandler(ConfirmDialogInterface handler) { this.handler = handler; }

    /**
     * A fragment recreated by the framework gets its title and message back. A set handler does
     * not survive, so its question is dropped rather than answered to the activity.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            titleRes = savedInstanceState.getInt(TitleKey);
            messageRes = savedInstanceState.getInt(MessageKey);
            if (savedInstanceState.getBoolean(HandlerKey)) dismiss();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TitleKey, titleRes);
        outState.putInt(MessageKey, messageRes);
        // Only the presence of a handler is stored, as a boolean; onCreate reads it to decide
        // whether to dismiss.
        outState.putBoolean(HandlerKey, handler != null);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageRes).setTitle(titleRes);

        builder.setPositiveButton(R.string.ok_on_confirm_dialog, new ButtonClickListener(this, true));
        builder.setNegativeButton(R.string.cancel_on_confirm_dialog, new ButtonClickListener(this, false));

        // Cannot exit dialog by cancel, back button and touching outside side.
        // User must choose either positive or negative.
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;

                return false;
            }
        });

        return dialog;
    }

    private static class ButtonClickListener implements DialogInterface.OnClickListener {
        WeakReference<ConfirmDialogFragment> OwnerRef;
        boolean isPositive;
        public ButtonClickListener(ConfirmDialogFragment owner, boolean isPositive) {
            OwnerRef = new WeakReference<ConfirmDialogFragment>(owner);
            this.isPositive = isPositive;
        }

        @Override public void onClick(DialogInterface dialog, int id) {
            ConfirmDialogFragment owner = OwnerRef.get();
            if (owner != null) {
                ConfirmDialogInterface  handler;
                // Without a handler, the host activity must implement ConfirmDialogInterface, or
                // this cast throws ClassCastException.
                if (owner.handler != null) handler = owner.handler;
                else handler = (ConfirmDialogInterface) owner.getActivity();

                if (isPositive) handler.onPositiveClick();
                else handler.onNegativeClick();
            }
        }
    }
}
