/*
 * Base screen for the app's activities: it holds a sidebar, a content container and a touch mask,
 * with a SidebarFragment whose first tool starts a sync through PlanningService. The sidebar is
 * placed on the left or the right of the container from PlanningConfig.isRightHanded.
 * exchangeHanded animates the container, then applies the matching layout rules when the animation
 * ends. showMask and hideMask form a pair: the mask keeps one OnMaskHideListener and disables the
 * sidebar until hidden. Between onResume and onPause the activity is registered with PlanningApp
 * as the foreground activity, and showProgress, hideProgress and showToast marshal their work onto
 * the UI thread.
 */
package com.kh.planning;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Subclasses may override the no-op hooks onHandedExchange, onMaskShow, onMaskHide and scrollTo,
 * and getTitleBarHeight, which returns 0 by default.
 */
abstract public class BaseActivity extends FragmentActivity implements MaskInterface {
    protected ViewHolder Holder;
    protected SidebarFragment Sidebar;
    /**
     * Static, so shared by every instance and re-read in each onCreate; it is the top margin given
     * to both the sidebar and the container.
     */
    private static int ContainerMarginTop;
    /**
     * The container's x captured when a handedness animation starts, and written back in
     * onAnimationEnd.
     */
    private float ContainerLeftPosition;
    private SidebarToolProperty SyncSidebarTool;

    /**
     * Non-null only between showMask and hideMask; hideMask uses it as its guard, so calling
     * hideMask with no mask shown does nothing.
     */
    private OnMaskHideListener MaskHideListener;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity_layout);

        Holder = new ViewHolder();
        Holder.All = (RelativeLayout) findViewById(R.id.all);
        Holder.Sidebar = (FrameLayout) findViewById(R.id.sidebar);
        Holder.Container = (FrameLayout) findViewById(R.id.container);
        Holder.Mask = findViewById(R.id.mask);

        // Read before initLayout, which applies this margin to both the sidebar and the container.
        ContainerMarginTop = getResources().getDimensionPixelSize(R.dimen.content_top_margin);

        // Create the permanent Sidebar fragment tool
        Sidebar = new SidebarFragment();
        // The sync tool: a click asks PlanningService to run the Google Task sync action, and a
        // long click turns the sync setting off and hides the tool.
        SyncSidebarTool = new SidebarToolProperty(R.drawable.sidebar_sync, R.string.sidebar_sync,
            new View.OnClickListener() { @Override public void onClick(View view) {
               Intent callService = new Intent(view.getContext(), PlanningService.class);
               callService.putExtra(Constants.CallServiceIntentAction, Constants.SyncGoogleTaskAction);
               view.getContext().startService(callService);
            }},

            new View.OnLongClickListener() { @Override public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and start a sync.
                    PlanningConfig.saveSyncWithGoogleTask(view.getContext(), false);
                    view.setVisibility(View.GONE);
                    return true;
            }}
        );
        Sidebar.addView(SyncSidebarTool, 0);

        // Must come last: it needs Holder, ContainerMarginTop and Sidebar, all set above.
        initLayout();
    }

    @Override protected void onResume() {
        super.onResume();

        // Re-read on every resume, so the tool's visibility follows the current sync setting when
        // the screen returns.
        if (PlanningConfig.isSyncWithGoogleTask()) showSyncTool();
        else hideSyncTool();

        PlanningApp app = (PlanningApp) getApplication();
        // Cleared again in onPause before super.onPause, so the app refers to this activity only
        // while it is resumed.
        app.setCurrentForegroundActivity(this);
    }

    protected void showSyncTool() {  SyncSidebarTool.show(); }
    protected void hideSyncTool() { SyncSidebarTool.hide(); }

    @Override protected void onPause() {
        PlanningApp app = (PlanningApp) getApplication();
        app.setCurrentForegroundActivity(null);

        super.onPause();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a successful pick that carries a non-null account name is acted on: the name is
            // saved before the sync is started. Other request codes fall through unhandled.
            case Constants.RequestAccountPicker:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        PlanningConfig.saveAccountName(this, accountName);

                        Intent callService = new Intent(this, PlanningService.class);
                        callService.putExtra(Constants.CallServiceIntentAction, Constants.SyncGoogleTaskAction);
                        startService(callService);
                    }
                }
                break;
        }
    }

    /**
     * Holds the activity weakly and does nothing if the activity, the sync tool or its view is
     * gone.
     */
    private static class RotateSyncButton implements Runnable {
        private WeakReference<BaseActivity> OwnerRef;
        public RotateSyncButton(BaseActivity owner) {
            OwnerRef = new WeakReference<BaseActivity>(owner);
        }

        @Override public void run() {
            BaseActivity owner = OwnerRef.get();
            if (owner != null && owner.SyncSidebarTool != null) {
                SidebarTool syncButton = owner.SyncSidebarTool.getView();

                if (syncButton != null)
                    syncButton.rotate2D();
            }
        }
    }

    /**
     * Uses runOnUiThread, so it may be called from any thread; the rotation itself always runs on
     * the UI thread.
     */
    public void showProgress() { runOnUiThread(new RotateSyncButton(this)); }

    private static class ClearSyncButtonAnimation implements Runnable {
        private WeakReference<BaseActivity> OwnerRef;
        public ClearSyncButtonAnimation(BaseActivity owner) {
            OwnerRef = new WeakReference<BaseActivity>(owner);
        }

        @Override public void run() {
            BaseActivity owner = OwnerRef.get();
            if (owner != null && owner.SyncSidebarTool != null) {
                SidebarTool syncButton = owner.SyncSidebarTool.getView();

                if (syncButton != null)
                    syncButton.stopAnimation();
            }
        }
    }

    public void hideProgress() { runOnUiThread(new ClearSyncButtonAnimation(this)); }

    private static class HandedButtonAnimatorListener implements Animator.AnimatorListener {
        WeakReference<BaseActivity> OwnerRef;
        boolean isRight;
        public HandedButtonAnimatorListener(BaseActivity owner, boolean isRight) {
            OwnerRef = new WeakReference<BaseActivity>(owner);
            this.isRight = isRight;
        }

        @Override public void onAnimationStart(Animator animation) { }
        @Override public void onAnimationRepeat(Animator animation) { }
        /**
         * Once the slide ends, the layout rules for the chosen side are applied. The container's x
         * is then set back to the value recorded before the animation.
         */
        @Override public void onAnimationEnd(Animator animation) {
            BaseActivity owner = OwnerRef.get();
            if (owner != null) {
                if (isRight) owner.initRightHanded();
                else owner.initLeftHanded();
                owner.Holder.Container.setX(owner.ContainerLeftPosition);
            }
        }
        @Override public void onAnimationCancel(Animator animation) { }
    }

    private void exchangeRightHanded() {
        ObjectAnimator toRight = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.anim.activity_to_right);
        ContainerLeftPosition = Holder.Container.getX();
        // Slides the container from its current x to one sidebar width; for example, from x 0 it
        // ends at sidebar_width, making room for a sidebar on the left.
        toRight.setFloatValues(ContainerLeftPosition, getResources().getDimension(R.dimen.sidebar_width));
        toRight.setTarget(Holder.Container);
        toRight.addListener(new HandedButtonAnimatorListener(this, true));
        toRight.start();
    }

    /**
     * Places the sidebar against the parent's left edge and lays the container to its right. Both
     * views start below ContainerMarginTop.
     */
    private void initRightHanded() {
        RelativeLayout.LayoutParams sidebarLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        sidebarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sidebarLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        sidebarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        sidebarLayout.setMargins(0, ContainerMarginTop, 0, 0);
        Sidebar.updateHandedButtonImage();
        Holder.Sidebar.setLayoutParams(sidebarLayout);

        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        containerLayout.addRule(RelativeLayout.RIGHT_OF, R.id.sidebar);
        containerLayout.setMargins(0, ContainerMarginTop, 0, 0);
        Holder.Container.setLayoutParams(containerLayout);
    }

    private void exchangeLeftHanded() {
        ObjectAnimator toLeft = (ObjectAnimator) AnimatorInflater.loadAnimator(this, R.anim.activity_to_left);
        ContainerLeftPosition = Holder.Container.getX();
        // Slides the container back to x 0, toward the layout where the sidebar sits on the right.
        toLeft.setFloatValues(ContainerLeftPosition, 0.0f);
        toLeft.setTarget(Holder.Container);
        toLeft.addListener(new HandedButtonAnimatorListener(this, false));
        toLeft.start();
    }

    /**
     * Mirror of initRightHanded: the sidebar is aligned to the parent's right edge and the
     * container is laid out to its left.
     */
    private void initLeftHanded() {
        RelativeLayout.LayoutParams sidebarLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        sidebarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sidebarLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sidebarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        sidebarLayout.setMargins(0, ContainerMarginTop, 0, 0);
        Sidebar.updateHandedButtonImage();
        Holder.Sidebar.setLayoutParams(sidebarLayout);

        RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        containerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerLayout.addRule(RelativeLayout.LEFT_OF, R.id.sidebar);
        containerLayout.setMargins(0, ContainerMarginTop, 0, 0);
        Holder.Container.setLayoutParams(containerLayout);

    }

    /**
     * Animates toward the side given by the current setting. onHandedExchange runs right after the
     * animation starts, before onAnimationEnd applies the new layout.
     */
    public final void exchangeHanded() {
        if (PlanningConfig.isRightHanded()) exchangeRightHanded();
        else exchangeLeftHanded();
        onHandedExchange();
    }


    protected void onHandedExchange() { }
    public final void initLayout() {
        if (PlanningConfig.isRightHanded()) initRightHanded();
        else initLeftHanded();
    }

    /**
     * Posts to the UI thread and uses the application context, so it can be called from a
     * background thread.
     */
    public void showToast(final int textRes, final int duration) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), textRes, duration);
                toast.show();
            }
        });
    }

    /**
     * y is relative to the content; the title bar height is added to it. A second call replaces
     * the stored listener without notifying the first one.
     */
    public void showMask(float y, OnMaskHideListener listener) {
        Holder.Mask.setX(0);
        Holder.Mask.setY(getTitleBarHeight() + y);
        Holder.Mask.setVisibility(View.VISIBLE);
        MaskHideListener = listener;
        Sidebar.disable();
        onMaskShow();
    }

    public void scrollTo(int offset) { /* Do nothing */ }
    public void onMaskShow() { }

    /**
     * The order matters: the mask is hidden and the sidebar re-enabled before the listener is
     * told. The listener is cleared before the subclass hook runs.
     */
    public void hideMask(View view) {
        if (MaskHideListener != null) {
            Holder.Mask.setVisibility(View.GONE);
            Sidebar.enable();
            MaskHideListener.onMaskHide();
            MaskHideListener = null;
            onMaskHide();
        }
    }

    public void onMaskHide() { /* Do nothing */ }

    /**
     * Returns 0 here, so the mask's y is exactly the value passed to showMask unless a subclass
     * overrides this.
     */
    public int getTitleBarHeight() { return 0; }

    /**
     * Caches the views looked up once in onCreate.
     */
    protected static class ViewHolder {
        RelativeLayout All;
        FrameLayout Sidebar;
        FrameLayout Container;
        View Mask;
    }
}
