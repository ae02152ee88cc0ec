/*
 * Gathers static helpers used across the app: assertions and a warning log, clock arithmetic on
 * Calendar and the texts built from it, the rule that gives a plan its state, alarms and
 * notifications, screen metrics, and intents that start PlanningService. Every alarm is a
 * broadcast to PlanAlarmReceiver built by one private method, so setting and cancelling an action
 * resolve to the same PendingIntent. The save and daemon helpers do no database work here; they
 * put an action on an intent and start the service. Settings are read from PlanningConfig on each
 * call, so a changed setting applies to the next alarm or notification.
 */
package com.kh.planning;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Static helpers shared by the screens and the service: assertions, clocks and their texts,
 * alarms, notifications, window metrics and the intents that carry work to PlanningService.
 */
public class Helper {
    /**
     * Shared by every notification; the channel is created under this id before each post.
     */
    private static final String NotificationChannelId = "planning";

    public static void assertTrue(boolean condition) {
        Assert.assertTrue(condition);
    }

    /**
     * The message carries both numbers, so a failed check shows what was compared.
     */
    public static void assertMoreThan(long value, long bound) {
        Assert.assertTrue(value + " is not more than " + bound, value > bound);
    }

    public static void WarningLog(String log) {
        Log.w("Planning", log);
    }

    public static long getCurrentMs() {
        return System.currentTimeMillis();
    }

    /**
     * Today at hour:minute, seconds cleared.
     */
    public static long getTimeInMillis(int hour, int minute) {
        // The result may already be past: asking for 08:00 at 10:00 still gives this morning.
        Calendar clock = Calendar.getInstance();
        clock.set(Calendar.HOUR_OF_DAY, hour);
        clock.set(Calendar.MINUTE, minute);
        clock.set(Calendar.SECOND, 0);
        clock.set(Calendar.MILLISECOND, 0);
        return clock.getTimeInMillis();
    }

    public static long getClockOfToday(int hour) {
        return getTimeInMillis(hour, 0);
    }

    public static long getClockTomorrow(int hour) {
        // Adds a calendar day instead of 24 hours, so the hour stays the same across a
        // daylight-saving change.
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(getClockOfToday(hour));
        clock.add(Calendar.DAY_OF_MONTH, 1);
        return clock.getTimeInMillis();
    }

    /**
     * The day is set before the months are added, and Calendar is lenient by default: asked in
     * February of a non-leap year for day 30, the date first rolls to 2 March, so one month on
     * gives 2 April. Asked on 31 January for day 31 with one month ahead, the month step clamps to
     * the last day of February.
     */
    private static long getDayOfMonth(int day, int monthsFromNow) {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(getClockOfToday(0));
        clock.set(Calendar.DAY_OF_MONTH, day);
        clock.add(Calendar.MONTH, monthsFromNow);
        return clock.getTimeInMillis();
    }

    /**
     * 00:00 of the given day in the next month.
     */
    public static long getNextMonth(int day) {
        return getDayOfMonth(day, 1);
    }

    /**
     * 00:00 of the given day two months before this one.
     */
    public static long get2MonthsAgo(int day) {
        return getDayOfMonth(day, -2);
    }

    public static String getTimeText(Context context, long ms) {
        return DateFormat.getTimeFormat(context).format(ms);
    }

    public static String getDateTimeText(Context context, long ms) {
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String getWholeDateTimeText(Context context, long ms) {
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String getWholeDateText(Context context, long ms) {
        return DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * The date as the daily history table keeps it, for example "2026-12-12".
     */
    public static String getDBDateText(Context context, long ms) {
        // Locale.US keeps Western digits, so the stored text and later comparisons do not depend
        // on the user's locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ms);
    }

    /**
     * Days, hours and minutes, leaving out the zero parts; under a minute reads as 0 minutes.
     */
    public static String getDurationText(Resources res, long ms) {
        // The remainders strip the larger units first: 90,061,000 ms is 1 day, 1 hour, 1 minute
        // and 1 second, shown as the day, hour and minute parts, with seconds dropped.
        int days = (int) (ms / DateUtils.DAY_IN_MILLIS);
        int hours = (int) (ms % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (ms % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);

        StringBuffer text = new StringBuffer();
        if (days != 0) {
            text.append(res.getQuantityString(R.plurals.time_unit_day, days, days)).append(" ");
        }
        if (hours != 0) {
            text.append(res.getQuantityString(R.plurals.time_unit_hour, hours, hours)).append(" ");
        }
        // With 30,000 ms every part is zero, so the empty buffer forces "0 minutes" instead of an
        // empty string.
        if (minutes != 0 || text.length() == 0) {
            text.append(res.getQuantityString(R.plurals.time_unit_minute, minutes, minutes));
        }
        // Drops the trailing space left when the minute part is skipped, as in "2 days".
        return text.toString().trim();
    }

    public static String getSummaryText(Context context, int underway, int overdue, int completed) {
        return context.getString(R.string.summary_underway_text, underway) + ", "
                + context.getString(R.string.summary_overdue_text, overdue) + ", "
                + context.getString(R.string.summary_completed_text, completed);
    }

    public static String getDigest(String text) {
        try {
            // MD5 and UTF-8 are both required on every Java platform, so the wrapped exception is
            // not expected in practice.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, negative bytes included, so the text
                // is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getId(Uri uri) {
        // The row id is narrowed to int; ids above the int range would wrap.
        return (int) ContentUris.parseId(uri);
    }

    /**
     * 0 when it starts after today, 1 when it starts later today, 2 when it has started and not
     * run out, 3 when it has run out.
     */
    public static int calculatePlanState(int dateType, long startDate, int durationInMinutes, long now) {
        int state;
        // The order of the checks matters: a plan for a later day counts as initial even though
        // its start is also after now.
        if (dateType == PeriodScheduler.DateTypeTomorrow || startDate >= getClockTomorrow(0)) {
            state = Plan.StateInitial;
        } else if (startDate > now) {
            state = Plan.StateReady;
        } else if (startDate + durationInMinutes * DateUtils.MINUTE_IN_MILLIS > now) {
            state = Plan.StateUnderway;
        } else {
            state = Plan.StateDelayed;
        }
        return state;
    }

    private static PendingIntent getAlarmIntent(Context context, String action, int planId, int flags) {
        Intent alarm = new Intent(context, PlanAlarmReceiver.class);
        alarm.setAction(action);
        alarm.putExtra(Plan.IdTitle, planId);
        // Request code 0 and the action identify the PendingIntent; the plan id extra is not part
        // of that identity, so one action has one alarm at a time.
        return PendingIntent.getBroadcast(context, 0, alarm, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * One alarm per action: arming it again replaces the plan id and the clock.
     */
    public static void setPlanAlarm(Context context, String action, int planId, long clock) {
        // FLAG_UPDATE_CURRENT writes the new plan id into the existing PendingIntent, and
        // AlarmManager.set with an equal PendingIntent replaces the earlier time.
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, clock,
                getAlarmIntent(context, action, planId, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void setClockAlarm(Context context, String action, long clock) {
        setPlanAlarm(context, action, 0, clock);
    }

    /**
     * Fires every sync interval, the first time one interval after start.
     */
    public static void setRepeatingAlarm(Context context, String action, long start) {
        // The interval setting is in minutes; with 30 and start at 12:00, the first alarm is 12:30
        // and then every 30 minutes.
        long interval = PlanningConfig.getTaskSyncInterval() * DateUtils.MINUTE_IN_MILLIS;
        getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, start + interval, interval,
                getAlarmIntent(context, action, 0, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelAlarm(Context context, String action) {
        // FLAG_NO_CREATE returns null when no alarm was ever set for the action, so nothing is
        // created only to be cancelled.
        PendingIntent alarm = getAlarmIntent(context, action, 0, PendingIntent.FLAG_NO_CREATE);
        if (alarm != null) {
            getAlarmManager(context).cancel(alarm);
            // Cancelling the PendingIntent too drops it from the system, so a later FLAG_NO_CREATE
            // lookup finds nothing.
            alarm.cancel();
        }
    }

    public static void showNotification(Context context, int id, String title, String text, String subText) {
        showNotification(context, id, title, text, subText, 0);
    }

    /**
     * A plan's notification opens its details; the day-end summary opens the plan list. Sound,
     * light and vibration follow the settings.
     */
    public static void showNotification(Context context, int id, String title, String text, String subText, int planId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists under this id does not duplicate it, which makes
        // the call safe to repeat before each post.
        manager.createNotificationChannel(new NotificationChannel(NotificationChannelId,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        // The id extra is 0 for the summary, which MainActivity receives alongside.
        Intent open = new Intent(context, planId > 0 ? PlanDetailsActivity.class : MainActivity.class);
        open.putExtra(Plan.IdTitle, planId);
        // Each of the three settings adds its own default flag; with all off the notification is
        // silent and dark.
        int defaults = (PlanningConfig.needVoiceNotification() ? Notification.DEFAULT_SOUND : 0)
                | (PlanningConfig.needFlashNotification() ? Notification.DEFAULT_LIGHTS : 0)
                | (PlanningConfig.needVibrationNotification() ? Notification.DEFAULT_VIBRATE : 0);

        // The content PendingIntent uses the plan id as its request code, so each plan keeps its
        // own intent and FLAG_UPDATE_CURRENT does not overwrite another plan's extras.
        Notification notification = new Notification.Builder(context, NotificationChannelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subText)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, planId, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The tag is the plan id and the id is the caller's, so the same id for two plans gives
        // two notifications, and posting again with both equal replaces the earlier one.
        manager.notify(Integer.toString(planId), id, notification);
    }

    /**
     * With the Wi-Fi-only setting on, only a connected Wi-Fi network counts.
     */
    public static boolean isNetworkEnable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one still connecting, counts as unavailable.
        return network != null && network.isConnected()
                && (!PlanningConfig.getNetworkEnableOption() || network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        // Returns 0 when the theme defines no action bar size.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier answers 0 when the platform has no such dimension, which yields a height
        // of 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static void hideKeyBoard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * With no handler the answer goes to the activity, which then implements ConfirmDialogInterface.
     */
    public static void showConfirmDialog(FragmentActivity activity, int title, int message, ConfirmDialogInterface handler) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setHandler(handler);
        dialog.show(activity.getSupportFragmentManager(), "confirm");
    }

    /**
     * PlanningService reads the action from this extra to decide what the call asks for.
     */
    static Intent getServiceIntent(Context context, String action) {
        Intent callService = new Intent(context, PlanningService.class);
        callService.putExtra(Constants.CallServiceIntentAction, action);
        return callService;
    }

    public static void savePlan(Context context, Plan plan) {
        Intent callService = getServiceIntent(context, Constants.SavePlanAction);
        // The save itself happens in PlanningService, reached through this intent.
        DbHelper.appendPlan(callService, plan);
        context.startService(callService);
    }

    public static void saveDelay(Context context, PlanDelay delay, Plan plan) {
        // The reference is set before the delay is appended, so the intent carries the plan's id.
        delay.setPlanRef(plan.getId());
        Intent callService = getServiceIntent(context, Constants.SaveDelayAction);
        DbHelper.appendDelay(callService, delay);
        context.startService(callService);
    }

    /**
     * Rebuilds every alarm from the stored plans.
     */
    public static void startDaemon(Context context) {
        context.startService(getServiceIntent(context, Constants.InitialPlansAlarm));
    }

    /**
     * Offers the crash report to an e-mail app; true once it has been handed over.
     */
    public static boolean sendCrashReport(Context context) {
        // The same file name the crash handler writes to on external storage.
        File report = new File(Environment.getExternalStorageDirectory(), Constants.CrashReportFileName);
        if (!report.exists()) {
            return false;
        }
        String text;
        try {
            // The whole report is read into memory as UTF-8; a read failure is logged and reported
            // as not sent.
            text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        } catch (IOException e) {
            WarningLog("Failed to read the crash report: " + e);
            return false;
        }
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_EMAIL, new String[] { Constants.MyEmail });
        mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        mail.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(mail, context.getString(R.string.select_email_client));
        // Needed because the context may not be an activity, and starting an activity from such a
        // context requires a new task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        return true;
    }
}
