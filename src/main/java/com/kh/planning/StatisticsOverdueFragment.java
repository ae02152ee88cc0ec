/*
 * Lists up to ten plans with the most postponements in a MainPlanListView. The view is built once
 * and kept across view re-creation, and the list is reloaded each time its tab is selected.
 */
package com.kh.planning;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StatisticsOverdueFragment extends TabFragment {
    
    /******** fields ***************************************************************************/
    /** 完整的View */
    private View WholeView; 
    /** 延误最严重的10项。 */
    private MainPlanListView Top10Delays;
    
    /******** methods **************************************************************************/		
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A retained view may still sit in its old container. It is detached first because a view
		// can have only one parent.
		if (WholeView != null) {
            ViewGroup parent = (ViewGroup) WholeView.getParent();
            if (parent != null) parent.removeView(WholeView);
        }
        else {
        	WholeView = inflater.inflate(R.layout.statistics_overdue, null);
        	Top10Delays = (MainPlanListView) WholeView.findViewById(R.id.top_10_delayed_plans);
        	Top10Delays.setCondition("p_postpone_times> 0");
        	// The LIMIT clause is carried in the sort string: highest postpone count first, at
        	// most 10 rows.
        	Top10Delays.setSortBy("p_postpone_times DESC LIMIT 0, 10");
    		Top10Delays.init(Constants.LoaderId4, false, false);
        }
        
        return WholeView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Top10Delays.recycle();	
	}	
	
	@Override
    public void onSelected() {
		final boolean refresh_anyway = false;
		// Passes false for refresh_anyway rather than forcing a refresh.
		Top10Delays.refreshPlanList(refresh_anyway);
    }
}
