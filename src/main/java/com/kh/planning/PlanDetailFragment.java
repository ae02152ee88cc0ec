/*
 * Shows one plan's statistics and the list of its delays inside a tab. setPlan stores the plan id,
 * which has to happen before onCreateView, because the delay loader started there builds its query
 * from planId. DelaysLoader queries PlanningProvider.DELAY_URI for that plan and hands the cursor
 * to SpecificPlanDelayAdapter, making the delays section visible when rows exist. While the
 * fragment is resumed, a content observer on DELAY_URI restarts the same loader whenever delay
 * data changes. initLayout fills the state colour and the creation, start, completion and duration
 * rows from a Plan.
 */
package com.kh.planning;

import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PlanDetailFragment extends TabFragment
                                implements PlanDetailsActivity.PlanInitialInterface {
    private LinearLayout PlanDelaysView;
    /**
     * Stays 0 until setPlan runs; onCreateLoader reads it to build the where clause.
     */
    private int planId;

    private ListView DelayList;
    private SpecificPlanDelayAdapter DelayListAdapter;
    private DelaysLoader DelayLoader;
    private ViewGroup TheWholeView;

    // statistics
    TextView creationTitleTex;
    TextView creationTex;
    TextView startTitleTex;
    TextView startTex;
    View startDivider;
    TextView completionTex;
    TextView completionTitleTex;
    View completionDivider;
    TextView durationTex;
    View durationDivider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        TheWholeView = (ViewGroup)inflater.inflate(R.layout.plan_detail_fragment, container, false);

        TheWholeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Lets parent views intercept touches again on each event that reaches this view,
                // and returns false so the event is not consumed.
                TheWholeView.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        initDelayLoader();
        // initDelayLoader must run first, since initLoader is passed DelayLoader and the loader
        // callbacks use the adapter and delays view that it assigns.
        getLoaderManager().initLoader(Constants.LoaderId2, null, DelayLoader);

        return TheWholeView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with notifyForDescendants set to true, so changes to any URI under DELAY_URI
        // also trigger a reload; onPause unregisters this same observer instance.
        getActivity().getContentResolver().registerContentObserver(PlanningProvider.DELAY_URI, 
                                                                   true, DelayObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(DelayObserver);
    }

    private void initData(int planId) {
        this.planId = planId;
    }

    @Override
    public void initLayout(Plan plan) {
        Resources res = getResources();

        ShapeView stateSignal = (ShapeView)TheWholeView.findViewById(R.id.plan_state_signal);
        stateSignal.setShapeColor(plan.getStateColor(res));
        stateSignal.setVisibility(View.VISIBLE);
        stateSignal.invalidate();

        creationTitleTex = (TextView)TheWholeView.findViewById(R.id.plan_statistics_creation_title);
        creationTex = (TextView)TheWholeView.findViewById(R.id.plan_statistics_creation);
        creationTex.setText(plan.getCreationTimeText(getActivity()));

        startTitleTex = (TextView)TheWholeView.findViewById(R.id.plan_statistics_start_title);
        startTex = (TextView)TheWholeView.findViewById(R.id.plan_statistics_start);
        startDivider = TheWholeView.findViewById(R.id.plan_statistics_start_divider);
        // The start row appears only when the state value is greater than Plan.StateReady; its
        // title, text and divider are shown or hidden together.
        if (plan.getState() > Plan.StateReady) {
            startTex.setText(Helper.getWholeDateTimeText(getActivity(), plan.getStartDate()));
            startTitleTex.setVisibility(View.VISIBLE);
            startTex.setVisibility(View.VISIBLE);
            startDivider.setVisibility(View.VISIBLE);
        }
        else {
            startTitleTex.setVisibility(View.GONE);
            startTex.setVisibility(View.GONE);
            startDivider.setVisibility(View.GONE);
        }

        completionTitleTex = (TextView)TheWholeView.findViewById(
                                           R.id.plan_statistics_completion_title);
        completionTex = (TextView)TheWholeView.findViewById(R.id.plan_statistics_completion);
        completionDivider = TheWholeView.findViewById(R.id.plan_statistics_completion_divider);

        durationTex = (TextView)TheWholeView.findViewById(R.id.plan_statistics_duration);
        durationDivider = TheWholeView.findViewById(R.id.plan_statistics_duration_divider);
        // The completion and duration rows, with their dividers, are shown only for completed
        // plans; the duration text is prefixed with the statistics_duration label and a space.
        if (plan.isCompleted()) {
            completionTex.setText(Helper.getWholeDateTimeText(getActivity(), 
                                                             plan.getCompletionTime()));
            durationTex.setText(res.getString(R.string.statistics_duration) + " " +
                                plan.getDurationText(res));

            completionTitleTex.setVisibility(View.VISIBLE);
            completionTex.setVisibility(View.VISIBLE);
            completionDivider.setVisibility(View.VISIBLE);
            durationDivider.setVisibility(View.VISIBLE);
            durationTex.setVisibility(View.VISIBLE);
        }
        else {
            completionTitleTex.setVisibility(View.GONE);
            completionTex.setVisibility(View.GONE);
            completionDivider.setVisibility(View.GONE);
            durationDivider.setVisibility(View.GONE);
            durationTex.setVisibility(View.GONE);
        }
    }

    public void setPlan(int planId) {
        initData(planId);
    }

    private void initDelayLoader() {
        PlanDelaysView = (LinearLayout)TheWholeView.findViewById(R.id.plan_detail_delays);

        DelayListAdapter = new SpecificPlanDelayAdapter(getActivity());
        DelayList = (ListView)TheWholeView.findViewById(R.id.delay_times);
        DelayList.setAdapter(DelayListAdapter);

        DelayLoader = new DelaysLoader(this);
    }

    private static class DelaysLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        private WeakReference<PlanDetailFragment> OwnerRef;

        public DelaysLoader(PlanDetailFragment owner) {
            OwnerRef = new WeakReference<PlanDetailFragment>(owner);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Returns null if the fragment has been collected, so no loader is created.
            Loader<Cursor> loader = null;

            PlanDetailFragment owner = OwnerRef.get();
            if (owner != null) {
                // Columns are qualified by table name, so the query on DELAY_URI must expose both
                // DelayTable and ReasonTable; the where clause limits rows to the owner's planId.
                String[] projection = new String[] {"DelayTable._id", PlanningProvider.DELAY_TYPE,
                                                    PlanningProvider.DELAY_BEFORE, PlanningProvider.DELAY_AFTER,
                                                    PlanningProvider.DELAY_CREATION, "ReasonTable.r_desc"};
                String where = PlanningProvider.getSpecificPlanDelayWhereClause(owner.planId);

                loader = new CursorLoader(owner.getActivity(), PlanningProvider.DELAY_URI, 
                                          projection, where, null, null);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            PlanDetailFragment owner = OwnerRef.get();
            if (owner != null) {
                // A non-empty result makes the delays section visible, while an empty one leaves
                // its visibility as it was.
                if (data.getCount() != 0)
                    owner.PlanDelaysView.setVisibility(View.VISIBLE);
                owner.DelayListAdapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            PlanDetailFragment owner = OwnerRef.get();
            if (owner != null)
                owner.DelayListAdapter.swapCursor(null);
        }
    }

    /**
     * Created with a Handler on the thread that constructs the fragment, so onChange runs on that
     * thread's looper.
     */
    private ContentObserver DelayObserver = new DelaysObserver(this, new Handler());

    private static class DelaysObserver extends ContentObserver {
        private WeakReference<PlanDetailFragment> OwnerRef;

        public DelaysObserver (PlanDetailFragment owner, Handler handler) {
            super(handler);
            OwnerRef = new WeakReference<PlanDetailFragment>(owner);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            PlanDetailFragment owner = OwnerRef.get();
            // Changes flagged as self changes are ignored; any other change restarts the loader,
            // which runs onCreateLoader again with the current planId.
            if (owner != null && !selfChange)
                owner.getLoaderManager().restartLoader(Constants.LoaderId2, null, owner.DelayLoader);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Calls to the one-argument overload are forwarded with a null URI, so both overloads
            // share one path.
            onChange(selfChange, null);
        }
    }
}
