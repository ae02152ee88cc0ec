/*
 * Converts planning records between Cursor rows, Intent extras, model objects (Plan, PlanDelay,
 * PlanReason) and ContentValues, and runs insert, update, delete and query calls on
 * PlanningProvider's content URIs through the Context's ContentResolver. Intents carry records
 * using the provider's column names as extra keys. appendPlan, buildPlan(Intent) and
 * planContentValues(Intent) must therefore agree on keys and optional fields, and so must
 * appendDelay and delayContentValues(Intent). Optional fields (plan id, completion time,
 * accessory, reason refs) are written only when present and read back with a default that marks
 * them absent. Every method is static and the class holds no state.
 */
package com.kh.planning;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class DbHelper
{
    /**
     * Reads only the row the cursor is already positioned on; moving the cursor is the caller's
     * job. Each of the thirteen columns goes through getColumnIndexOrThrow, so a projection
     * missing any of them throws IllegalArgumentException instead of leaving a field at its
     * default.
     */
    public static Plan buildPlan(Cursor plan_cursor)
    {
        Plan plan_buffered = new Plan();
        int columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.ID);
        plan_buffered.setId(plan_cursor.getInt(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.DESCRIPTION);
        plan_buffered.setDescription(plan_cursor.getString(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.CREATION);
        plan_buffered.setCreationTime(plan_cursor.getLong(columnIndex));

        // COMPLETION is read unconditionally here, while the writers emit it only for completed
        // plans.
        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.COMPLETION);
        plan_buffered.setCompletionTime(plan_cursor.getLong(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.STATE);
        plan_buffered.setState(plan_cursor.getInt(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.ALERT_ON_START);
        plan_buffered.setAlertOnStart(plan_cursor.getInt(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.ALERT_ON_EXPIRING);
        plan_buffered.setAlertOnExpiring(plan_cursor.getInt(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.POSTPONE_TIMES);
        plan_buffered.setPostponeTimes(plan_cursor.getInt(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.DURATION_PREDICTED);
        plan_buffered.setPredictedDuration(plan_cursor.getInt(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.START_DATE_TYPE);
        plan_buffered.setStartDateType(plan_cursor.getInt(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.START_DATE);
        plan_buffered.setStartDate(plan_cursor.getLong(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.UPDATED);
        plan_buffered.setUpdatedTime(plan_cursor.getLong(columnIndex));

        columnIndex = plan_cursor.getColumnIndexOrThrow(PlanningProvider.ACCESSORY);
        plan_buffered.setAccessory(plan_cursor.getString(columnIndex));

        return plan_buffered;
    }

    /**
     * 将{@link com.kh.planning.Plan}转换成{@link android.content.ContentValues}
     */
    public static ContentValues planContentValues(Plan plan)
    {
        // No ID is put into the values; updatePlan passes the row id in the URI instead.
        ContentValues plan_values = new ContentValues();
        plan_values.put(PlanningProvider.DESCRIPTION, plan.getDescription());
        plan_values.put(PlanningProvider.CREATION, plan.getCreationTime());
        plan_values.put(PlanningProvider.STATE, plan.getState());
        // Alert flags come from AlertOnStartValue/AlertOnExpiringValue rather than getters, the
        // same source appendPlan uses.
        plan_values.put(PlanningProvider.ALERT_ON_START, plan.AlertOnStartValue());
        plan_values.put(PlanningProvider.ALERT_ON_EXPIRING, plan.AlertOnExpiringValue());
        plan_values.put(PlanningProvider.POSTPONE_TIMES, plan.getPostponeTimes());
        plan_values.put(PlanningProvider.DURATION_PREDICTED, plan.getPredictedDuration());
        plan_values.put(PlanningProvider.START_DATE_TYPE, plan.getStartDateType());
        plan_values.put(PlanningProvider.START_DATE, plan.getStartDate());
        plan_values.put(PlanningProvider.UPDATED, plan.getUpdatedTime());
        plan_values.put(PlanningProvider.ACCESSORY, plan.getAccessory());

        // For an uncompleted plan COMPLETION is left out, so an update with these values keeps
        // whatever completion value the row already holds.
        if (plan.isCompleted()) {
            plan_values.put(PlanningProvider.COMPLETION, plan.getCompletionTime());
        }

        return plan_values;
    }

    /**
     * 从{@link android.content.Intent}转换成{@link android.content.ContentValues}实体
     */
    public static ContentValues planContentValues(Intent i)
    {
        // Reads the keys appendPlan writes, except ID, so the result is suited to insertPlan or to
        // updatePlan with the id passed separately.
        ContentValues plan_values = new ContentValues();

        String description = i.getStringExtra(PlanningProvider.DESCRIPTION);
        plan_values.put(PlanningProvider.DESCRIPTION, description);

        // Each required numeric extra is read with a default (0 or -1), and Helper.assertMoreThan
        // is given that same default, so the check compares against the value an absent extra
        // would produce.
        long creation_time = i.getLongExtra(PlanningProvider.CREATION, 0l);
        Helper.assertMoreThan(creation_time, 0l);
        plan_values.put(PlanningProvider.CREATION, creation_time);  //配置上创建时间

        int status = i.getIntExtra(PlanningProvider.STATE, -1);
        Helper.assertMoreThan(status, -1);
        plan_values.put(PlanningProvider.STATE, status);  //配置上状态

        int alert_on_start = i.getIntExtra(PlanningProvider.ALERT_ON_START, -1);
        Helper.assertMoreThan(alert_on_start, -1);
        plan_values.put(PlanningProvider.ALERT_ON_START, alert_on_start);

        int alert_on_expiring = i.getIntExtra(PlanningProvider.ALERT_ON_EXPIRING, -1);
        Helper.assertMoreThan(alert_on_expiring, -1);
        plan_values.put(PlanningProvider.ALERT_ON_EXPIRING, alert_on_expiring);

        int postpone_times = i.getIntExtra(PlanningProvider.POSTPONE_TIMES, -1);
        Helper.assertMoreThan(postpone_times, -1);
        plan_values.put(PlanningProvider.POSTPONE_TIMES, postpone_times);

        int predicted_duration = i.getIntExtra(PlanningProvider.DURATION_PREDICTED, -1);
        Helper.assertMoreThan(predicted_duration, -1);
        plan_values.put(PlanningProvider.DURATION_PREDICTED, predicted_duration);

        int start_date_type = i.getIntExtra(PlanningProvider.START_DATE_TYPE, -1);
        Helper.assertMoreThan(start_date_type, -1);
        plan_values.put(PlanningProvider.START_DATE_TYPE, start_date_type);

        long start_d = i.getLongExtra(PlanningProvider.START_DATE, 0l);
        Helper.assertMoreThan(start_d, 0l);
        plan_values.put(PlanningProvider.START_DATE, start_d);

        long updated_time = i.getLongExtra(PlanningProvider.UPDATED, 0l);
        Helper.assertMoreThan(updated_time, 0l);
        plan_values.put(PlanningProvider.UPDATED, updated_time);

        // Accessory is put only when the extra exists; a null extra leaves the column out rather
        // than writing null.
        String accessory = i.getStringExtra(PlanningProvider.ACCESSORY);
        if (accessory != null) {
            plan_values.put(PlanningProvider.ACCESSORY, accessory);
        }

        // appendPlan writes COMPLETION only for completed plans, so a missing extra reads as 0 and
        // the column is skipped. For example, an uncompleted plan round-trips with no COMPLETION
        // entry.
        long completion_time = i.getLongExtra(PlanningProvider.COMPLETION, 0l);
        if (completion_time > 0l) {
            plan_values.put(PlanningProvider.COMPLETION, completion_time);
        }

        return plan_values;
    }

    /**
     * 从{@link Intent}转换成{@link Plan}实体
     */
    public static Plan buildPlan(Intent intent)
    {
        // Builds a Plan from the extras appendPlan writes, applying the same checks as
        // planContentValues(Intent) and also reading the id.
        Plan plan = new Plan();

        // appendPlan omits non-positive ids, so 0 here means no ID extra and the Plan keeps its
        // default id.
        int id = intent.getIntExtra(PlanningProvider.ID, 0);
        if (id > 0) {
            plan.setId(id);
        }

        plan.setDescription(intent.getStringExtra(PlanningProvider.DESCRIPTION));

        long creation_time = intent.getLongExtra(PlanningProvider.CREATION, 0l);
        Helper.assertMoreThan(creation_time, 0l);
        plan.setCreationTime(creation_time);  //配置上创建时间

        int status = intent.getIntExtra(PlanningProvider.STATE, -1);
        Helper.assertMoreThan(status, -1);
        plan.setState(status);  //配置上状态

        int alert_on_start = intent.getIntExtra(PlanningProvider.ALERT_ON_START, -1);
        Helper.assertMoreThan(alert_on_start, -1);
        plan.setAlertOnStart(alert_on_start);

        int alert_on_expiring = intent.getIntExtra(PlanningProvider.ALERT_ON_EXPIRING, -1);
        Helper.assertMoreThan(alert_on_expiring, -1);
        plan.setAlertOnExpiring(alert_on_expiring);

        int postpone_times = intent.getIntExtra(PlanningProvider.POSTPONE_TIMES, -1);
        Helper.assertMoreThan(postpone_times, -1);
        plan.setPostponeTimes(postpone_times);

        int predicted_duration = intent.getIntExtra(PlanningProvider.DURATION_PREDICTED, -1);
        Helper.assertMoreThan(predicted_duration, -1);
        plan.setPredictedDuration(predicted_duration);

        int start_date_type = intent.getIntExtra(PlanningProvider.START_DATE_TYPE, -1);
        Helper.assertMoreThan(start_date_type, -1);
        plan.setStartDateType(start_date_type);

        long start_d = intent.getLongExtra(PlanningProvider.START_DATE, 0l);
        Helper.assertMoreThan(start_d, 0l);
        plan.setStartDate(start_d);

        long updated_time = intent.getLongExtra(PlanningProvider.UPDATED, 0l);
        Helper.assertMoreThan(updated_time, 0l);
        plan.setUpdatedTime(updated_time);

        String accessory = intent.getStringExtra(PlanningProvider.ACCESSORY);
        if (accessory != null) {
            plan.setAccessory(accessory);
        }

        // Same absent-marker rule as planContentValues(Intent): 0 means the plan was not
        // completed, so no completion time is set.
        long completion_time = intent.getLongExtra(PlanningProvider.COMPLETION, 0l);
        if (completion_time > 0l) {
            plan.setCompletionTime(completion_time);
        }

        return plan;
    }

    /**
     * Writes a Plan as extras keyed by provider column names for buildPlan(Intent) and
     * planContentValues(Intent) to read back. The id is added only when positive and the
     * completion time only when the plan is completed, matching the readers' defaults for absent
     * extras.
     */
    public static void appendPlan(Intent i, Plan p)
    {
        if (p.getId() > 0) {
            i.putExtra(PlanningProvider.ID, p.getId());
        }

        i.putExtra(PlanningProvider.DESCRIPTION, p.getDescription());
        i.putExtra(PlanningProvider.CREATION, p.getCreationTime());
        i.putExtra(PlanningProvider.STATE, p.getState());
        i.putExtra(PlanningProvider.ALERT_ON_START, p.AlertOnStartValue());
        i.putExtra(PlanningProvider.ALERT_ON_EXPIRING, p.AlertOnExpiringValue());
        i.putExtra(PlanningProvider.POSTPONE_TIMES, p.getPostponeTimes());
        i.putExtra(PlanningProvider.DURATION_PREDICTED, p.getPredictedDuration());
        i.putExtra(PlanningProvider.START_DATE_TYPE, p.getStartDateType());
        i.putExtra(PlanningProvider.START_DATE, p.getStartDate());
        i.putExtra(PlanningProvider.UPDATED, p.getUpdatedTime());
        i.putExtra(PlanningProvider.ACCESSORY, p.getAccessory());

        if (p.isCompleted()) {
            i.putExtra(PlanningProvider.COMPLETION, p.getCompletionTime());
        }
    }

    /**
     * 将{@link Plan}插入DB中
     */
    public static Uri insertPlan(Context context, ContentValues plan_values)
    {
        ContentResolver cr = context.getContentResolver();
        // Returns the provider's URI for the new row. When insert yields null, a warning is logged
        // and null is returned.
        Uri insert_uri = cr.insert(PlanningProvider.PLAN_URI, plan_values);

        if (insert_uri == null) {
            Log.w("Planning", "Failed to insert new plan");
            return null;
        }

        return insert_uri;
    }

    /**
     * 更新
     */
    public static boolean updatePlan(Context context, int plan_id, ContentValues plan_values)
    {
        ContentResolver cr = context.getContentResolver();
        // The id becomes the URI's last path segment, e.g. id 7 gives PLAN_URI/7. The selection is
        // null, so which rows change is decided by how the provider handles that URI.
        Uri p_uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, plan_id);

        int update_count = cr.update(p_uri, plan_values, null, null);

        if (update_count == 0) {
            Log.e("Planning", "Failed to update plan:" + plan_id);
        }

        // True when at least one row changed; zero rows is logged as an error and yields false.
        return update_count > 0;
    }

    /**
     * 更新
     */
    public static boolean updatePlan(Context context, Plan plan)
    {
        // These values omit ID and, for an uncompleted plan, COMPLETION; the row is chosen by
        // plan.getId() in the URI instead.
        ContentValues plan_values = DbHelper.planContentValues(plan);

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, plan.getId());

        int update_count = cr.update(uri, plan_values, null, null);

        if (update_count == 0) {
            // The plan is logged through its string form.
            Log.e("Planning", "Failed to update plan:" + plan);
        }

        return update_count > 0;
    }

    /**
     * 删除
     */
    public static void deletePlan(Context context, Plan plan)
    {
        // plan.isDaily() decides whether daily-history rows are deleted as well.
        DbHelper.deletePlan(context, plan.getId(), plan.isDaily());
    }

    /**
     * 删除
     */
    public static void deletePlan(final Context context, final int plan_id, final boolean is_daily)
    {
        // One buffer builds all three selections, e.g. plan_id 7 gives "<ID column>==7"; SQLite
        // treats == as equality.
        StringBuffer bf = new StringBuffer();
        bf.append(PlanningProvider.ID).append("==").append(plan_id);

        ContentResolver cr = context.getContentResolver();
        // The plan row is deleted first and a zero count is logged, but dependent rows are removed
        // either way.
        int delete_count = cr.delete(PlanningProvider.PLAN_URI, bf.toString(), null);

        if (delete_count == 0) {
            Log.e("Planning", "Failed to delete plan:" + plan_id);
        }

        // replace(0, length, ...) overwrites the whole previous selection, leaving only the delay
        // reference column before the id is appended.
        bf.replace(0, bf.length(), PlanningProvider.DELAY_PLAN_REF_ID); //反正只是把原来的替换
        bf.append("==").append(plan_id);

        // The delete count for delay rows is not checked.
        cr.delete(PlanningProvider.DELAY_URI, bf.toString(), null);

        // Daily-history rows referencing the plan are removed only when the caller passes
        // is_daily.
        if (is_daily) {
            bf.replace(0, bf.length(), PlanningProvider.DAILY_HISTORY_PLAN_REF_ID); //反正只是把原来的替换
            bf.append("==").append(plan_id);

            cr.delete(PlanningProvider.DAILY_HISTORY_URI, bf.toString(), null);
        }
    }

    /**
     * 将{@link PlanDelay}转换成{@link ContentValues}
     */
    public static ContentValues delayContentValues(PlanDelay delay)
    {
        // No ID is written. DELAY_CREATION below is stamped with the current time at conversion,
        // not with delay.getCreationTime().
        ContentValues delay_values = new ContentValues();
        delay_values.put(PlanningProvider.DELAY_TYPE, delay.getType());
        delay_values.put(PlanningProvider.DELAY_BEFORE, delay.getValueBefore());
        delay_values.put(PlanningProvider.DELAY_AFTER, delay.getValueAfter());
        delay_values.put(PlanningProvider.DELAY_PLAN_REF_ID, delay.getPlanRef());

        // The reason reference is written only when the delay has one.
        if (delay.hasReasonRef()) {
            delay_values.put(PlanningProvider.DELAY_REASON_REF_ID, delay.getReasonRef());
        }

        delay_values.put(PlanningProvider.DELAY_CREATION, Helper.getCurrentMs());
        return delay_values;
    }

    /**
     * 从{@link Intent}转换成{@link ContentValues}
     */
    public static ContentValues delayContentValues(Intent i)
    {
        // Reads the extras appendDelay writes and turns them into provider values.
        ContentValues delay_values = new ContentValues();

        int type = i.getIntExtra(PlanningProvider.DELAY_TYPE, -1);
        Helper.assertMoreThan(type, -1);
        delay_values.put(PlanningProvider.DELAY_TYPE, type);

        long value_before = i.getLongExtra(PlanningProvider.DELAY_BEFORE, 0l);
        // Before and after values are only checked to be non-zero, so negative values pass; the
        // plan ref below must be positive.
        Helper.assertTrue(value_before != 0l);
        delay_values.put(PlanningProvider.DELAY_BEFORE, value_before);

        long value_after = i.getLongExtra(PlanningProvider.DELAY_AFTER, 0l);
        Helper.assertTrue(value_after != 0l);
        delay_values.put(PlanningProvider.DELAY_AFTER, value_after);

        int plan_id = i.getIntExtra(PlanningProvider.DELAY_PLAN_REF_ID, 0);
        Helper.assertMoreThan(plan_id, 0);
        delay_values.put(PlanningProvider.DELAY_PLAN_REF_ID, plan_id);

        // Creation time is copied without a check, so a missing extra stores 0.
        long creation_time = i.getLongExtra(PlanningProvider.DELAY_CREATION, 0l);
        delay_values.put(PlanningProvider.DELAY_CREATION, creation_time);

        // A reason id of 0 or less is treated as no reference. The new-reason text that
        // appendDelay may add is not read here.
        int reason_id = i.getIntExtra(PlanningProvider.DELAY_REASON_REF_ID, 0);
        if (reason_id > 0) {
            delay_values.put(PlanningProvider.DELAY_REASON_REF_ID, reason_id);
        }

        return delay_values;
    }

    /**
     * 从{@link PlanDelay}转换成{@link Intent}
     */
    public static void appendDelay(Intent i, PlanDelay d)
    {
        // No id is written, so a PlanDelay read back from these extras has no row identity.
        i.putExtra(PlanningProvider.DELAY_TYPE, d.getType());
        i.putExtra(PlanningProvider.DELAY_BEFORE, d.getValueBefore());
        i.putExtra(PlanningProvider.DELAY_AFTER, d.getValueAfter());
        i.putExtra(PlanningProvider.DELAY_CREATION, d.getCreationTime());
        i.putExtra(PlanningProvider.DELAY_PLAN_REF_ID, d.getPlanRef());

        if (d.hasReasonRef()) {
            i.putExtra(PlanningProvider.DELAY_REASON_REF_ID, d.getReasonRef());
        }

        // Reason text is stored under a Constants key rather than a provider column.
        if (d.hasReasonText()) {
            i.putExtra(Constants.SaveDelayArgsNewReasonText, d.getReasons());
        }
    }

    public static Uri insertNewDelay(Context context, ContentValues delay_values)
    {
        ContentResolver cr = context.getContentResolver();
        // Returns null after logging when the provider rejects the insert.
        Uri delay_uri = cr.insert(PlanningProvider.DELAY_URI, delay_values);

        if (delay_uri == null) {
            Log.e("Planning", "Failed to insert new delay");
        }

        return delay_uri;
    }

    public static PlanDelay buildSpecificPlanDelay(Cursor delay_cursor)
    {
        // Reads id, type, before, after and creation time; plan ref and reason ref are not read
        // and stay at PlanDelay's defaults.
        PlanDelay delay = new PlanDelay();

        int columnIndex = delay_cursor.getColumnIndexOrThrow(PlanningProvider.ID);
        delay.setId(delay_cursor.getInt(columnIndex));

        columnIndex = delay_cursor.getColumnIndexOrThrow(PlanningProvider.DELAY_TYPE);
        delay.setType(delay_cursor.getInt(columnIndex));

        columnIndex = delay_cursor.getColumnIndexOrThrow(PlanningProvider.DELAY_BEFORE);
        delay.setValueBefore(delay_cursor.getLong(columnIndex));

        columnIndex = delay_cursor.getColumnIndexOrThrow(PlanningProvider.DELAY_AFTER);
        delay.setValueAfter(delay_cursor.getLong(columnIndex));

        columnIndex = delay_cursor.getColumnIndexOrThrow(PlanningProvider.DELAY_CREATION);
        delay.setCreationTime(delay_cursor.getLong(columnIndex));

        // If the cursor has no REASON_DESC column, getColumnIndexOrThrow throws and the empty
        // catch swallows it, so the delay is still returned without reason text.
        try {
            columnIndex = delay_cursor.getColumnIndexOrThrow(PlanningProvider.REASON_DESC);
            if (columnIndex > -1) {
                String reason_text = delay_cursor.getString(columnIndex);
                // Null text and the PlanningProvider.ReasonNothing marker both leave the reason
                // unset.
                if (reason_text != null && !PlanningProvider.ReasonNothing.equals(reason_text)) {
                    delay.setReason(reason_text);
                }
            }
        } catch (Exception e) {

        }

        return delay;
    }

    /**
     * 将{@link PlanReason}转换成{@link ContentValues}
     */
    public static ContentValues reasonContentValues(PlanReason reason)
    {
        // Maps text, creation and digest only; no ID.
        ContentValues reasonValue = new ContentValues();
        reasonValue.put(PlanningProvider.REASON_DESC, reason.getText());
        reasonValue.put(PlanningProvider.REASON_CREATION, reason.getCreation());
        reasonValue.put(PlanningProvider.REASON_DIGEST, reason.getDigest());

        return reasonValue;
    }

    /**
     * 插入新的{@link PlanReason}
     */
    public static Uri insertNewReason(Context context, PlanReason reason)
    {
        ContentValues reasonValues = DbHelper.reasonContentValues(reason);
        ContentResolver resolver = context.getContentResolver();
        // Returns null after logging the reason when the insert fails.
        Uri new_reason_uri = resolver.insert(PlanningProvider.REASON_URI, reasonValues);

        if (new_reason_uri == null) {
            Log.e("Planning", "Failed to insert new reason:" + reason);
        }

        return new_reason_uri;
    }

    /**
     * 增加每日历史
     */
    public static void insertDailyHistory(Context context, int belonged_plan)
    {
        ContentValues daily_h_values = new ContentValues();

        // Rows are keyed by the date text Helper.getDBDateText produces for the current time, not
        // by the millisecond value.
        String create_date = Helper.getDBDateText(context, Helper.getCurrentMs());

        StringBuffer bf = new StringBuffer();
        // Example selection for plan 7: DAILY_HISTORY_CREATION=="<date text>" AND
        // DAILY_HISTORY_PLAN_REF_ID==7.
        bf.append(PlanningProvider.DAILY_HISTORY_CREATION)
                .append("==\"").append(create_date).append("\" AND ")
                .append(PlanningProvider.DAILY_HISTORY_PLAN_REF_ID)
                .append("==").append(belonged_plan);

        ContentResolver cr = context.getContentResolver();
        Cursor old_h = cr.query(PlanningProvider.DAILY_HISTORY_URI, null, bf.toString(), null, null);
        // If a matching row exists the method returns without inserting, so repeated calls with
        // the same date text and plan add only one row. The cursor is closed on both branches.
        if (old_h != null && old_h.getCount() > 0) {
            old_h.close();
            return;
        } else {
            if (old_h != null) {
                old_h.close();
            }
        }

        daily_h_values.put(PlanningProvider.DAILY_HISTORY_CREATION, create_date);
        daily_h_values.put(PlanningProvider.DAILY_HISTORY_PLAN_REF_ID, belonged_plan);

        // A failed insert is only logged; the caller gets no result.
        Uri new_h_uri = cr.insert(PlanningProvider.DAILY_HISTORY_URI, daily_h_values);

        if (new_h_uri == null) {
            Log.e("Planning", "Failed to insert new statistic:" + daily_h_values);
        }
    }
}
