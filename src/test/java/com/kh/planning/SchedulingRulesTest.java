/*
 * Checks PeriodScheduler and PlanAlarmManager directly, without screens or the service, reading
 * the system alarms the base class sees. Slot indexes are half hours, 0 to 47 today and 48 to 95
 * tomorrow, and each slot keeps a count of its bookings.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;

/**
 * The rules under booking and alarms: the half-hour scheduler and the per-plan alarm queues.
 */
public class SchedulingRulesTest extends AppTestBase {

    /**
     * The plan id carried in the intent of the alarm now armed for this action.
     */
    private int armedPlan(String action) {
        return shadowOf(armed(action).operation).getSavedIntent().getIntExtra("id", 0);
    }

    @Test
    public void schedulerStacksOverlapsReleasesOnceEachBooksDailyOnBothDaysAndPersists() {
        PeriodScheduler scheduler = app.getPlanScheduler();
        long ten = Helper.getClockOfToday(10);

        // 10:00 for 90 minutes takes slots 20 to 22. 11:00 for 60 overlaps at 22, so addPeriod
        // returns false, yet that booking still counts there and at 23, and slot 24 (12:00) stays
        // free.
        assertTrue(scheduler.addPeriod(PeriodScheduler.DateTypeToday, ten, 90));
        assertFalse(scheduler.addPeriod(PeriodScheduler.DateTypeToday, ten + 3600000L, 60));
        assertEquals(1, scheduler.getScheduleCount(20));
        assertEquals(2, scheduler.getScheduleCount(22));
        assertFalse(scheduler.getScheduleState(24));

        // Each removal lowers the counts of its own slots: the first frees 20 but leaves 22 held
        // by the overlap, and repeating the same removal brings 22 to zero too.
        scheduler.removePeriod(PeriodScheduler.DateTypeToday, ten, 90);
        assertFalse(scheduler.getScheduleState(20));
        assertTrue(scheduler.getScheduleState(22));
        scheduler.removePeriod(PeriodScheduler.DateTypeToday, ten, 90);
        assertFalse(scheduler.getScheduleState(22));

        // A daily booking at 23:00 fills slot 47 on both days, and a fresh PeriodScheduler reads
        // the count back, so bookings persist.
        assertTrue(scheduler.addPeriod(PeriodScheduler.DateTypeDaily, Helper.getClockOfToday(23), 120));
        assertTrue(scheduler.getScheduleState(47));
        assertTrue(scheduler.getScheduleState(95));
        assertEquals(1, new PeriodScheduler(app).getScheduleCount(95));

        // toTomorrow moves tomorrow's half into today and leaves tomorrow's slots empty.
        scheduler.toTomorrow();
        assertTrue(scheduler.getScheduleState(47));
        assertFalse(scheduler.getScheduleState(95));
    }

    @Test
    public void schedulerOffersTheFirstIdleRunOfTomorrow() {
        PeriodScheduler scheduler = app.getPlanScheduler();
        // Tomorrow 0:00 to 1:00 and 3:00 to 3:30 are booked, so the first idle run starts at 1:00
        // and lasts 120 minutes, up to 3:00.
        scheduler.addPeriod(PeriodScheduler.DateTypeTomorrow, Helper.getClockTomorrow(0), 60);
        scheduler.addPeriod(PeriodScheduler.DateTypeTomorrow, Helper.getClockTomorrow(3), 30);

        PeriodScheduler.SchedulePeriod idle = scheduler.getStartDate(PeriodScheduler.DateTypeTomorrow);
        assertEquals(1, idle.StartHour);
        assertEquals(0, idle.StartMinute);
        assertEquals(120, idle.DurationInMinutes);
    }

    @Test
    public void alarmQueueArmsOnlyTheEarliestAndMovesOnWhenItIsCancelledOrReplaced() {
        PlanAlarmManager manager = app.getPlanAlarmManager();
        long now = Helper.getCurrentMs();
        // The system alarm carries the earliest queued start, plan 12 at half an hour, whatever
        // the order of adding.
        manager.addPlanStartAlarm(11, now + 3600000L);
        manager.addPlanStartAlarm(12, now + 1800000L);
        manager.addPlanStartAlarm(13, now + 7200000L);
        assertEquals(12, armedPlan(Constants.PlanStartAlarm));
        assertEquals(now + 1800000L, armed(Constants.PlanStartAlarm).triggerAtTime);

        manager.cancelPlanStartAlarm(12);
        assertEquals(11, armedPlan(Constants.PlanStartAlarm));

        // Adding plan 13 again replaces its two-hour entry with ten minutes, making it first;
        // receiving it moves the system alarm on to plan 11.
        manager.addPlanStartAlarm(13, now + 600000L);
        assertEquals(13, armedPlan(Constants.PlanStartAlarm));
        manager.receivePlanStartAlarm(13);
        assertEquals(11, armedPlan(Constants.PlanStartAlarm));

        // Cancel reports whether the plan was still queued, and with the queue empty no start
        // alarm stays armed.
        assertFalse(manager.cancelPlanStartAlarm(13));
        assertTrue(manager.cancelPlanStartAlarm(11));
        assertEquals(null, armed(Constants.PlanStartAlarm));
    }

    @Test
    public void overdueAlarmClockIsArmedForNow() {
        long before = Helper.getCurrentMs();
        // An expire time an hour in the past is armed no earlier than the time read before the
        // call.
        app.getPlanAlarmManager().addPlanExpireAlarm(21, before - 3600000L);
        assertTrue(armed(Constants.PlanExpirationAlarm).triggerAtTime >= before);
    }
}
