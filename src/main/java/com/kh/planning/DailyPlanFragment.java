/*
 * Lists the daily-history rows of one plan, showing each row's creation value, and draws the
 * plan's state colour on a signal view. onCreateView attaches an adapter with no cursor and starts
 * loader LoaderId3. The loader queries DAILY_HISTORY_URI for rows whose dh_p_id equals PlanId and
 * swaps the resulting cursor into the adapter. A content observer, registered only between
 * onResume and onPause, restarts the loader when that data changes from elsewhere. setPlan must be
 * called before the loader is created, since the query reads PlanId at that point.
 */
package com.kh.planning;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class DailyPlanFragment extends TabFragment implements PlanDetailsActivity.PlanInitialInterface {
    private View TheWholeView;
    private SimpleCursorAdapter ListAdapter;
    /**
     * Read only when the loader is created or restarted; if setPlan was never called it stays 0
     * and the query asks for plan 0.
     */
    private int PlanId;
    /**
     * new Handler() binds to the looper of the thread that builds the fragment, so onChange is
     * delivered on that thread.
     */
    private ContentObserver DailyHistoryObserver = new HistoryObserver(this, new Handler());
    private LoaderManager.LoaderCallbacks<Cursor> HistoryLoader;

    public DailyPlanFragment() { }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TheWholeView = inflater.inflate(R.layout.daily_plan_fragment, null);

        // The cursor is null until the loader finishes.
        ListAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[] { PlanningProvider.DAILY_HISTORY_CREATION },
                new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        ListView historyList = (ListView) TheWholeView.findViewById(R.id.daily_plan_delay_times);
        historyList.setAdapter(ListAdapter);

        HistoryLoader = new DailyHistoryLoader(this);
        // initLoader reuses an existing loader with this id if there is one, so a recreated view
        // gets the cursor already loaded.
        getLoaderManager().initLoader(Constants.LoaderId3, null, HistoryLoader);
        return TheWholeView;
    }

    public void setPlan(int planId) { PlanId = planId; }

    private static class HistoryObserver extends ContentObserver {
        private WeakReference<DailyPlanFragment> OwnerRef;
        public HistoryObserver(DailyPlanFragment owner, Handler handler) {
            super(handler);
            OwnerRef = new WeakReference<DailyPlanFragment>(owner);
        }

        /**
         * The one-argument form forwards to the two-argument form, so both callbacks take the same
         * path.
         */
        @Override public void onChange(boolean selfChange) { this.onChange(selfChange, null); }
        @Override public void onChange(boolean selfChange, Uri uri) {
            DailyPlanFragment owner = OwnerRef.get();
            if (owner != null) {
                // Changes this observer itself reported are skipped; any other change re-runs the
                // query with the current PlanId.
                if (!selfChange) {
                    owner.getLoaderManager().restartLoader(Constants.LoaderId3, null, owner.HistoryLoader);
                }
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        // notifyForDescendants is true, so changes to URIs below DAILY_HISTORY_URI also trigger a
        // reload.
        getActivity().getContentResolver().registerContentObserver(PlanningProvider.DAILY_HISTORY_URI,
                true, DailyHistoryObserver);
    }

    @Override public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(DailyHistoryObserver);
    }

    private static class DailyHistoryLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        WeakReference<DailyPlanFragment> OwnerRef;
        public DailyHistoryLoader(DailyPlanFragment owner) {
            OwnerRef = new WeakReference<DailyPlanFragment>(owner);
        }

        @Override public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            DailyPlanFragment owner = OwnerRef.get();
            // The selection is built by concatenation; for example, PlanId 7 gives "dh_p_id==7".
            // If the fragment is gone, no loader is created.
            return owner != null ? new CursorLoader(owner.getActivity(), PlanningProvider.DAILY_HISTORY_URI,
                    null, "dh_p_id==" + owner.PlanId, null, null) : null;
        }

        @Override public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
            DailyPlanFragment owner = OwnerRef.get();
            // swapCursor does not close the old cursor; the CursorLoader manages the cursors it
            // delivers.
            if (owner != null) { owner.ListAdapter.swapCursor(cursor); }
        }

        @Override public void onLoaderReset(final Loader<Cursor> loader) {
            DailyPlanFragment owner = OwnerRef.get();
            if (owner != null) {
                // Drops the adapter's reference before the loader's cursor is released.
                owner.ListAdapter.swapCursor(null);
            }
        }
    }

    /**
     * Needs onCreateView to have run, since it looks the view up in TheWholeView; invalidate
     * redraws the signal with the new colour.
     */
    @Override public void initLayout(Plan plan) {
        ShapeView stateSignal = (ShapeView) TheWholeView.findViewById(R.id.plan_state_signal);
        stateSignal.setShapeColor(plan.getStateColor(getResources()));
        stateSignal.setVisibility(View.VISIBLE);
        stateSignal.invalidate();
    }


}
