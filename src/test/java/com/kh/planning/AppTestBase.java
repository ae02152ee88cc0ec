package com.kh.planning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part of a test: runs the intents the app sent to PlanningService through the real
 * service, lets loaders and the main looper finish, and reads the provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PlanningApp app;
    protected PlanningService service;

    @Before
    public void setUpApp() {
        // The application is shared across tests, but a fresh service, with onCreate run, is set
        // up for each.
        app = (PlanningApp) RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(PlanningService.class);
    }

    /** Puts the settings back to their first-run values, which later tests expect. */
    @After
    public void restoreConfig() {
        // Every setting is written again after clear; commit is synchronous, so initConfig below
        // reads these values.
        app.getSharedPreferences("com.appowner.com.planning", 0).edit().clear()
                .putBoolean("RightHanded", true).putBoolean("ShowAdWhenWIFIActive", false)
                .putBoolean("Editor.SelectStartAlert", false).putBoolean("Editor.SelectExpireAlert", true)
                .putBoolean("Notification.Voice", true).putBoolean("Notification.Flash", false)
                .putBoolean("Notification.Vibration", false).putInt("Schedule.BeginHour", 6)
                .putInt("Schedule.BeginMinute", 30).putInt("Schedule.DailySummaryTime", 21)
                .putBoolean("Google.SyncTask", false).putInt("Google.SyncInterval", 30)
                .putBoolean("Google.JustSyncPlanning", true).commit();
        PlanningConfig.initConfig(app);
        PlanningConfig.saveAccountName(app, null);
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The system alarm armed under this action, or null. */
    protected ShadowAlarmManager.ScheduledAlarm armed(String action) {
        // Returns the first alarm whose saved intent has this action; null when none is armed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm the app armed under this action, as the system would, and runs the service. */
    protected List<String> fireAlarm(String action) {
        // An alarm must be armed under this action.
        alarmManager().fireAlarm(armed(action));
        return runServices();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; loaders deliver from their own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 500 rounds of 10 ms sleep, about five seconds plus the idle time.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Takes every intent the app sent to a service, runs it through PlanningService, returns the actions. */
    protected List<String> runServices() {
        List<String> actions = new ArrayList<String>();
        Intent intent;
        // Idles first so service starts posted to the main looper are sent before draining.
        idle();
        // Handling an intent may start more, so the loop runs until none are left, all on the test
        // thread.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getStringExtra(Constants.CallServiceIntentAction));
            service.onHandleIntent(intent);
            idle();
        }
        return actions;
    }

    /** The note views of the sidebar tools under root. */
    protected static List<TextView> notes(View root) {
        List<TextView> notes = new ArrayList<TextView>();
        // A note view's own children are not searched.
        if (root.getId() == R.id.sidebar_tool_note) {
            notes.add((TextView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                notes.addAll(notes(((ViewGroup) root).getChildAt(i)));
            }
        }
        return notes;
    }

    /** The sidebar tool showing this note. */
    protected static SidebarTool tool(Activity activity, String note) {
        for (TextView text : notes(activity.findViewById(R.id.sidebar))) {
            if (note.equals(text.getText().toString())) {
                // The note sits two levels inside its SidebarTool; this cast depends on that
                // nesting.
                return (SidebarTool) text.getParent().getParent();
            }
        }
        throw new AssertionError("no sidebar tool " + note);
    }

    protected static void clickTool(Activity activity, String note) {
        tool(activity, note).getChildAt(0).performClick();
        idle();
    }

    protected Intent serviceIntent(String action) {
        Intent intent = new Intent(app, PlanningService.class);
        intent.putExtra(Constants.CallServiceIntentAction, action);
        return intent;
    }

    protected List<Plan> plans(String selection) {
        List<Plan> plans = new ArrayList<Plan>();
        // Ordered by _id; the selection is raw SQL, so callers quote text values themselves.
        Cursor cursor = app.getContentResolver().query(PlanningProvider.PLAN_URI, null, selection, null, "_id");
        while (cursor.moveToNext()) {
            plans.add(DbHelper.buildPlan(cursor));
        }
        cursor.close();
        return plans;
    }

    protected Plan plan(int id) {
        // Throws IndexOutOfBoundsException when no plan has this id.
        return plans("_id==" + id).get(0);
    }

    protected int count(android.net.Uri uri, String selection) {
        Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected long statistic(int type) {
        Cursor cursor = app.getContentResolver().query(PlanningProvider.STATISTIC_URI, null, "s_type==" + type, null, null);
        // Expects the statistic row to exist; with none, reading the value throws.
        cursor.moveToFirst();
        long value = cursor.getLong(cursor.getColumnIndexOrThrow("s_value"));
        cursor.close();
        return value;
    }

    /** Stores a plan the way the service's insert does and returns its id. */
    protected int insertPlan(String description, int state, long start, int duration, boolean daily) {
        ContentValues values = DbHelper.planContentValues(newPlan(description, state, start, duration, daily));
        return Helper.getId(DbHelper.insertPlan(app, values));
    }

    /** A plan with both alerts on; a completed one ends when its duration is over. */
    protected static Plan newPlan(String description, int state, long start, int duration, boolean daily) {
        Plan plan = new Plan();
        plan.setDescription(description);
        plan.setCreationTime(Helper.getCurrentMs());
        plan.setUpdatedTime(Helper.getCurrentMs());
        plan.setState(state);
        plan.setStartDate(start);
        plan.setPredictedDuration(duration);
        plan.setStartDateType(daily ? Plan.Daily : Plan.NotDaily);
        plan.setAlertOnStart(true);
        plan.setAlertOnExpiring(true);
        if (state == Plan.StateCompleted) {
            // Minutes to milliseconds in long: 30 gives 1,800,000; in int, durations above 35,791
            // minutes would overflow.
            plan.setCompletionTime(start + duration * 60000L);
        }
        return plan;
    }
}
