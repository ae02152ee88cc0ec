/*
 * Shows a plan list whose selection clause and sort order are chosen by a filter id from 0 to 9.
 * getFilter takes the template at that index and fills its placeholders with day-boundary times
 * from Helper; getSortBy uses the start date for filters 0–2 and descending p_cr_ti for the rest.
 * Most public methods forward to MainPlanListView and check for null, so they do nothing before
 * onCreateView creates the list.
 */
package com.kh.planning;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Formatter;

public class PlanListFragment extends Fragment {

    // Selection clauses indexed by filter id; "%d" placeholders are filled with day boundaries in getFilter
    private static final String[] PlanListFilters = {
        "p_start_d<%d AND (p_st<4 OR p_st==6)",
        "p_start_d>=%d AND p_start_d<%d",
        "p_start_d>=%d",
        "p_start_dt==1",
        "p_st==0 OR p_st==1",
        "p_st==2",
        "p_st==3",
        "p_st==4",
        "p_st==6",
        ""
    };


    private MainPlanListView PlanList;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlanList = (MainPlanListView)inflater.inflate(R.layout.plan_list_fragment, null);
        // Filter 0 is applied on first creation, before init starts loader LoaderId0.
        PlanList.setCondition(getFilter(0));
        PlanList.setSortBy(getSortBy(0));
        PlanList.init(Constants.LoaderId0, true, true);
        return PlanList;
    }

    public void onDestroy() {
        super.onDestroy();
        PlanList.recycle();
    }

    private String getFilter(int filterId) {
        // filterId must be 0–9; any other value throws ArrayIndexOutOfBoundsException.
        String filter = PlanListFilters[filterId];
        final Formatter formatter = new Formatter();
        // Filters 0 and 2 take tomorrow's boundary, filter 1 takes today's and tomorrow's, and the
        // rest contain no placeholders and are used unchanged.
        if (filterId == 0) {
            formatter.format(filter, Helper.getClockTomorrow(0));
            filter = formatter.toString();
        } else if (filterId == 1) {
            formatter.format(filter, Helper.getClockOfToday(0), Helper.getClockTomorrow(0));
            filter = formatter.toString();
        } else if (filterId == 2) {
            formatter.format(filter, Helper.getClockTomorrow(0));
            filter = formatter.toString();
        }
        formatter.close();

        // An empty clause becomes null, so the list is given no condition.
        if (filter.isEmpty()) {
            filter = null;
        }
        return filter;
    }

    private String getSortBy(int filterId) {
        return filterId < 3 ? PlanningProvider.START_DATE : "p_cr_ti DESC";
    }

    public void applyFilter(final int filterId) {
        PlanList.setCondition(getFilter(filterId));
        PlanList.setSortBy(getSortBy(filterId));
        PlanList.scrollHead();
        // Scrolled to the top before reloading so the new results are shown from their first row.
        PlanList.refreshPlanList(true);
    }

    public void scrollHead() {
        PlanList.scrollHead();
    }

    public void refresh() {
        PlanList.refreshPlanList(false);
    }

    public void registerPlanObserver() {
        if (PlanList != null) {
            PlanList.registerContentObserver();
        }
    }

    public void unregisterPlanObserver() {
        if (PlanList != null) {
            PlanList.unregisterContentObserver();
        }
    }

    public void showAdPlaying(PageFillingView.AdRefreshClickListener listener) {
        if (PlanList != null) {
            PlanList.showAdPlaying(listener);
        }
    }

    public void hideAdPlaying() {
        if (PlanList != null) {
            PlanList.hideAdPlaying();
        }
    }

    public void invalidateList() {
        if (PlanList != null) {
            PlanList.invalidateViews();
        }
    }
}
