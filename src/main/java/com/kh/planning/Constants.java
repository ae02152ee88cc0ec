/*
 * Holds app-wide constants used across components. These include intent extra keys and the action
 * values sent to PlanningService, and alarm action names. There are also store links and a contact
 * address, the crash report file name and its size limits, and loader ids. Activity request codes,
 * notification ids and statistic keys complete the set.
 */
package com.kh.planning;

public final class Constants {
    public static final int DBVersion = 2;

    /**
     * Used as an extra key, not as an intent action: BaseActivity puts SyncGoogleTaskAction under
     * this key when starting PlanningService.
     */
    public static final String CallServiceIntentAction = "ckp.CallServiceAction";
    public static final String SavePlanAction = "ckp.SavePlanAction";
    public static final String SyncGoogleTaskAction = "ckp.SyncGoogleTaskAction";
    public static final String CheckCrashReportAction = "ckp.CheckCrashReportAction";
    public static final String SavePlanFeedback = "ckp.SavePlanFeedback";

    public static final String MarketUri = "market://details?id=com.kh.planning";
    public static final String MarketWebUri = "https://play.google.com/store/apps/details?id=com.kh.planning";
    public static final String MyEmail = "contact@mail.example";

    public static final String InitialPlansAlarm = "com.sampledev.planning.InitialPlansAlarm";
    public static final String StartPlansTodayAlarm = "com.sampledev.planning.StartPlansTodayAlarm";
    public static final String ClearCompletedPlansAlarm = "com.sampledev.planning.ClearCompletedPlansAlarm";
    public static final String SyncGoogleTaskAlarm = "com.sampledev.planning.SyncGoogleTaskAlarm";

    public static final String PlanStartAlarm = "com.sampledev.planning.PlanStartAlarm";
    public static final String PlanExpirationAlarm = "com.sampledev.planning.PlanExpirationAlarm";
    public static final String DayEndNotificationAlarm = "com.sampledev.planning.DayEndNotificationAlarm";

    public static final String SaveDelayAction = "ckp.SaveDelayAction";
    public static final String SaveDelayArgsNewReasonText = "ckp.SaveDelayAction.NRT";
    public static final String ResetDailySummaryAlarmAction = "ckp.ResetDailySummaryAlarmAction";

    public static final String CompletePlanAction = "ckp.CompletePlanAction";
    public static final String AbandonPlanAction = "ckp.AbandonPlanAction";

    public static final String SaveInstancePrefix = "ckp.siprefix";

    public static final String CrashReportFileName = "com.kh.planning.crash";
    /**
     * 1024*1024*1 is 1,048,576 bytes; the product is computed as an int and widened to long, which
     * fits.
     */
    public static final long CrashReportSizeThreshold = 1024*1024*1; // 1MB
    /**
     * 1024*1024*8 is 8,388,608 bytes.
     */
    public static final long FileSizeThreshold = 1024*1024*8; // 8MB


    /**
     * Loader ids must be unique within one LoaderManager; DailyPlanFragment uses LoaderId3 for its
     * history loader.
     */
    public static final int LoaderId0 = 0;
    public static final int LoaderId1 = 1;
    public static final int LoaderId2 = 2;
    public static final int LoaderId3 = 3;
    public static final int LoaderId4 = 4;
    public static final int LoaderId5 = 5;

    /**
     * Matched in BaseActivity.onActivityResult; request codes started from one activity must
     * differ to be told apart.
     */
    public static final int RequestAccountPicker = 1;
    public static final int TakeIdeaPicture = 2;

    /**
     * Notification ids; posting again with the same id replaces the earlier notification.
     */
    public static final int NotificationDayEndSummary = 0;
    public static final int NotificationPlanExpiration = 1;
    public static final int NotificationPlanStart = 2;

    public static final int StatisticAbandonCount = 1;
    public static final int StatisticCompletedCount = 2;
    public static final int StatisticNewDayFlag = 3;
}
