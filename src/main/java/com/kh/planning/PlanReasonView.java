/*
 * Lets the user pick an existing reason from a spinner fed by the reason content URI, or type a
 * new one into an editor, and reports whether either changed. Construction only inflates the
 * layout and creates two content observers; initView must run next, since it builds the adapter,
 * spinner and editor, registers the observers and starts the cursor loader. When the reason or
 * delay URIs change, an observer restarts the loader, and the loader's finished cursor is swapped
 * into the spinner adapter. Every helper holds the view through a WeakReference and does nothing
 * once the view has been collected.
 */
package com.kh.planning;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PlanReasonView extends LinearLayout {
    private View WholeView;
    private Spinner ReasonSpinner;
    private AdvancedEditText NewReasonEditor;
    private SimpleCursorAdapter ReasonSpinnerAdapter;
    private ContentObserver ReasonObserver;
    private ContentObserver DelayObserver;
    private Handler ObserverHandler;
    /**
     * Stays -1 until the selection listener records a row id; an id of 1 is never stored here.
     */
    private int SelectedReason = -1;
    /**
     * Set only by a spinner selection that moves to a new id, and cleared by clearChangedFlag.
     */
    private boolean Modified = false;
    private ReasonLoader ReasonLoader;

    public PlanReasonView(Context ct) {
        super(ct);
        init(ct);
    }

    public PlanReasonView(Context ct, AttributeSet attrs) {
        super(ct, attrs);
        init(ct);
    }

    public PlanReasonView(Context ct, AttributeSet attrs, int style) {
        super(ct, attrs, style);
        init(ct);
    }

    private void init(Context ct) {
        // Observer callbacks are posted through this handler, so they run on the thread that built
        // the view.
        ObserverHandler = new Handler();
        // Both observers are the same class; they differ only in the URI each is registered for in
        // initView.
        ReasonObserver = new DelaysObserver(this, ObserverHandler);
        DelayObserver = new DelaysObserver(this, ObserverHandler);
        LayoutInflater inf = LayoutInflater.from(ct);
        WholeView = inf.inflate(R.layout.plan_reason_view, null);
        addView(WholeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public int getSelectedReason() {
        return SelectedReason;
    }

    /**
     * NewReasonEditor is assigned in initView, so this method and isChanged throw a
     * NullPointerException if called before it.
     */
    public String getNewReason() {
        return NewReasonEditor.getText().toString();
    }

    /**
     * True when the spinner selection moved since the last clearChangedFlag, or when the editor
     * holds any text; clearing the flag does not empty the editor, so typed text keeps this true.
     */
    public boolean isChanged() {
        return Modified || NewReasonEditor.getText().length() != 0;
    }

    public void clearChangedFlag() {
        Modified = false;
    }

    public void initView(Plan plan) {
        TextView viewNote = (TextView) WholeView.findViewById(R.id.plan_delayed_reason_title_tv);
        viewNote.setVisibility(View.VISIBLE);
        // The adapter starts with no cursor and gets one later from the loader through swapCursor;
        // the REASON_DESC column fills text1 in each row.
        ReasonSpinnerAdapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_item , null,
                new String[]{PlanningProvider.REASON_DESC}, new int []{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        ReasonSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ReasonSpinner = (Spinner) WholeView.findViewById(R.id.plan_delayed_reason_spinner);
        ReasonSpinner.setAdapter(ReasonSpinnerAdapter);
        ReasonSpinner.setOnItemSelectedListener(new ReasonSpinnerSelectListener(this));
        NewReasonEditor = (AdvancedEditText) WholeView.findViewById(R.id.new_plan_delayed_reason);
        NewReasonEditor.setVisibility(View.VISIBLE);
        // The context must be a BaseActivity; the same cast is used below to reach the loader
        // manager.
        NewReasonEditor.init((BaseActivity) getContext(), new AdvancedEditText.OffsetInterface() {
            @Override
            public int getVerticalOffsetToContainer(AdvancedEditText view) {
                // Sums the tops of the editor, its parent and its grandparent, giving the editor's
                // vertical offset inside the view two levels up; e.g. tops of 10, 40 and 100 give
                // 150.
                View parent = (View) view.getParent();
                View parent_parent = (View) parent.getParent();
                return  view.getTop() + parent.getTop() + parent_parent.getTop();
            }
        });
        // notifyForDescendants is true, so a change under any child URI also triggers a reload.
        // Both registrations are undone in onDetachedFromWindow.
        getContext().getContentResolver().registerContentObserver(PlanningProvider.REASON_URI, true, ReasonObserver);
        getContext().getContentResolver().registerContentObserver(PlanningProvider.DELAY_URI, true, DelayObserver);

        // If the activity already has a loader under LoaderId1, initLoader keeps it and delivers
        // its last cursor to these callbacks instead of querying again.
        ReasonLoader = new ReasonLoader(this);
        ((BaseActivity) getContext()).getSupportLoaderManager().initLoader(Constants.LoaderId1, null, ReasonLoader);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops change callbacks once the view leaves the window, so no loader restart is
        // requested for a detached view.
        getContext().getContentResolver().unregisterContentObserver(ReasonObserver);
        getContext().getContentResolver().unregisterContentObserver(DelayObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Queries the id and description of every reason row; the _ID column is what the spinner
     * reports as the item id to the selection listener.
     */
    private static class ReasonLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private WeakReference<PlanReasonView> ViewRef;

        public ReasonLoader(PlanReasonView rv) {
            ViewRef = new WeakReference<PlanReasonView>(rv);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // If the view has been collected there is nothing to fill, and null is returned
            // instead of a loader.
            PlanReasonView view = ViewRef.get();
            if (view != null)
                return new CursorLoader(view.getContext(), PlanningProvider.REASON_URI,
                        new String[]{BaseColumns._ID, PlanningProvider.REASON_DESC}, null, null, null);
            else
                return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            PlanReasonView view = ViewRef.get();
            if (view != null) {
                // The spinner is made visible only when rows exist; an empty result leaves its
                // visibility as it was.
                if (cursor.getCount() != 0 ) {
                    view.ReasonSpinner.setVisibility(View.VISIBLE);
                }
                // swapCursor hands back the previous cursor without closing it, since the loader
                // owns and closes its cursors.
                view.ReasonSpinnerAdapter.swapCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
            PlanReasonView view = ViewRef.get();
            // Drops the cursor from the adapter before the loader closes it, so the spinner never
            // reads a closed cursor.
            if (view != null)
                view.ReasonSpinnerAdapter.swapCursor(null);
        }
    }

    private static class DelaysObserver extends ContentObserver {
        private WeakReference<PlanReasonView> OwnerRef;
        public DelaysObserver(PlanReasonView view, Handler handler) {
            super(handler);
            OwnerRef = new WeakReference<PlanReasonView>(view);
        }

        @Override
        public void onChange(boolean selfChange) {
            PlanReasonView view = OwnerRef.get();
            // Changes flagged as self changes are ignored; any other change on either URI reloads
            // the reasons with the same callbacks.
            if (view != null && !selfChange) {
                ((BaseActivity)view.getContext()).getSupportLoaderManager().
                        restartLoader(Constants.LoaderId1, null, view.ReasonLoader);
            }

        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The URI is not used; forwarding keeps a single path, so either callback form
            // restarts the loader.
            onChange(selfChange);
        }
    }

    private static class ReasonSpinnerSelectListener implements AdapterView.OnItemSelectedListener {
        private WeakReference<PlanReasonView> OwnerRef;

        public ReasonSpinnerSelectListener (PlanReasonView view) {
            OwnerRef = new WeakReference<PlanReasonView>(view);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            PlanReasonView view = OwnerRef.get();
            // Records the row id only when it differs from the one held and is not 1; e.g. moving
            // from id 3 to id 5 stores 5 and marks the view modified, while selecting id 1 changes
            // nothing.
            if (view != null && view.SelectedReason != (int) id && id != 1) {
                view.Modified = true;
                view.SelectedReason = (int) id;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
