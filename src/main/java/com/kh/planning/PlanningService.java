/*
 * Runs the app's planning work on a background worker: each intent names an action, and
 * onHandleIntent passes it to one private handler. The handlers read and write plans, delay
 * reasons and statistics through the content provider and DbHelper. They keep the shared
 * PeriodScheduler's periods in step with those plans, and arm or cancel alarms through
 * PlanAlarmManager. Several alarm-driven handlers re-arm their own alarm, so a recurring job keeps
 * recurring. Both collaborators come from the application in onCreate and are shared with the rest
 * of the app; user feedback goes out as toasts on the current foreground activity, as
 * notifications, and as a local broadcast after a save.
 */
package com.kh.planning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;

import java.io.File;
import java.util.Collections;

/**
 * As an IntentService, it handles queued intents one at a time on a single worker thread, so these
 * handlers never overlap within this service.
 */
public class PlanningService extends IntentService {

    /**
     * App-wide period scheduler, taken from the application in onCreate; new and daily plans add
     * periods to it, and completed or abandoned plans remove theirs.
     */
    private PeriodScheduler SchedulerRef;

    /**
     * App-wide alarm manager, taken from the application in onCreate; handlers use it for per-plan
     * start and expire alarms and for the recurring job alarms.
     */
    private PlanAlarmManager AlarmManagerRef;

    public PlanningService() {
        // Names the worker thread that IntentService creates.
        super("PlanningIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assumes the application object is a PlanningApp; any other application class makes this
        // cast throw.
        PlanningApp appContext = (PlanningApp) getApplication();
        SchedulerRef = appContext.getPlanScheduler();
        AlarmManagerRef = appContext.getPlanAlarmManager();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The action extra is dereferenced without a null check, so every intent sent here must
        // carry Constants.CallServiceIntentAction or the handler throws.
        String action = intent.getStringExtra(Constants.CallServiceIntentAction);
        // Each branch compares against one action constant; an action that matches none is ignored
        // without any feedback.
        if (action.equals(Constants.SavePlanAction)) {

            // savePlan returns 0 when the insert fails, otherwise the plan's id.
            int plan_id = savePlan(intent);
            Intent broadcast = new Intent(Constants.SavePlanFeedback);
            // The feedback broadcast is sent after every save, but the ID extra is added only for
            // a positive id, so receivers must read a missing ID as a failed save.
            if (plan_id > 0) {
                broadcast.putExtra(PlanningProvider.ID, plan_id);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } else if (action.equals(Constants.CompletePlanAction)) {

            completePlan(intent);
        } else if (action.equals(Constants.AbandonPlanAction)) {

            abandonPlan(intent);
        } else if (action.equals(Constants.SaveDelayAction)) {

            saveDelay(intent);
        } else if (action.equals(Constants.ClearCompletedPlansAlarm)) {

            clearCompletedPlans();
        } else if (action.equals(Constants.PlanExpirationAlarm)) {
            // A missing id extra defaults to 0, which fails the following assertion.
            int plan_id = intent.getIntExtra(Plan.IdTitle, 0);
            Helper.assertMoreThan(plan_id, 0);

            // The alarm manager is told that the alarm fired before the plan's stored state is
            // changed.
            AlarmManagerRef.receivePlanExpireAlarm(plan_id);

            expirePlan(plan_id);
        } else if (action.equals(Constants.PlanStartAlarm)) {

            int plan_id = intent.getIntExtra(Plan.IdTitle, 0);
            Helper.assertMoreThan(plan_id, 0);

            AlarmManagerRef.receivePlanStartAlarm(plan_id);

            startPlan(plan_id);
        } else if (action.equals(Constants.StartPlansTodayAlarm)) {

            // The order matters: the new-day counter is bumped, the scheduler is moved with
            // toTomorrow, today's plans are started, and only then are daily plans' periods added
            // under the tomorrow date type.
            increaseStatistics(Constants.StatisticNewDayFlag);

            SchedulerRef.toTomorrow();

            startPlansToday();

            addDailyScheduleForTomorrow();
        } else if (action.equals(Constants.DayEndNotificationAlarm)) {

            summaryToday();
        } else if (action.equals(Constants.InitialPlansAlarm)) {

            initialPlans();
        } else if (action.equals(Constants.CheckCrashReportAction)) {

            checkCrashReportApp();
        } else if (action.equals(Constants.SyncGoogleTaskAction) || action.equals(Constants.SyncGoogleTaskAlarm)) {

            // The manual sync request and the periodic sync alarm share the same handler.
            syncGoogleTask();

        } else if (action.equals(Constants.ResetDailySummaryAlarmAction)) {

            resetDailySummaryAlarm();
        }
    }

    /**
     * Picks plans that are in the initial state or are daily. A daily plan that is not completed
     * is reset to the initial state, and its start date is moved with getDailyStartDate(...,
     * true). Any plan that then needs a start alarm gets one, becomes Ready and is written back.
     * Other plans are not written back, so their in-memory reset is not stored.
     */
    private void startPlansToday() {
        ContentResolver resolver = getContentResolver();

        StringBuffer selection = new StringBuffer();
        selection.append(PlanningProvider.STATE).append("==").append(Plan.StateInitial).append(" OR ");
        selection.append(PlanningProvider.START_DATE_TYPE).append("==");
        selection.append(Plan.Daily);

        Cursor cursor = resolver.query(PlanningProvider.PLAN_URI, null, selection.toString(), null, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                Plan plan = DbHelper.buildPlan(cursor);
                if (plan.isDaily() && plan.getState() < Plan.StateCompleted) {
                    plan.setState(Plan.StateInitial);
                    plan.setStartDate(Plan.getDailyStartDate(plan.getStartDate(), true));
                }
                if (plan.needStartAlarm()) {
                    AlarmManagerRef.addPlanStartAlarm(plan.getId(), plan.getStartDate());
                    plan.setState(Plan.StateReady);
                    DbHelper.updatePlan(this, plan);
                }
            }
            cursor.close();
            // The next day's start alarm is armed whether or not the query returned a cursor,
            // which keeps the daily cycle going.
            AlarmManagerRef.addStartAllPlansTodayAlarm();
        } else {
            AlarmManagerRef.addStartAllPlansTodayAlarm();
        }
    }

    /**
     * Registers every daily plan's start date and predicted duration under the tomorrow date type;
     * addPeriod's result is ignored here, so overlaps are not reported.
     */
    private void addDailyScheduleForTomorrow() {
        ContentResolver resolver = getContentResolver();

        StringBuffer selection = new StringBuffer();
        selection.append(PlanningProvider.START_DATE_TYPE).append("==").append(Plan.Daily);

        Cursor cursor = resolver.query(PlanningProvider.PLAN_URI, null, selection.toString(), null, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                Plan plan = DbHelper.buildPlan(cursor);
                SchedulerRef.addPeriod(PeriodScheduler.DateTypeTomorrow, plan.getStartDate(), plan.getPredictedDuration());
            }
            cursor.close();
        }
    }

    /**
     * Gets three counts from three queries that fetch only the ID column and use getCount; a null
     * cursor leaves that count at 0.
     */
    private void summaryToday() {
        int number_underway = 0;
        int number_overdue = 0;
        int number_completed_today = 0;

        ContentResolver resolver = getContentResolver();

        StringBuffer selection = new StringBuffer();
        selection.append(PlanningProvider.STATE).append("==").append(Plan.StateUnderway);
        Cursor cursor = resolver.query(PlanningProvider.PLAN_URI, new String[] { PlanningProvider.ID }, selection.toString(), null, null);
        if (cursor != null) {

            number_underway = cursor.getCount();
            cursor.close();
        }

        // replace over the whole length clears the buffer so it can be reused for the next
        // selection.
        selection.replace(0, selection.length(), PlanningProvider.STATE).append("==").append(Plan.StateDelayed);
        cursor = resolver.query(PlanningProvider.PLAN_URI, new String[] { PlanningProvider.ID }, selection.toString(), null, null);
        if (cursor != null) {

            number_overdue = cursor.getCount();
            cursor.close();
        }

        // Completed today means a completion time at or after the value Helper.getClockOfToday(0)
        // returns.
        long clockOf0 = Helper.getClockOfToday(0);
        selection.replace(0, selection.length(), PlanningProvider.STATE).append("==").append(Plan.StateCompleted)
                .append(" AND ").append(PlanningProvider.COMPLETION).append(">=").append(clockOf0);
        cursor = resolver.query(PlanningProvider.PLAN_URI, new String[] { PlanningProvider.ID }, selection.toString(), null, null);
        if (cursor != null) {

            number_completed_today = cursor.getCount();
            cursor.close();
        }

        // The notification appears only if at least one count is non-zero; with counts of 0, 0 and
        // 0 nothing is shown.
        if (number_underway != 0 || number_overdue != 0 || number_completed_today != 0) {

            String title = getResources().getString(R.string.day_end_notification_title);
            String summary = Helper.getSummaryText(this, number_underway, number_overdue, number_completed_today);
            Helper.showNotification(this, Constants.NotificationDayEndSummary, title, summary, "");
        }

        // The next day-end alarm is armed on every day, also one with nothing to summarise.
        AlarmManagerRef.addDayEndNotificationAlarm();
    }

    /**
     * Deletes completed plans whose completion time is before the cutoff from
     * Helper.get2MonthsAgo(1), then re-arms its own alarm on both the cursor and the null-cursor
     * paths.
     */
    private void clearCompletedPlans() {
        long twoMonthsAgo = Helper.get2MonthsAgo(1);

        ContentResolver resolver = getContentResolver();
        StringBuffer selection = new StringBuffer();
        selection.append(PlanningProvider.STATE).append("==").append(Plan.StateCompleted)
                .append(" AND ").append(PlanningProvider.COMPLETION);
        selection.append("<").append(twoMonthsAgo);

        Cursor cursor = resolver.query(PlanningProvider.PLAN_URI, null, selection.toString(), null, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                Plan plan = DbHelper.buildPlan(cursor);
                DbHelper.deletePlan(this, plan);
                // Each purged plan bumps the completed counter once, so the statistic still counts
                // plans after their rows are gone.
                increaseStatistics(Constants.StatisticCompletedCount);
            }
            cursor.close();
            AlarmManagerRef.addClearCompletedPlansAlarm();
        } else {
            AlarmManagerRef.addClearCompletedPlansAlarm();
        }
    }

    /**
     * Works only when the id selection matches exactly one row. Any plan that is not completed
     * becomes Delayed, even if it was not underway; that case is only logged. The daily history
     * row and the notification happen only if the update succeeds.
     */
    private void expirePlan(int plan_id) {
        ContentResolver resolver = getContentResolver();

        StringBuffer selection = new StringBuffer();
        selection.append(PlanningProvider.ID).append("=").append(plan_id);

        Cursor cursor = resolver.query(PlanningProvider.PLAN_URI, null, selection.toString(), null, null);
        if (cursor != null && cursor.getCount() == 1) {

            cursor.moveToFirst();
            Plan plan = DbHelper.buildPlan(cursor);
            if (!plan.isCompleted()) {

                if (!plan.isUnderway()) {
                    Helper.WarningLog("expire a plan with illegal state." + "Plan id:" + plan_id + ", Illegal state:" + plan.getState());
                }
                plan.setState(Plan.StateDelayed);
                plan.setUpdatedTime(Helper.getCurrentMs());
                if (DbHelper.updatePlan(this, plan)) {

                    if (plan.isDaily()) {
                        DbHelper.insertDailyHistory(this, plan.getId());
                    }
                    if (plan.isAlertOnExpiring()) {
                        String title = getResources().getString(R.string.plan_expiration_notification_title);
                        String start_time = getResources().getString(R.string.plan_start_time_text_prefix)
                                + " " + plan.getStartTimeText(this);
                        Helper.showNotification(this, Constants.NotificationPlanExpiration, title, plan.getDescription(), start_time, plan.getId());
                    }
                }
            }
        }
        // The cursor is closed on every path, including a row count other than one.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Loads the plan by an id-appended URI and makes it Underway. A plan that is not already
     * underway must be Ready, or the assertion fails, and a failed update throws. The expire alarm
     * is armed even when the plan was already underway, so a repeated start alarm re-arms its
     * expiry.
     */
    private void startPlan(int plan_id) {
        ContentResolver resolver = getContentResolver();
        Uri plan_uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, plan_id);
        Cursor cursor = resolver.query(plan_uri, null, null, null, null);
        if (cursor != null && cursor.getCount() == 1) {

            cursor.moveToFirst();
            Plan plan = DbHelper.buildPlan(cursor);
            // The cursor is closed as soon as the plan is built, because nothing after this reads
            // it.
            cursor.close();

            if (!plan.isUnderway()) {
                Helper.assertTrue(plan.isReady());
                plan.setState(Plan.StateUnderway);
                plan.setUpdatedTime(Helper.getCurrentMs());
                if (!DbHelper.updatePlan(this, plan)) {
                    throw new RuntimeException("Failed to update plan state when start it " + plan.getId());
                }
            }
            if (plan.isAlertOnStart()) {
                String title = getResources().getString(R.string.plan_start_notification_title);
                String expiration_time = plan.getExpirationTimeText(this);
                Helper.showNotification(this, Constants.NotificationPlanStart, title, plan.getDescription(), expiration_time, plan.getId());
            }
            AlarmManagerRef.addPlanExpireAlarm(plan_id, plan.getPredictedExpirationTime());

        } else {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds alarms after AlarmManagerRef.init(), for every plan whose state is below Delayed or
     * that is daily. A plan that needs an expiration alarm either gets one and is made Underway,
     * or is marked Delayed when it has no time left. Otherwise, a plan that needs a start alarm
     * gets one and is made Ready. Each state change is written only when the state actually
     * differs.
     */
    private void initialPlans() {
        AlarmManagerRef.init();
        ContentResolver resolver = getContentResolver();

        StringBuffer selection = new StringBuffer();
        selection.append(PlanningProvider.STATE).append("<").append(Plan.StateDelayed).append(" OR ");
        selection.append(PlanningProvider.START_DATE_TYPE).append("=").append(Plan.Daily);
        Cursor cursor = resolver.query(PlanningProvider.PLAN_URI, null, selection.toString(), null, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                Plan plan = DbHelper.buildPlan(cursor);
                if (plan.needExpirationAlarm()) {
                    // For example, a plan whose predicted duration has fully run out reports 0 ms
                    // left; it is set to Delayed and gets no alarm.
                    if (plan.getPredictedDurationLeftInMs() == 0) {
                        if (!plan.isDelayed()) {
                            plan.setState(Plan.StateDelayed);
                            DbHelper.updatePlan(this, plan);
                        }
                        // Skips the Underway update below, so an expired plan stays Delayed.
                        continue;
                    } else {
                        AlarmManagerRef.addPlanExpireAlarm(plan.getId(), plan.getPredictedExpirationTime());
                    }
                    if (!plan.isUnderway()) {
                        plan.setState(Plan.StateUnderway);
                        DbHelper.updatePlan(this, plan);
                    }
                } else if (plan.needStartAlarm()) {
                    AlarmManagerRef.addPlanStartAlarm(plan.getId(), plan.getStartDate());
                    if (!plan.isReady()) {
                        plan.setState(Plan.StateReady);
                        DbHelper.updatePlan(this, plan);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Stores a delay built from the intent's extras. When a new reason text is given, its id
     * replaces the reason reference, whether that reason is newly inserted or already stored.
     */
    private void saveDelay(Intent intent) {
        ContentValues values = DbHelper.delayContentValues(intent);
        String new_reason_text = intent.getStringExtra(Constants.SaveDelayArgsNewReasonText);
        if (new_reason_text != null) {

            values.put(PlanningProvider.DELAY_REASON_REF_ID, saveOrRetrieveReason(new_reason_text, intent.getLongExtra(PlanningProvider.DELAY_CREATION, 0)));
        }
        DbHelper.insertNewDelay(this, values);
    }

    /**
     * First tries to insert the reason. An SQLException is swallowed, so a null URI from either
     * source leads to a lookup by digest. That lookup reads the first matching row, so a row with
     * the same digest must already exist there.
     */
    private int saveOrRetrieveReason(String text, long creation_time) {
        PlanReason reason = new PlanReason();
        reason.setText(text);
        reason.setDigest(Helper.getDigest(text));
        reason.setCreation(creation_time);

        Uri return_uri = null;
        try {
            return_uri = DbHelper.insertNewReason(this, reason);
        } catch (SQLException e) {
        }

        int reason_id;
        if (return_uri != null) {

            reason_id = Helper.getId(return_uri);
        } else {

            ContentResolver resolver = getContentResolver();
            StringBuffer selection = new StringBuffer();
            // The digest is put into the selection as a double-quoted literal.
            selection.append(PlanningProvider.REASON_DIGEST).append("==").append("\"").append(reason.getDigest()).append("\"");
            Cursor cursor = resolver.query(PlanningProvider.REASON_URI, new String[] { PlanningProvider.ID }, selection.toString(), null, null);
            Helper.assertTrue(cursor != null);

            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(PlanningProvider.ID);
            reason_id = cursor.getInt(column_index);

            cursor.close();
        }
        return reason_id;
    }

    /**
     * Builds both the row values and a Plan from the intent. The plan's state is set to Ready when
     * it needs a start alarm, then to Underway when it needs an expiration alarm, so the later
     * check wins. That state only steers the alarms below; it is not copied into values, which
     * were built beforehand.
     */
    private int savePlan(Intent intent) {
        ContentValues values = DbHelper.planContentValues(intent);
        Plan plan_state = DbHelper.buildPlan(intent);
        if (plan_state.needStartAlarm()) {
            plan_state.setState(Plan.StateReady);
        }
        if (plan_state.needExpirationAlarm()) {
            plan_state.setState(Plan.StateUnderway);
        }
        int plan_id = intent.getIntExtra(PlanningProvider.ID, 0);
        // An id of 0 means a new plan: it is inserted and its period is added to the scheduler. An
        // existing id is only updated, and its scheduler period is left as it is.
        if (plan_id == 0) {

            Uri plan_uri = DbHelper.insertPlan(this, values);
            if (plan_uri == null) {

                // A failed insert returns before any alarm or toast.
                return 0;
            }
            // New plans must carry a predicted duration; the default of -1 fails the assertion.
            int predicted_duration = intent.getIntExtra(PlanningProvider.DURATION_PREDICTED, -1);
            Helper.assertMoreThan(predicted_duration, -1);
            // addPeriod returning false only shows a warning toast; the plan is still kept.
            if (!SchedulerRef.addPeriod(plan_state.getDateType(), plan_state.getStartDate(), predicted_duration)) {
                showToast(R.string.plan_peirod_occupied_toast_text, Toast.LENGTH_LONG);
            }
            plan_id = Helper.getId(plan_uri);
        } else {

            DbHelper.updatePlan(this, plan_id, values);
        }

        // Saved plans must not be completed; this is checked after the database write.
        Helper.assertTrue(!plan_state.isCompleted());

        // Arming one alarm kind cancels the other kind for the same id, so a plan switching
        // between waiting and running keeps only the matching alarm.
        if (plan_state.needStartAlarm()) {

            AlarmManagerRef.cancelPlanExpireAlarm(plan_id);
            AlarmManagerRef.addPlanStartAlarm(plan_id, plan_state.getStartDate());
        }
        if (plan_state.needExpirationAlarm()) {

            AlarmManagerRef.cancelPlanStartAlarm(plan_id);
            AlarmManagerRef.addPlanExpireAlarm(plan_id, plan_state.getPredictedExpirationTime());
        }
        showToast(R.string.plan_saved_toast_text, Toast.LENGTH_SHORT);
        return plan_id;
    }

    /**
     * A daily plan goes back to the initial state, with the start date from
     * getDailyStartDate(exp_ms, false); any other plan becomes Completed. Both alarms are
     * cancelled, and the plan's period is removed from the scheduler.
     */
    private void completePlan(Intent intent) {
        int plan_id = intent.getIntExtra(Plan.IdTitle, 0);
        Helper.assertMoreThan(plan_id, 0);

        long completion_time = intent.getLongExtra(PlanningProvider.COMPLETION, 0);
        Helper.assertMoreThan(completion_time, 0);

        ContentValues values = new ContentValues();
        values.put(PlanningProvider.COMPLETION, completion_time);
        values.put(PlanningProvider.UPDATED, completion_time);
        boolean daily = intent.getBooleanExtra(Plan.DailyTitle, false);
        if (daily) {
            long exp_ms = intent.getLongExtra(PlanningProvider.START_DATE, 0);
            Helper.assertMoreThan(exp_ms, 0);
            values.put(PlanningProvider.START_DATE, Plan.getDailyStartDate(exp_ms, false));
            values.put(PlanningProvider.STATE, Plan.StateInitial);
        } else {
            values.put(PlanningProvider.STATE, Plan.StateCompleted);
        }

        DbHelper.updatePlan(this, plan_id, values);

        AlarmManagerRef.cancelPlanExpireAlarm(plan_id);
        AlarmManagerRef.cancelPlanStartAlarm(plan_id);

        int start_date_type = intent.getIntExtra(PlanningProvider.START_DATE_TYPE, -1);
        Helper.assertMoreThan(start_date_type, -1);
        // A daily plan's period is removed from today's schedule, so the daily date type is mapped
        // to today.
        if (start_date_type == PeriodScheduler.DateTypeDaily) {
            start_date_type = PeriodScheduler.DateTypeToday;
        }
        removePlanSchedulePeriod(start_date_type, intent);

        showToast(R.string.plan_completed_toast_text, Toast.LENGTH_SHORT);
    }

    /**
     * Cancels both alarms, removes the period under the given date type unchanged, deletes the
     * plan, and counts it as completed or abandoned. The COMPLETION key is read here as a boolean,
     * while completePlan reads it as a long, so senders must use the type each handler expects.
     */
    private void abandonPlan(Intent intent) {
        int plan_id = intent.getIntExtra(Plan.IdTitle, 0);
        boolean completed = intent.getBooleanExtra(PlanningProvider.COMPLETION, false);

        boolean daily = intent.getBooleanExtra(Plan.DailyTitle, false);
        Helper.assertMoreThan(plan_id, 0);

        AlarmManagerRef.cancelPlanExpireAlarm(plan_id);
        AlarmManagerRef.cancelPlanStartAlarm(plan_id);

        int start_date_type = intent.getIntExtra(PlanningProvider.START_DATE_TYPE, -1);
        Helper.assertMoreThan(start_date_type, -1);

        removePlanSchedulePeriod(start_date_type, intent);

        DbHelper.deletePlan(this, plan_id, daily);

        if (completed) {
            increaseStatistics(Constants.StatisticCompletedCount);
        } else {
            increaseStatistics(Constants.StatisticAbandonCount);
        }
        showToast(R.string.plan_abandoned_toast_text, Toast.LENGTH_SHORT);
    }

    /**
     * Requires a positive start date. A missing or zero predicted duration skips the removal,
     * since no period can be matched.
     */
    private void removePlanSchedulePeriod(int date_type, Intent intent) {
        long ms = intent.getLongExtra(PlanningProvider.START_DATE, 0);
        Helper.assertMoreThan(ms, 0);

        int predicted_duration = intent.getIntExtra(PlanningProvider.DURATION_PREDICTED, 0);
        if (predicted_duration != 0) {
            SchedulerRef.removePeriod(date_type, ms, predicted_duration);
        }
    }

    /**
     * Sends the increment as a raw SQL expression under PlanningProvider.RAW_SQL_STATEMENT and
     * picks the row by s_type. Zero rows updated means there is no row for that type; it is only
     * logged.
     */
    private void increaseStatistics(int statistic_type) {
        ContentValues db_values = new ContentValues();
        db_values.put(PlanningProvider.RAW_SQL_STATEMENT, "s_value=s_value+1");
        ContentResolver resolver = getContentResolver();
        int updated_count = resolver.update(PlanningProvider.STATISTIC_URI, db_values, "s_type==" + statistic_type, null);
        if (updated_count == 0) {
            Log.e("Planning", "Failed to update statistic:" + statistic_type);
        }
    }

    /**
     * Does nothing when no activity is in the foreground, so background runs give no toast.
     */
    private void showToast(int res_id, int duration) {
        BaseActivity activity = ((PlanningApp) getApplication()).getCurrentForegroundActivity();
        if (activity != null) {
            activity.showToast(res_id, duration);
        }
    }

    /**
     * The report file on external storage is deleted only after Helper.sendCrashReport returns
     * true, so a report that was not sent stays for the next check.
     */
    private void checkCrashReportApp() {
        if (Helper.sendCrashReport(this)) {

            File crash_report = new File(Environment.getExternalStorageDirectory(), Constants.CrashReportFileName);
            crash_report.delete();
        }
    }

    /**
     * Compares account names exactly against the device's Google-type accounts; with no such
     * accounts it returns false.
     */
    private boolean isAccountExists(String account_name) {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        boolean isExist = false;
        for (Account account : accounts) {
            if (account.name.equals(account_name)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Runs only while an activity is in the foreground. Every early return, and the no-activity
     * case, skips re-arming the sync alarm. The upload runs even after a failed download, and the
     * success toast depends only on the upload, so one run can show both a failure and a success
     * toast.
     */
    private void syncGoogleTask() {
        PlanningApp appContext = (PlanningApp) getApplicationContext();
        BaseActivity activity = appContext.getCurrentForegroundActivity();
        if (activity != null) {

            if ( !Helper.isNetworkEnable(this)) {
                showToast(R.string.sync_with_google_task_failed, Toast.LENGTH_LONG);
                return;
            }
            // Requests OAuth2 credentials limited to the Google Tasks scope.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/tasks"));
            String account_name = PlanningConfig.getAccountName();
            // With no stored account, the picker is started with RequestAccountPicker and this
            // sync stops here, so the choice takes effect on a later request.
            if (account_name == null) {

                // With no stored account, the picker is started with RequestAccountPicker and this sync
                // stops here, so the choice takes effect on a later request.
                activity.startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null),
                        Constants.RequestAccountPicker);
                return;
            } else if ( !isAccountExists(account_name)) {
                showToast(R.string.sync_no_account, Toast.LENGTH_LONG);
                return;
            }
            credential.setSelectedAccountName(account_name);

            // The root URL can be overridden with the planning.tasks.rootUrl system property;
            // otherwise the library's default Tasks URL is used.
            Tasks taskService = new Tasks.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Planning")
                    .setRootUrl(System.getProperty("planning.tasks.rootUrl", Tasks.DEFAULT_ROOT_URL)).build();
            int availableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Only status codes that the library marks as user-recoverable stop the sync at this
            // point.
            if (GooglePlayServicesUtil.isUserRecoverableError(availableCode)) {
                showToast(R.string.sync_with_google_task_failed, Toast.LENGTH_LONG);
                return;
            }
            activity.showProgress();
            if (!SyncHelper.downloadPlans(this, taskService)) {
                showToast(R.string.sync_with_google_task_failed, Toast.LENGTH_LONG);
            }
            if (!SyncHelper.uploadPlans(this, taskService)) { 
                showToast(R.string.sync_with_google_task_failed, Toast.LENGTH_LONG);
            } else {
                showToast(R.string.sync_succeed, Toast.LENGTH_SHORT);
            }
            activity.hideProgress();

            AlarmManagerRef.addSyncGoogleTaskAlarm();
        }
    }

    /**
     * Delegates to the alarm manager, which re-arms the day-end summary alarm.
     */
    private void resetDailySummaryAlarm() {
        AlarmManagerRef.resetDayEndNotificationAlarm();
    }
}
