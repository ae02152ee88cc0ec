/*
 * Hosts two pages in the pager, the plan editor at index 0 and the idea page at index 1, and
 * chooses the save action by the current page. Both fragments are kept through state saving by the
 * FragmentManager and put back into the pager after a restore. Return and Back check both pages
 * for unsaved input and ask to confirm; with a null handler the answer comes to this activity,
 * whose positive choice finishes as cancelled. Mask and scroll calls from the edit fields are
 * passed to the editor page.
 */
package com.kh.planning;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

/**
 * Writes a new plan, or with the extra "NewPlan.Idea" an idea: the editor page and the idea page,
 * with save and return tools. Return or Back with unsaved text asks to confirm.
 */
public class NewPlanActivity extends ScrollableTabActivity implements ConfirmDialogInterface {
    private static final String EditorKey = "Editor";
    private static final String IdeaKey = "Idea";

    private PlanEditorFragment Editor;
    private NewIdeaFragment Idea;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FragmentManager fm = getSupportFragmentManager();
        // putFragment accepts only fragments attached to this manager, so pages never added are
        // skipped.
        if (Editor.isAdded()) {
            fm.putFragment(outState, EditorKey, Editor);
        }
        if (Idea.isAdded()) {
            fm.putFragment(outState, IdeaKey, Idea);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The base class fills the pager only on a fresh start; after a restore the pages the
     * FragmentManager brought back are put in again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        Editor = (PlanEditorFragment) fm.getFragment(savedInstanceState, EditorKey);
        Idea = (NewIdeaFragment) fm.getFragment(savedInstanceState, IdeaKey);
        initFragments();
    }

    @Override
    protected void addSideBarTool() {
        Sidebar.addView(R.drawable.sidebar_save, R.string.sidebar_save_plan_note, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 0 is the editor because initFragments adds it first.
                if (Pager.getCurrentItem() == 0) {
                    Editor.save();
                } else {
                    Idea.save();
                }
            }
        }, null);
        Sidebar.addView(R.drawable.sidebar_return, R.string.sidebar_return_note, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmReturn();
            }
        }, null);
    }

    @Override
    protected void initFragments() {
        if (Editor == null) {
            Editor = new PlanEditorFragment();
        }
        Editor.setTitle(getString(R.string.sidebar_new_plan_note));
        addFragment(Editor);

        if (Idea == null) {
            Idea = new NewIdeaFragment();
        }
        Idea.setTitle(getString(R.string.share_idea_title));
        addFragment(Idea);

        if (getIntent().getBooleanExtra("NewPlan.Idea", false)) {
            Pager.setCurrentItem(1);
        }
    }

    private boolean hasModified() {
        return Editor.hasModified() || Idea.hasModified();
    }

    private void confirmReturn() {
        if (hasModified()) {
            // The null handler sends the dialog's answer back to onPositiveClick or
            // onNegativeClick here.
            Helper.showConfirmDialog(this, R.string.app_name, R.string.return_alert_dialog_message, null);
        } else {
            onPositiveClick();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Back is consumed only when something is unsaved; otherwise the default handling closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasModified()) {
            confirmReturn();
            return true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onPositiveClick() {
        // Leaving, after a confirm or with nothing changed, reports cancelled; saves go through
        // the service, not through the result.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNegativeClick() { }

    @Override
    public void onMaskShow() {
        // Stops the editor scrolling while the mask covers it, so the focused field stays where
        // the mask expects it.
        Editor.disableScrolling();
    }

    @Override
    public void onMaskHide() {
        Editor.enableScrolling();
        // After the keyboard goes the editor scrolls to its end again.
        Editor.scrollToBottom();
    }

    @Override
    public void scrollTo(int position) {
        Editor.scrollTo(position);
    }
}
