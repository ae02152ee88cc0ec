/*
 * Drives the sidebar filter tool with short horizontal swipes and reads the chosen filter from the
 * action bar subtitle. Swapping hands with exchangeHanded makes a left swipe step the way a right
 * swipe did before. The 12-hour start clock keeps the hour of day across its range, rounds the
 * minutes down to 0 or 30, and moves to 12 when the wheel goes from 11 to 12.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules of the sidebar filter's swipe and of the 12-hour start clock.
 */
public class WidgetRulesTest extends AppTestBase {

    /**
     * Sends down, move and up 50 ms apart at the same height, shifted by dx, then idles so posted
     * updates reach the subtitle.
     */
    private static void swipe(SidebarTool tool, float dx) {
        long down = SystemClock.uptimeMillis();
        tool.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        tool.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        tool.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
        idle();
    }

    @Test
    public void swipingTheFilterStepsThroughTheFiltersWrapsAndMirrorsForTheLeftHand() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        SidebarTool filter = tool(main, "Today and before");

        // Right by 40 from "Today and before" gives "Today". Two swipes left go back through
        // "Today and before" to "All".
        swipe(filter, 40);
        assertEquals("Today", main.getActionBar().getSubtitle());
        swipe(filter, -40);
        swipe(filter, -40);
        assertEquals("All", main.getActionBar().getSubtitle());

        PlanningConfig.exchangeHanded(main);
        // After swapping hands, a left swipe from "All" steps to "Today and before", as a right
        // swipe would have.
        swipe(filter, -40);
        assertEquals("Today and before", main.getActionBar().getSubtitle());
    }

    @Test
    public void twelveHourClockGivesHoursOfTheDayAndFlipsAtNoon() {
        PlanStartClockPicker clock = new PlanStartClockPicker(app);
        // Each row is hour, minute in, then expected hour and minute out; for example 12:45 comes
        // back as 12:30, and 23:59 as 23:30.
        int[][] cases = { { 0, 10, 0, 0 }, { 12, 45, 12, 30 }, { 15, 30, 15, 30 }, { 23, 59, 23, 30 } };
        for (int[] c : cases) {
            clock.reset(c[0], c[1]);
            assertEquals(c[2], clock.getHourOfDay());
            assertEquals(c[3], clock.getMinuteOfHour());
        }

        clock.reset(11, 0);
        NumberPicker hour = (NumberPicker) clock.findViewById(R.id.plan_start_clock_hour_picker);
        // setValue alone does not notify, so the listener is called with 11 to 12; starting from
        // 11:00, the hour of day becomes 12.
        hour.setValue(12);
        shadowOf(hour).getOnValueChangeListener().onValueChange(hour, 11, 12);
        assertEquals(12, clock.getHourOfDay());
    }
}
