/*
 * Drives the app's alarms end to end. Each test seeds the provider and starts the daemon, then
 * fires an armed alarm through the base class, which hands every resulting service intent to
 * PlanningService. It then checks plan states, slot bookings, statistics and the notifications
 * posted, reading notifications back by title. Slot indexes are half hours: 0 to 47 for today and
 * 48 to 95 for tomorrow.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alarms the app arms, fired as the system fires them through PlanAlarmReceiver, and the
 * notifications they post.
 */
public class AlarmsTest extends AppTestBase {

    /**
     * Collects the body text of each posted notification whose title matches exactly; an empty
     * list means nothing was posted under that title.
     */
    private List<String> notificationTexts(String title) {
        List<String> texts = new ArrayList<String>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }
        return texts;
    }

    @Test
    public void newDayStartsTheDailyPlanWhichThenStartsAndExpires() throws Exception {
        // A daily plan dated yesterday at midnight, so the new day has to move its start to today.
        int daily = insertPlan("Stretch", Plan.StateReady, Helper.getClockOfToday(0) - DateUtils.DAY_IN_MILLIS, 30, true);
        long tomorrowTen = Helper.getClockTomorrow(10);
        // Books tomorrow 10:00 for an hour; the new day should move this booking to today's slot
        // 20.
        app.getPlanScheduler().addPeriod(PeriodScheduler.DateTypeTomorrow, tomorrowTen, 60);
        Helper.startDaemon(app);
        runServices();

        // Firing the new-day alarm leads to exactly one service intent, carrying its own action.
        assertEquals(Arrays.asList(Constants.StartPlansTodayAlarm), fireAlarm(Constants.StartPlansTodayAlarm));
        assertEquals(1, statistic(Constants.StatisticNewDayFlag));
        // Slot 20 (10 x 2) now holds the moved booking, slot 68 (48 + 20) is free again, and slot
        // 48, tomorrow's midnight, is taken by the daily plan.
        assertTrue(app.getPlanScheduler().getScheduleState(20));
        assertFalse(app.getPlanScheduler().getScheduleState(68));
        assertTrue(app.getPlanScheduler().getScheduleState(48));
        assertEquals(Plan.StateReady, plan(daily).getState());
        assertEquals(Helper.getClockOfToday(0), plan(daily).getStartDate());

        fireAlarm(Constants.PlanStartAlarm);
        assertEquals(Plan.StateUnderway, plan(daily).getState());
        assertEquals(Arrays.asList("Stretch"), notificationTexts("A plan starts"));

        // The expiration alarm may have to fire more than once before the plan turns Delayed; five
        // firings at most keep the loop bounded.
        for (int i = 0; i < 5 && plan(daily).getState() != Plan.StateDelayed; i++) {
            fireAlarm(Constants.PlanExpirationAlarm);
        }
        assertEquals(Plan.StateDelayed, plan(daily).getState());
        assertTrue(notificationTexts("A plan is overdue").contains("Stretch"));
        // Exactly one daily history row is written for the plan.
        assertEquals(1, count(PlanningProvider.DAILY_HISTORY_URI, "dh_p_id==" + daily));
    }

    @Test
    public void startAlarmNotifiesOnlyWhenTheStartAlertIsOn() throws Exception {
        // Started a minute ago with an hour to run, so firing its start alarm makes it Underway.
        int quiet = insertPlan("Quiet", Plan.StateReady, Helper.getCurrentMs() - 60000, 60, false);
        Plan stored = plan(quiet);
        // newPlan turns both alerts on, so the start alert is switched off in the stored plan
        // here.
        stored.setAlertOnStart(false);
        DbHelper.updatePlan(app, stored);
        app.getPlanAlarmManager().addPlanStartAlarm(quiet, Helper.getCurrentMs());
        fireAlarm(Constants.PlanStartAlarm);
        assertEquals(Plan.StateUnderway, plan(quiet).getState());
        assertTrue(notificationTexts("A plan starts").isEmpty());
    }

    @Test
    public void dayEndSummaryCountsUnderwayOverdueAndCompletedToday() throws Exception {
        // None of the plans inserted here is underway, so the four underway plans in the summary
        // come from plans already in the provider.
        insertPlan("Late", Plan.StateDelayed, Helper.getClockOfToday(0), 30, false);
        insertPlan("Done", Plan.StateCompleted, Helper.getClockOfToday(0), 30, false);
        // Completed a week ago, so it stays out of the completed-today count.
        insertPlan("Done last week", Plan.StateCompleted, Helper.getClockOfToday(0) - 7 * DateUtils.DAY_IN_MILLIS, 30, false);
        Helper.startDaemon(app);
        runServices();

        fireAlarm(Constants.DayEndNotificationAlarm);
        assertEquals(Arrays.asList("4 underway, 1 overdue, 1 completed today"), notificationTexts("Today's plans"));
    }

    @Test
    public void dayEndAlarmIsArmedAgainAfterADayWithNothingToSummarise() throws Exception {
        // An empty plan table leaves nothing to summarise.
        app.getContentResolver().delete(PlanningProvider.PLAN_URI, null, null);
        Helper.startDaemon(app);
        runServices();

        fireAlarm(Constants.DayEndNotificationAlarm);
        assertTrue(notificationTexts("Today's plans").isEmpty());
        // The day-end alarm is armed again even though no summary was posted.
        assertNotNull(armed(Constants.DayEndNotificationAlarm));
    }

    @Test
    public void newDayOnTheServiceThreadKeepsAnOpenStatisticsScreenAlive() throws Exception {
        insertPlan("Stretch", Plan.StateReady, Helper.getClockOfToday(7), 30, true);
        Robolectric.buildActivity(StatisticsActivity.class).setup();
        // Runs the new-day work on a thread other than the main one while a statistics screen is
        // open; an exception there would not fail the test by itself, so it is caught into
        // failure.
        final Intent newDay = serviceIntent(Constants.StartPlansTodayAlarm);
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                service.onHandleIntent(newDay);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        worker.start();
        // join waits for the worker, and idle then runs anything it posted to the main looper
        // before the check.
        worker.join();
        idle();
        assertNull(failure[0]);
    }

    @Test
    public void monthlyClearDeletesPlansCompletedOverTwoMonthsAgo() throws Exception {
        // Started 30 days before the time get2MonthsAgo(1) returns, so the monthly clear must
        // delete it, while the plan completed yesterday stays.
        int old = insertPlan("Old", Plan.StateCompleted, Helper.get2MonthsAgo(1) - 30 * DateUtils.DAY_IN_MILLIS, 30, false);
        int recent = insertPlan("Recent", Plan.StateCompleted, Helper.getClockOfToday(0) - DateUtils.DAY_IN_MILLIS, 30, false);
        Helper.startDaemon(app);
        runServices();

        fireAlarm(Constants.ClearCompletedPlansAlarm);
        assertTrue(plans("_id==" + old).isEmpty());
        assertEquals("Recent", plan(recent).getDescription());
        assertEquals(1, statistic(Constants.StatisticCompletedCount));
    }

    @Test
    public void bootCompletedStartsTheDaemonAgain() {
        // A boot broadcast sent to PlanAlarmReceiver must make the app ask the service for the
        // initial plans work again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, PlanAlarmReceiver.class));
        assertTrue(runServices().contains(Constants.InitialPlansAlarm));
    }
}
