package com.kh.planning;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Static helpers that move plan, delay, reason and daily-history rows between cursors, intents,
 * ContentValues and PlanningProvider URIs.
 */
public class DbHelper
{
    /**
     * Reads the plan at the cursor's current row. Every listed column must be in the projection,
     * or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public static Plan buildPlan(Cursor plan_cursor)
    {
        Plan plan_buffered = new Plan();
        int _coumnIndex = plan_cursor.getColumnIndexOrThrow("_id");
        plan_buffered.setId(plan_cursor.getInt(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_desc");
        plan_buffered.setDescription(plan_cursor.getString(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_cr_ti");
        plan_buffered.setCreationTime(plan_cursor.getLong(_coumnIndex));

        // A NULL completion time reads as 0 through getLong, since inserts omit this column for
        // plans that are not completed.
        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_co_ti");
        plan_buffered.setCompletionTime(plan_cursor.getLong(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_st");
        plan_buffered.setState(plan_cursor.getInt(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_start_alert");
        plan_buffered.setAlertOnStart(plan_cursor.getInt(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_ex_alert");
        plan_buffered.setAlertOnExpiring(plan_cursor.getInt(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_postpone_times");
        plan_buffered.setPostponeTimes(plan_cursor.getInt(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_duration_pre");
        plan_buffered.setPredictedDuration(plan_cursor.getInt(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_start_dt");
        plan_buffered.setStartDateType(plan_cursor.getInt(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_start_d");
        plan_buffered.setStartDate(plan_cursor.getLong(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_update_ti");
        plan_buffered.setUpdatedTime(plan_cursor.getLong(_coumnIndex));

        _coumnIndex = plan_cursor.getColumnIndexOrThrow("p_acce");
        plan_buffered.setAccessory(plan_cursor.getString(_coumnIndex));

        return plan_buffered;
    }

    /**
     * 将{@link com.kh.planning.Plan}转换成{@link android.content.ContentValues}
     */
    public static ContentValues planContentValues(Plan plan)
    {
        // The id is left out so the provider assigns it on insert, and an update through the id
        // URI never rewrites the key.
        ContentValues plan_values = new ContentValues();
        plan_values.put("p_desc", plan.getDescription());
        plan_values.put("p_cr_ti", plan.getCreationTime());
        plan_values.put("p_st", plan.getState());
        plan_values.put("p_start_alert", plan.AlertOnStartValue());
        plan_values.put("p_ex_alert", plan.AlertOnExpiringValue());
        plan_values.put("p_postpone_times", plan.getPostponeTimes());
        plan_values.put("p_duration_pre", plan.getPredictedDuration());
        plan_values.put("p_start_dt", plan.getStartDateType());
        plan_values.put("p_start_d", plan.getStartDate());
        plan_values.put("p_update_ti", plan.getUpdatedTime());
        plan_values.put("p_acce", plan.getAccessory());

        // Completion time is written only for completed plans, so an update of an open plan leaves
        // any stored completion time unchanged.
        if (plan.isCompleted()) {
            plan_values.put("p_co_ti", plan.getCompletionTime());
        }

        return plan_values;
    }

    /**
     * 从{@link android.content.Intent}转换成{@link android.content.ContentValues}实体
     */
    public static ContentValues planContentValues(Intent i)
    {
        // Required extras default to a sentinel (-1 for ints, 0 for longs) and the assertions
        // reject a missing one. Zero is accepted for the int fields, but a long of 0 is not.
        ContentValues plan_values = new ContentValues();

        String description = i.getStringExtra("p_desc");
        plan_values.put("p_desc", description);

        long creation_time = i.getLongExtra("p_cr_ti", 0l);
        Helper.assertMoreThan(creation_time, 0l);
        plan_values.put("p_cr_ti", creation_time);  //配置上创建时间

        int status = i.getIntExtra("p_st", -1);
        Helper.assertMoreThan(status, -1);
        plan_values.put("p_st", status);  //配置上状态

        int alert_on_start = i.getIntExtra("p_start_alert", -1);
        Helper.assertMoreThan(alert_on_start, -1);
        plan_values.put("p_start_alert", alert_on_start);

        int alert_on_expiring = i.getIntExtra("p_ex_alert", -1);
        Helper.assertMoreThan(alert_on_expiring, -1);
        plan_values.put("p_ex_alert", alert_on_expiring);

        int postpone_times = i.getIntExtra("p_postpone_times", -1);
        Helper.assertMoreThan(postpone_times, -1);
        plan_values.put("p_postpone_times", postpone_times);

        int predicted_duration = i.getIntExtra("p_duration_pre", -1);
        Helper.assertMoreThan(predicted_duration, -1);
        plan_values.put("p_duration_pre", predicted_duration);

        int start_date_type = i.getIntExtra("p_start_dt", -1);
        Helper.assertMoreThan(start_date_type, -1);
        plan_values.put("p_start_dt", start_date_type);

        long start_d = i.getLongExtra("p_start_d", 0l);
        Helper.assertMoreThan(start_d, 0l);
        plan_values.put("p_start_d", start_d);

        long updated_time = i.getLongExtra("p_update_ti", 0l);
        Helper.assertMoreThan(updated_time, 0l);
        plan_values.put("p_update_ti", updated_time);

        // A missing accessory or completion time is left out of the values rather than written as
        // NULL.
        String accessory = i.getStringExtra("p_acce");
        if (accessory != null) {
            plan_values.put("p_acce", accessory);
        }

        long completion_time = i.getLongExtra("p_co_ti", 0l);
        if (completion_time > 0l) {
            plan_values.put("p_co_ti", completion_time);
        }

        return plan_values;
    }

    /**
     * 从{@link Intent}转换成{@link Plan}实体
     */
    public static Plan buildPlan(Intent intent)
    {
        // An id of 0 or less is taken as "no id", so the plan's own default id is kept.
        Plan plan = new Plan();

        int id = intent.getIntExtra("_id", 0);
        if (id > 0) {
            plan.setId(id);
        }

        plan.setDescription(intent.getStringExtra("p_desc"));

        long creation_time = intent.getLongExtra("p_cr_ti", 0l);
        Helper.assertMoreThan(creation_time, 0l);
        plan.setCreationTime(creation_time);  //配置上创建时间

        int status = intent.getIntExtra("p_st", -1);
        Helper.assertMoreThan(status, -1);
        plan.setState(status);  //配置上状态

        int alert_on_start = intent.getIntExtra("p_start_alert", -1);
        Helper.assertMoreThan(alert_on_start, -1);
        plan.setAlertOnStart(alert_on_start);

        int alert_on_expiring = intent.getIntExtra("p_ex_alert", -1);
        Helper.assertMoreThan(alert_on_expiring, -1);
        plan.setAlertOnExpiring(alert_on_expiring);

        int postpone_times = intent.getIntExtra("p_postpone_times", -1);
        Helper.assertMoreThan(postpone_times, -1);
        plan.setPostponeTimes(postpone_times);

        int predicted_duration = intent.getIntExtra("p_duration_pre", -1);
        Helper.assertMoreThan(predicted_duration, -1);
        plan.setPredictedDuration(predicted_duration);

        int start_date_type = intent.getIntExtra("p_start_dt", -1);
        Helper.assertMoreThan(start_date_type, -1);
        plan.setStartDateType(start_date_type);

        long start_d = intent.getLongExtra("p_start_d", 0l);
        Helper.assertMoreThan(start_d, 0l);
        plan.setStartDate(start_d);

        long updated_time = intent.getLongExtra("p_update_ti", 0l);
        Helper.assertMoreThan(updated_time, 0l);
        plan.setUpdatedTime(updated_time);

        String accessory = intent.getStringExtra("p_acce");
        if (accessory != null) {
            plan.setAccessory(accessory);
        }

        long completion_time = intent.getLongExtra("p_co_ti", 0l);
        if (completion_time > 0l) {
            plan.setCompletionTime(completion_time);
        }

        return plan;
    }

    /**
     * The inverse of buildPlan(Intent): the same extra keys, with the id and completion time
     * omitted under the same conditions buildPlan treats as absent.
     */
    public static void appendPlan(Intent i, Plan p)
    {
        if (p.getId() > 0) {
            i.putExtra("_id", p.getId());
        }

        i.putExtra("p_desc", p.getDescription());
        i.putExtra("p_cr_ti", p.getCreationTime());
        i.putExtra("p_st", p.getState());
        i.putExtra("p_start_alert", p.AlertOnStartValue());
        i.putExtra("p_ex_alert", p.AlertOnExpiringValue());
        i.putExtra("p_postpone_times", p.getPostponeTimes());
        i.putExtra("p_duration_pre", p.getPredictedDuration());
        i.putExtra("p_start_dt", p.getStartDateType());
        i.putExtra("p_start_d", p.getStartDate());
        i.putExtra("p_update_ti", p.getUpdatedTime());
        i.putExtra("p_acce", p.getAccessory());

        if (p.isCompleted()) {
            i.putExtra("p_co_ti", p.getCompletionTime());
        }
    }

    /**
     * 将{@link Plan}插入DB中
     */
    public static Uri insertPlan(Context context, ContentValues plan_values)
    {
        ContentResolver cr = context.getContentResolver();
        Uri insert_uri = cr.insert(PlanningProvider.PLAN_URI, plan_values);

        // The null check is kept so that a failed insert is logged. The caller still gets null in
        // that case.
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
        Uri p_uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, plan_id);

        // A count of 0 is logged and returned as false, for example when no row has this id.
        int update_count = cr.update(p_uri, plan_values, null, null);

        if (update_count == 0) {
            Log.e("Planning", "Failed to update plan:" + plan_id);
        }

        return update_count > 0;
    }

    /**
     * 更新
     */
    public static boolean updatePlan(Context context, Plan plan)
    {
        // The values carry no id, so the row is picked by the id appended to the URI.
        ContentValues plan_values = DbHelper.planContentValues(plan);

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(PlanningProvider.PLAN_URI, plan.getId());

        int update_count = cr.update(uri, plan_values, null, null);

        if (update_count == 0) {
            Log.e("Planning", "Failed to update plan:" + plan);
        }

        return update_count > 0;
    }

    /**
     * 删除
     */
    public static void deletePlan(Context context, Plan plan)
    {
        DbHelper.deletePlan(context, plan.getId(), plan.isDaily());
    }

    /**
     * 删除
     */
    public static void deletePlan(final Context context, final int plan_id, final boolean is_daily)
    {
        // Deletes the plan row, then its delay rows, then, for daily plans only, its daily-history
        // rows. Child-row deletes run even if the plan delete matched nothing. One buffer is
        // cleared and reused for each selection.
        StringBuffer bf = new StringBuffer();
        bf.append("_id").append("==").append(plan_id);

        ContentResolver cr = context.getContentResolver();
        int delete_count = cr.delete(PlanningProvider.PLAN_URI, bf.toString(), null);

        if (delete_count == 0) {
            Log.e("Planning", "Failed to delete plan:" + plan_id);
        }

        bf.replace(0, bf.length(), "d_p_id"); //反正只是把原来的替换
        bf.append("==").append(plan_id);

        cr.delete(PlanningProvider.DELAY_URI, bf.toString(), null);

        if (is_daily) {
            bf.replace(0, bf.length(), "dh_p_id"); //反正只是把原来的替换
            bf.append("==").append(plan_id);

            cr.delete(PlanningProvider.DAILY_HISTORY_URI, bf.toString(), null);
        }
    }

    /**
     * 将{@link PlanDelay}转换成{@link ContentValues}
     */
    public static ContentValues delayContentValues(PlanDelay delay)
    {
        ContentValues delay_values = new ContentValues();
        delay_values.put("d_type", delay.getType());
        delay_values.put("d_v_before", delay.getValueBefore());
        delay_values.put("d_v_after", delay.getValueAfter());
        delay_values.put("d_p_id", delay.getPlanRef());

        if (delay.hasReasonRef()) {
            delay_values.put("d_r_id", delay.getReasonRef());
        }

        // The creation time is always stamped with the current time. Any creation time held by the
        // delay is ignored.
        delay_values.put("d_cr_ti", Helper.getCurrentMs());
        return delay_values;
    }

    /**
     * 从{@link Intent}转换成{@link ContentValues}
     */
    public static ContentValues delayContentValues(Intent i)
    {
        ContentValues delay_values = new ContentValues();

        int type = i.getIntExtra("d_type", -1);
        Helper.assertMoreThan(type, -1);
        delay_values.put("d_type", type);

        long value_before = i.getLongExtra("d_v_before", 0l);
        // The before and after values only have to be non-zero, so negative values pass.
        Helper.assertTrue(value_before != 0l);
        delay_values.put("d_v_before", value_before);

        long value_after = i.getLongExtra("d_v_after", 0l);
        Helper.assertTrue(value_after != 0l);
        delay_values.put("d_v_after", value_after);

        int plan_id = i.getIntExtra("d_p_id", 0);
        Helper.assertMoreThan(plan_id, 0);
        delay_values.put("d_p_id", plan_id);

        // Unlike the other fields, a missing creation time is stored as 0 without any check.
        long creation_time = i.getLongExtra("d_cr_ti", 0l);
        delay_values.put("d_cr_ti", creation_time);

        int reason_id = i.getIntExtra("d_r_id", 0);
        if (reason_id > 0) {
            delay_values.put("d_r_id", reason_id);
        }

        return delay_values;
    }

    /**
     * 从{@link PlanDelay}转换成{@link Intent}
     */
    public static void appendDelay(Intent i, PlanDelay d)
    {
        i.putExtra("d_type", d.getType());
        i.putExtra("d_v_before", d.getValueBefore());
        i.putExtra("d_v_after", d.getValueAfter());
        i.putExtra("d_cr_ti", d.getCreationTime());
        i.putExtra("d_p_id", d.getPlanRef());

        if (d.hasReasonRef()) {
            i.putExtra("d_r_id", d.getReasonRef());
        }

        if (d.hasReasonText()) {
            // The reason text travels under its own extra key. delayContentValues(Intent) does not
            // read it.
            i.putExtra(Constants.SaveDelayArgsNewReasonText, d.getReasons());
        }
    }

    public static Uri insertNewDelay(Context context, ContentValues delay_values)
    {
        ContentResolver cr = context.getContentResolver();
        Uri delay_uri = cr.insert(PlanningProvider.DELAY_URI, delay_values);

        if (delay_uri == null) {
            Log.e("Planning", "Failed to insert new delay");
        }

        return delay_uri;
    }

    /**
     * "r_desc" is present only when the cursor joins reasons. getColumnIndexOrThrow throws when it
     * is missing, and the catch leaves the reason unset. "--" is also treated as having no reason.
     */
    public static PlanDelay buildSpecificPlanDelay(Cursor delay_cursor)
    {
        PlanDelay delay = new PlanDelay();

        int _coumnIndex = delay_cursor.getColumnIndexOrThrow("_id");
        delay.setId(delay_cursor.getInt(_coumnIndex));

        _coumnIndex = delay_cursor.getColumnIndexOrThrow("d_type");
        delay.setType(delay_cursor.getInt(_coumnIndex));

        _coumnIndex = delay_cursor.getColumnIndexOrThrow("d_v_before");
        delay.setValueBefore(delay_cursor.getLong(_coumnIndex));

        _coumnIndex = delay_cursor.getColumnIndexOrThrow("d_v_after");
        delay.setValueAfter(delay_cursor.getLong(_coumnIndex));

        _coumnIndex = delay_cursor.getColumnIndexOrThrow("d_cr_ti");
        delay.setCreationTime(delay_cursor.getLong(_coumnIndex));

        try {
            _coumnIndex = delay_cursor.getColumnIndexOrThrow("r_desc");
            if (_coumnIndex > -1) {
                String reason_text = delay_cursor.getString(_coumnIndex);
                if (reason_text != null && !"--".equals(reason_text)) {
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
        ContentValues reasonValue = new ContentValues();
        reasonValue.put("r_desc", reason.getText());
        reasonValue.put("r_cr_ti", reason.getCreation());
        reasonValue.put("r_di", reason.getDigest());

        return reasonValue;
    }

    /**
     * 插入新的{@link PlanReason}
     */
    public static Uri insertNewReason(Context context, PlanReason reason)
    {
        ContentValues reasonValues = DbHelper.reasonContentValues(reason);
        ContentResolver resolver = context.getContentResolver();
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
        // Adds at most one history row per plan per calendar date, keyed by the DB date text, not
        // by milliseconds. The check and the insert are separate calls, so two concurrent callers
        // could both insert.
        ContentValues daily_h_values = new ContentValues();

        String create_date = Helper.getDBDateText(context, Helper.getCurrentMs());

        StringBuffer bf = new StringBuffer();
        bf.append("dh_cr_ti")
                .append("==\"").append(create_date).append("\" AND ")
                .append("dh_p_id")
                .append("==").append(belonged_plan);

        ContentResolver cr = context.getContentResolver();
        Cursor old_h = cr.query(PlanningProvider.DAILY_HISTORY_URI, null, bf.toString(), null, null);
        // The cursor is closed on both paths before returning or inserting.
        if (old_h != null && old_h.getCount() > 0) {
            old_h.close();
            return;
        } else {
            if (old_h != null) {
                old_h.close();
            }
        }

        daily_h_values.put("dh_cr_ti", create_date);
        daily_h_values.put("dh_p_id", belonged_plan);

        Uri new_h_uri = cr.insert(PlanningProvider.DAILY_HISTORY_URI, daily_h_values);

        if (new_h_uri == null) {
            Log.e("Planning", "Failed to insert new statistic:" + daily_h_values);
        }
    }
}
