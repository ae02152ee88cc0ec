/*
 * Shows one plan in swipeable tabs: an editor, a detail page and, when the intent's daily flag is
 * set, a daily history page. PlanId, PlanUri and Daily are read from the intent before
 * super.onCreate, and the page init methods read them. PlanLoader loads the plan and calls back
 * onPlanLoadFinished, which hands it to the selected page and caches it so pageSelected can fill
 * each page shown later. The loader starts in onResume, and a content observer is registered on
 * the plan's URI only between onResume and onPause; on any change it restarts the same loader.
 * Save and return actions in the sidebar, and the back key, act on the editor page.
 */
package com.kh.planning;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class PlanDetailsActivity extends ScrollableTabActivity implements ConfirmDialogInterface, PlanLoaderInterface {

    private static final String EditorContentKey = "EditorContent";
    private static final String DetailContentKey = "DetailContent";
    private static final String DailyContentKey = "DailyContent";

    private int PlanId;
    private PlanLoader PlanLoader;
    private Loader<Cursor> PlanLoaderHolder;
    private Uri PlanUri;
    private ContentObserver PlanObserver;

    private SidebarToolProperty SaveBtn;
    private PlanInitialInterface SelectedFragment;
    private PlanEditorFragment EditorContent;
    private PlanDetailFragment DetailContent;
    private DailyPlanFragment DailyContent;
    private Plan PlanLoaded = null;
    private boolean Daily = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PlanId = getIntent().getIntExtra(Plan.IdTitle, 0);
        // The extra defaults to 0 when missing, so this fails for an intent that carries no plan
        // id.
        Helper.assertTrue(PlanId > 0);
        PlanObserver = new PlansObserver(this, new Handler());
        PlanUri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, PlanId);
        Daily = getIntent().getBooleanExtra(Plan.DailyTitle, false);
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation onRestoreInstanceState repeats these two steps
        // once the saved fragments are back.
        if (savedInstanceState == null) {
            SelectedFragment = (PlanInitialInterface)PagerAdapter.getItem(0);
            PlanLoader = new PlanLoader(this, this, PlanId);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        final FragmentManager fm = getSupportFragmentManager();
        // Stores the live fragment instances so onRestoreInstanceState can get them back; without
        // this the init page methods would build new, empty fragments.
        if (EditorContent.isAdded()) {
            fm.putFragment(outState, EditorContentKey, EditorContent);
        }
        if (DetailContent.isAdded()) {
            fm.putFragment(outState, DetailContentKey, DetailContent);
        }
        // DailyContent is only created when Daily is set, so the flag is checked first.
        if (Daily && DailyContent.isAdded()) {
            fm.putFragment(outState, DailyContentKey, DailyContent);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            final FragmentManager fm = getSupportFragmentManager();
            // Restored fragments must be assigned before initFragments, whose init page methods
            // create a new fragment only when the field is still null.
            EditorContent = (PlanEditorFragment)fm.getFragment(savedInstanceState, EditorContentKey);
            DetailContent = (PlanDetailFragment)fm.getFragment(savedInstanceState, DetailContentKey);
            if (Daily) {
                DailyContent = (DailyPlanFragment)fm.getFragment(savedInstanceState, DailyContentKey);
            }
            initFragments();

            SelectedFragment = (PlanInitialInterface)PagerAdapter.getItem(0);
            PlanLoader = new PlanLoader(this, this, PlanId);
        }
    }

    @Override
    protected void pageSelected(int position) {
        // A newly shown page is filled from the cached plan; before the first load finishes it
        // stays empty until onPlanLoadFinished.
        SelectedFragment = (PlanInitialInterface)PagerAdapter.getItem(position);
        if (PlanLoaded != null) {
            SelectedFragment.initLayout(PlanLoaded);
        }
        // Save is offered only on the editor tab.
        if (position == 0) {
            SaveBtn.show();
        } else {
            SaveBtn.hide();
        }
    }

    /**
     * Requires the selected page to implement AdvancedEditText.EditableFragmentInterface, as the
     * editor does.
     */
    public void onMaskShow() {
        ((AdvancedEditText.EditableFragmentInterface)SelectedFragment).disableScrolling();
    }

    public void onMaskHide() {
        AdvancedEditText.EditableFragmentInterface fragment = ((AdvancedEditText.EditableFragmentInterface)SelectedFragment);
        fragment.enableScrolling();
        fragment.scrollToBottom();
    }

    public void scrollTo(final int position) {
        ((AdvancedEditText.EditableFragmentInterface)SelectedFragment).scrollTo(position);
    }

    protected void addSideBarTool() {
        // Kept in a field and put at index 0 so pageSelected can show or hide this one button.
        SaveBtn = new SidebarToolProperty(R.drawable.sidebar_save, R.string.sidebar_save_plan_note, new SaveListener(this), null);
        Sidebar.addView(SaveBtn, 0);
        Sidebar.addView(R.drawable.sidebar_return, R.string.sidebar_return_note, new ReturnListener(this), null);
    }

    protected void initFragments() {
        initEditorPage();
        addFragment(EditorContent);

        initDetailPage();
        addFragment(DetailContent);

        if (Daily) {
            initDailyPage();
            addFragment(DailyContent);
        }
    }

    /**
     * Holds the activity through a WeakReference, so the sidebar view does not keep a finished
     * activity alive; a cleared reference makes the click do nothing.
     */
    private static class SaveListener implements View.OnClickListener {
        private WeakReference<PlanDetailsActivity> OwnerRef;

        public SaveListener(final PlanDetailsActivity OwnerRef) {
            this.OwnerRef = new WeakReference<PlanDetailsActivity>(OwnerRef);
        }

        public void onClick(View v) {
            PlanDetailsActivity owner = OwnerRef.get();
            if (owner != null) {
                owner.EditorContent.save();
            }
        }
    }

    private static class ReturnListener implements View.OnClickListener {
        private WeakReference<PlanDetailsActivity> OwnerRef;

        public ReturnListener(final PlanDetailsActivity OwnerRef) {
            this.OwnerRef = new WeakReference<PlanDetailsActivity>(OwnerRef);
        }

        public void onClick(View v) {
            final PlanDetailsActivity owner = OwnerRef.get();
            if (owner != null) {
                // Same rule as the back key in onKeyUp: unsaved edits bring up a confirmation
                // dialog, otherwise the activity leaves at once.
                if (owner.EditorContent.hasModified()) {
                    Helper.showConfirmDialog(owner, R.string.app_name, R.string.return_alert_dialog_message, null);
                } else {
                    owner.onPositiveClick();
                }
            }
        }
    }

    /**
     * Reuses a fragment restored from saved state and only re-applies the plan id and tab title.
     */
    public void initEditorPage() {
        if (EditorContent == null) {
            EditorContent = new PlanEditorFragment();
        }
        EditorContent.setPlan(PlanId);
        EditorContent.setTitle(getResources().getString(R.string.details_plan_title));
    }

    public void initDetailPage() {
        if (DetailContent == null) {
            DetailContent = new PlanDetailFragment();
        }
        DetailContent.setPlan(PlanId);
        DetailContent.setTitle(getResources().getString(R.string.statistics_plan_title));
    }

    public void initDailyPage() {
        if (DailyContent == null) {
            DailyContent = new DailyPlanFragment();
        }
        DailyContent.setPlan(PlanId);
        DailyContent.setTitle(getResources().getString(R.string.daily_plan_history_title));
    }

    @Override
    public void onPositiveClick() {
        // Leaving always reports RESULT_CANCELED, whether or not anything was saved earlier.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNegativeClick() {

    }

    public void enableSidebar() {
        Sidebar.enable();
    }

    public void disableSidebar() {
        Sidebar.disable();
    }

    public interface PlanInitialInterface {
        void initLayout(final Plan ref);
    }

    public void onPlanLoadFinished(final Plan ref) {
        // The plan is passed to the page selected at that moment; other pages get it from
        // PlanLoaded when selected.
        SelectedFragment.initLayout(ref);
        PlanLoaded = ref;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume creates the loader; later resumes restart it, because changes made
        // while paused reached no observer.
        if (PlanLoaderHolder == null) {
            PlanLoaderHolder = getSupportLoaderManager().initLoader(Constants.LoaderId0, null, PlanLoader);
        } else {
            PlanLoaderHolder = getSupportLoaderManager().restartLoader(Constants.LoaderId0, null, PlanLoader);
        }
        // With notifyForDescendants true, changes to URIs below PlanUri also trigger a reload.
        getContentResolver().registerContentObserver(PlanUri, true, PlanObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(PlanObserver);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && EditorContent.hasModified()) {
            Helper.showConfirmDialog(this, R.string.app_name, R.string.return_alert_dialog_message, null);
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, keyEvent);
        }
        return handled;
    }

    /**
     * Uses a WeakReference so a pending notification does not keep a destroyed activity alive.
     */
    static private class PlansObserver extends ContentObserver {
        private WeakReference<PlanDetailsActivity> OwnerRef;

        public PlansObserver(PlanDetailsActivity owner, Handler handler) {
            super(handler);
            OwnerRef = new WeakReference<PlanDetailsActivity>(owner);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the single-argument callback to the two-argument one so both reload the plan
            // the same way.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            PlanDetailsActivity activity = OwnerRef.get();
            if (activity != null) {
                // Stores the restarted loader so onResume keeps restarting rather than creating a
                // new one.
                activity.PlanLoaderHolder = activity.getSupportLoaderManager().restartLoader(Constants.LoaderId0, null, activity.PlanLoader);
            }
        }
    }
}
