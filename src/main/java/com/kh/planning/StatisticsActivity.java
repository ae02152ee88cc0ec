/*
 * Shows four statistics pages as tabs of ScrollableTabActivity: today's completion, overall
 * completion, overdue plans and delay reasons. Each initStatistics method reuses an existing
 * fragment or creates one, sets its title from resources and hands it to addFragment. On save,
 * each fragment that is already added is stored through the FragmentManager under a key built from
 * Constants.SaveInstancePrefix. On restore, the same keys bring those instances back before
 * initFragments runs, so the re-added tabs are the restored fragments rather than new ones. A
 * sidebar return button ends the activity.
 */
package com.kh.planning;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.lang.ref.WeakReference;

public class StatisticsActivity extends ScrollableTabActivity {

    /** 当日任务的完成情况。 */    
    private StatisticsTodayFragment     StatisticsToday;
    /** 所有任务的完成情况。 */
    private StatisticsTotalFragment     StatisticsTotal;
    /** 过期的任务列表。 */
    private StatisticsOverdueFragment   StatisticsOverdue;
    /** 统计中的延误原因。 */
    private StatisticsReasonFragment    StatisticsReason;
    
	/******** methods **************************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    /** 保存已添加到界面的fragment。 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FragmentManager fm = getSupportFragmentManager();
        
        // All four fields are dereferenced here, so they must have been created before the state
        // is saved.
        if (StatisticsToday.isAdded()) { 
            fm.putFragment(outState, Constants.SaveInstancePrefix + "/Today",    StatisticsToday);      
        }
        if (StatisticsTotal.isAdded()) { 
            fm.putFragment(outState, Constants.SaveInstancePrefix + "/Total",    StatisticsTotal);      
        }        
        if (StatisticsOverdue.isAdded()) { 
            fm.putFragment(outState, Constants.SaveInstancePrefix + "/Overdue",  StatisticsOverdue);      
        }
        if (StatisticsReason.isAdded()) { 
            fm.putFragment(outState, Constants.SaveInstancePrefix + "/Reason",   StatisticsReason);      
        }        
        
        super.onSaveInstanceState(outState);
    }

    /** 恢复界面。优先取回之前保存的fragment，然后重新初始化所有fragment。 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            FragmentManager fm = getSupportFragmentManager();
            
            // A fragment that was not added when the state was saved comes back null, and its init
            // method creates it fresh.
            StatisticsToday    = (StatisticsTodayFragment)fm.getFragment(
                    savedInstanceState, Constants.SaveInstancePrefix + "/Today");      
            StatisticsTotal    = (StatisticsTotalFragment)fm.getFragment(
                    savedInstanceState, Constants.SaveInstancePrefix + "/Total");      
            StatisticsOverdue    = (StatisticsOverdueFragment)fm.getFragment(
                    savedInstanceState, Constants.SaveInstancePrefix + "/Overdue");        
            StatisticsReason = (StatisticsReasonFragment)fm.getFragment(
                    savedInstanceState, Constants.SaveInstancePrefix + "/Reason");        
            
            // Must come after all four lookups so that the init methods see the restored
            // instances.
            initFragments();
        }        
    }

    @Override protected void addSideBarTool() {
        // Uses the icon, note and click constructor; no long-click listener is given.
        Sidebar.addView(R.drawable.sidebar_return, R.string.sidebar_return_note,
                new ReturnListener(this), null);
	}

    /** 所有fragment加到此处。 */
    @Override
    protected void initFragments() {
        initStatisticsToday();
        initStatisticsTotal();
        initStatisticsOverdue();        
        initStatisticsReason();
    } 
    
    private void initStatisticsToday() {
        // Keeps a restored instance instead of replacing it, so its state survives recreation.
        if (StatisticsToday == null) {
            StatisticsToday = new StatisticsTodayFragment();
        }      
        StatisticsToday.setTitle(getResources().getString(R.string.statistics_today_title));
        addFragment(StatisticsToday);                                       
    }
    
    private void initStatisticsTotal() {
        if (StatisticsTotal == null) {
            StatisticsTotal = new StatisticsTotalFragment();
        }
        StatisticsTotal.setTitle(getResources().getString(R.string.statistics_total_title));
        addFragment(StatisticsTotal);                                       
    }    
    
    private void initStatisticsOverdue() {
        if (StatisticsOverdue == null) {
            StatisticsOverdue = new StatisticsOverdueFragment();
        }
        StatisticsOverdue.setTitle(getResources().getString(R.string.statistics_overdue_title));
        addFragment(StatisticsOverdue);
    }
    
    private void initStatisticsReason() {
        if (StatisticsReason == null) {
            StatisticsReason = new StatisticsReasonFragment();
        }
        StatisticsReason.setTitle(getResources().getString(R.string.statistics_reasons_title));
        addFragment(StatisticsReason);
    }
	
	/******** classes **************************************************************************/
	
	private static class ReturnListener implements View.OnClickListener {
        /**
         * A weak reference, so the sidebar listener does not keep a finished activity alive.
         */
        private WeakReference<StatisticsActivity> OwnerRef;
        public ReturnListener(StatisticsActivity owner) {
            OwnerRef = new WeakReference<StatisticsActivity>(owner);
        }
        @Override
        public void onClick(View view) {
            StatisticsActivity owner = OwnerRef.get();
            if (owner != null) {
                // Reports RESULT_CANCELED to the caller before closing.
                owner.setResult(RESULT_CANCELED);
                owner.finish();
            }
        }   
    }

}
