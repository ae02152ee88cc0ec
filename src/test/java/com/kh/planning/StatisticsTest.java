/*
 * Creates six plans in different states and times, abandons two through the service, and gives
 * three of them postpone counts and delay reasons. It then adds a period for today and opens the
 * statistics screen. Each tab is checked: today's and overall percentages, the plans ranked by how
 * often they were postponed, and the most frequent reasons. Switching tabs and recreating the
 * activity must load the same numbers again.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The statistics tabs count what the plans and the statistics table hold.
 */
public class StatisticsTest extends AppTestBase {

    /**
     * Collects the text of every TextView depth-first in child order. A TextView is not searched
     * further, and views that are neither a TextView nor a ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Saves a duration delay that moves the plan from 30 to 60 with the given reason, stamped with
     * the current time.
     */
    private void saveDelay(int planId, String reason) {
        PlanDelay delay = new PlanDelay();
        delay.setType(PlanDelay.TypeDuration);
        delay.setValueBefore(30);
        delay.setValueAfter(60);
        delay.setPlanRef(planId);
        delay.setReason(reason);
        delay.setCreationTime(Helper.getCurrentMs());
        Helper.saveDelay(app, delay, plan(planId));
    }

    /**
     * Sets the postpone count that the top-ten tab sorts by.
     */
    private void postpone(int planId, int times) {
        Plan plan = plan(planId);
        plan.setPostponeTimes(times);
        DbHelper.updatePlan(app, plan);
    }

    @Test
    public void tabsShowTodayTotalOverdueTopTenAndTopReasons() throws Exception {
        int ready = insertPlan("Ready tonight", Plan.StateReady, Helper.getClockOfToday(23), 30, false);
        int later = insertPlan("Tomorrow", Plan.StateInitial, Helper.getClockTomorrow(9), 30, false);
        int overdue = insertPlan("Late", Plan.StateDelayed, Helper.getClockOfToday(0), 30, false);
        insertPlan("Done", Plan.StateCompleted, Helper.getClockOfToday(0), 30, false);
        // Completed 90 days before today; it is also abandoned below.
        int cleared = insertPlan("Done long ago", Plan.StateCompleted, Helper.getClockOfToday(0) - 90 * DateUtils.DAY_IN_MILLIS, 30, false);
        int dropped = insertPlan("Dropped", Plan.StateReady, Helper.getClockTomorrow(12), 30, false);
        for (int id : new int[] { cleared, dropped }) {
            Plan plan = plan(id);
            // Each plan goes through AbandonPlanAction with the plan's completion flag, start date
            // and date type as extras.
            service.onHandleIntent(serviceIntent(Constants.AbandonPlanAction).putExtra("id", id)
                    .putExtra("p_co_ti", plan.isCompleted()).putExtra("p_start_d", plan.getStartDate())
                    .putExtra("p_start_dt", plan.getDateType()));
        }
        postpone(ready, 1);
        postpone(later, 3);
        postpone(overdue, 2);
        saveDelay(overdue, "Traffic");
        saveDelay(later, "Traffic");
        saveDelay(ready, "Slept in");
        runServices();
        // Adds a 30-long period for today starting at 10:00, after the services have run.
        app.getPlanScheduler().addPeriod(PeriodScheduler.DateTypeToday, Helper.getClockOfToday(10), 30);

        ActivityController<StatisticsActivity> controller = Robolectric.buildActivity(StatisticsActivity.class).setup();
        final StatisticsActivity statistics = controller.get();
        final View today = statistics.PagerAdapter.getItem(0).getView().findViewById(R.id.percentage_today);
        waitFor(() -> ((ViewGroup) today).getChildCount() == 4);
        // Today counts 8 plans in all (1+4+1+2): 1 of 8 is 12.5 and shows as 12, 4 of 8 is 50, and
        // 2 of 8 is 25.
        assertEquals(Arrays.asList("Ready 12%(1)", "Underway 50%(4)", "Overdue 12%(1)", "Completed 25%(2)"), texts(today));
        assertTrue(texts(statistics.PagerAdapter.getItem(0).getView()).contains("1 plan"));

        final View total = statistics.PagerAdapter.getItem(1).getView().findViewById(R.id.percentage_today);
        waitFor(() -> ((ViewGroup) total).getChildCount() == 5);
        // The total tab counts 10 plans: 2 of 10 is 20%, 4 is 40%, and 1 is 10% for each of
        // Overdue and Abandoned.
        final List<String> totals = Arrays.asList("Ready 20%(2)", "Underway 40%(4)", "Overdue 10%(1)", "Completed 20%(2)",
                "Abandoned 10%(1)");
        assertEquals(totals, texts(total));

        statistics.Pager.setCurrentItem(2);
        final ListView top10 = (ListView) statistics.PagerAdapter.getItem(2).getView().findViewById(R.id.top_10_delayed_plans);
        // The adapter is attached later, so null is checked before the count.
        waitFor(() -> top10.getAdapter() != null && top10.getAdapter().getCount() == 3);
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            order.add(DbHelper.buildPlan((Cursor) top10.getAdapter().getItem(i)).getId());
        }
        // The order follows the postpone counts: 3 for later, 2 for overdue, 1 for ready.
        assertEquals(Arrays.asList(later, overdue, ready), order);

        statistics.Pager.setCurrentItem(3);
        final ListView reasons = (ListView) statistics.PagerAdapter.getItem(3).getView().findViewById(R.id.top_10_reasons);
        waitFor(() -> reasons.getAdapter().getCount() == 2);
        idle();
        // Each reason row gives its reason and then its count: Traffic was saved for two plans,
        // Slept in for one.
        assertEquals(Arrays.asList("Traffic", "Given twice", "Slept in", "Given 1 time"), texts(reasons));

        // Moves away and back without smooth scrolling; the top-ten tab must fill to three rows
        // again.
        statistics.Pager.setCurrentItem(0, false);
        idle();
        statistics.Pager.setCurrentItem(2, false);
        waitFor(() -> top10.getAdapter().getCount() == 3);

        // The recreated activity's total tab must end with the same five texts as before.
        controller.recreate();
        final View recreated = controller.get().PagerAdapter.getItem(1).getView().findViewById(R.id.percentage_today);
        waitFor(() -> texts(recreated).equals(totals));
    }
}
