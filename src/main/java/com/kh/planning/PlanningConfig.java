/*
 * Keeps the app's user settings in static fields and mirrors each one into a single private
 * SharedPreferences file. initConfig must run before the getters return anything beyond the
 * fields' initial values. On an empty store it writes the first-run set; otherwise it copies each
 * stored key it finds into the matching field. Each save method updates its field first and then
 * queues the write with apply, so readers in the same process see the new value at once. The
 * account name is the only setting with a listener, a single observer slot guarded by its own
 * lock.
 */
package com.kh.planning;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * All members are static, so every caller in the process shares the same values. Only the observer
 * slot is guarded by a lock.
 */
public class PlanningConfig {

    /**
     * Each setting pairs a cached value with the key it is stored under. The initializer is what a
     * getter returns when initConfig has not run, or when it found no stored value for that key.
     */
    private static boolean IsRightHanded = true;
    private static final String RightHanded = "RightHanded";
    private static boolean IsNetworkWhenWIFIActive = false;
    /**
     * The key text differs from the field name. Stored data is found only by this exact string, so
     * changing it would leave earlier values unread.
     */
    private static final String NetworkWhenWIFIActive = "ShowAdWhenWIFIActive";

    private static boolean SelectEditorStartAlert = false;
    private static final String EditorSelectStartAlert = "Editor.SelectStartAlert";
    private static boolean SelectEditorExpireAlert = true;
    private static final String EditorSelectExpireAlert = "Editor.SelectExpireAlert";

    private static boolean VoiceNotification = true;
    private static final String VoiceNotificationTitle = "Notification.Voice";
    private static boolean FlashNotification = false;
    private static final String FlashNotificationTitle = "Notification.Flash";
    private static boolean VibrationNotification = false;
    private static final String VibrationNotificationTitle = "Notification.Vibration";

    private static int ScheduleBeginHour = 6;
    private static final String ScheduleBeginHourTitle = "Schedule.BeginHour";
    private static int ScheduleBeginMinute = 30;
    private static final String ScheduleBeginMinuteTitle = "Schedule.BeginMinute";

    private static int DailySummaryClock = 21;
    private static final String DailySummaryClockTitle = "Schedule.DailySummaryTime";

    /**
     * Unlike the other keys, this one has no cached field. Its string set is read straight from
     * the store on each call to retrieveBusySchedule.
     */
    private static final String BusySchedule = "IdleSchedule";

    /**
     * Has no initial value and is not written on the first run, so getAccountName returns null
     * until an account is saved or loaded.
     */
    private static String GoogleAccount;
    private static final String GoogleAccountTitle = "Google.AccountName";
    private static boolean SyncWithGoogleTask = false;
    private static final String SyncGoogleTaskTitle = "Google.SyncTask";

    /**
     * Starts at the 30 minutes that the first run stores.
     */
    private static int SyncIntervalInMinutes = 30;
    private static final String SyncTaskIntervalTitle = "Google.SyncInterval";

    /**
     * Also not written on the first run, so it stays true until saveJustSyncPlanning stores a
     * value.
     */
    private static boolean JustSyncPlanning = true;
    private static final String JustSyncPlanningTitle = "Google.JustSyncPlanning";

    /**
     * Every read and write goes through this one file name in private mode. A different name would
     * start on an empty store and take the first-run branch of initConfig.
     */
    private static SharedPreferences getSavedConf(Context context) {
        return context.getSharedPreferences("com.appowner.com.planning", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor on each call. Puts made on it are lost unless the caller calls apply.
     */
    private static SharedPreferences.Editor getSavedConfEditor(Context context) {
        SharedPreferences sharedPreferences = getSavedConf(context);
        return sharedPreferences.edit();
    }

    /**
     * Needs a usable context and belongs at start-up, before any getter result is relied on.
     */
    public static void initConfig(Context context){
        SharedPreferences SavedConf = getSavedConf(context);
        Map<String, ?> mapValues = SavedConf.getAll();

        // An empty map means nothing has been saved yet. The values written here equal the field
        // initializers, so the fields are left untouched. The account name and the
        // JustSyncPlanning flag are not written.
        if(mapValues.isEmpty()){
            // first run: store the initial settings
            SharedPreferences.Editor ConfEditor = SavedConf.edit();
            ConfEditor.putBoolean(RightHanded, true);
            ConfEditor.putBoolean(NetworkWhenWIFIActive, false);
            ConfEditor.putBoolean(EditorSelectStartAlert, false);
            ConfEditor.putBoolean(EditorSelectExpireAlert, true);
            ConfEditor.putBoolean(VoiceNotificationTitle, true);
            ConfEditor.putBoolean(FlashNotificationTitle, false);
            ConfEditor.putBoolean(VibrationNotificationTitle, false);
            ConfEditor.putInt(ScheduleBeginHourTitle, 6);
            ConfEditor.putInt(ScheduleBeginMinuteTitle, 30);
            ConfEditor.putInt(DailySummaryClockTitle, 21);
            ConfEditor.putBoolean(SyncGoogleTaskTitle, false);
            ConfEditor.putInt(SyncTaskIntervalTitle, 30);
            ConfEditor.apply();
        } else {
            // Each key is copied only when present, so a missing key keeps the field's
            // initializer. For example, a store holding only RightHanded=false sets IsRightHanded
            // to false and leaves ScheduleBeginHour at 6. A value stored with a different type
            // than the cast expects throws ClassCastException.
            Object object = mapValues.get(RightHanded);
            if(object!=null) IsRightHanded = (Boolean) object;

            object = mapValues.get(NetworkWhenWIFIActive);
            if(object!=null) IsNetworkWhenWIFIActive = (Boolean) object;

            object = mapValues.get(EditorSelectStartAlert);
            if(object!=null) SelectEditorStartAlert = (Boolean) object;

            object = mapValues.get(EditorSelectExpireAlert);
            if(object!=null) SelectEditorExpireAlert = (Boolean) object;

            object = mapValues.get(VoiceNotificationTitle);
            if(object!=null) VoiceNotification = (Boolean) object;

            object = mapValues.get(FlashNotificationTitle);
            if(object!=null) FlashNotification = (Boolean) object;

            object = mapValues.get(VibrationNotificationTitle);
            if(object!=null) VibrationNotification = (Boolean) object;

            object = mapValues.get(ScheduleBeginHourTitle);
            // Casting Object to int unboxes through Integer, so this key must have been written
            // with putInt.
            if(object!=null) ScheduleBeginHour = (int) object;

            object = mapValues.get(ScheduleBeginMinuteTitle);
            if(object!=null) ScheduleBeginMinute = (int) object;

            object = mapValues.get(DailySummaryClockTitle);
            if(object!=null) DailySummaryClock = (int) object;

            object = mapValues.get(GoogleAccountTitle);
            // Non-null only after saveAccountName has stored a string under this key.
            if(object!=null) GoogleAccount = (String) object;

            object = mapValues.get(SyncGoogleTaskTitle);
            if(object!=null) SyncWithGoogleTask = (boolean) object;

            object = mapValues.get(SyncTaskIntervalTitle);
            if(object!=null) SyncIntervalInMinutes = (int) object;

            object = mapValues.get(JustSyncPlanningTitle);
            if(object!=null) JustSyncPlanning = (boolean) object;
        }
    }

    public static boolean isRightHanded() {
        return IsRightHanded;
    }

    /**
     * Flips the cached flag and persists the new value, so two calls restore the original setting.
     * The Activity is used only as a Context.
     */
    public static void exchangeHanded(Activity context) {
        IsRightHanded = !IsRightHanded;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(RightHanded, IsRightHanded);
        ConfEditor.apply();
    }

    /**
     * Returns null when no set has been saved yet.
     */
    public static Set<String> retrieveBusySchedule(Context context) {
        return getSavedConf(context).getStringSet(BusySchedule, null);
    }

    /**
     * Replaces the whole stored set under the key. Nothing about it is cached in memory.
     */
    public static void saveBusySchedule(Context context, Set<String> schedules) {
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putStringSet(BusySchedule, schedules);
        ConfEditor.apply();
    }

    /**
     * The save methods below follow the same pattern: set the field, then put and apply. A getter
     * called right afterwards sees the new value even before the disk write finishes.
     */
    public static void saveNetworkEnableOption(Context context, boolean Enable){
        IsNetworkWhenWIFIActive = Enable;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(NetworkWhenWIFIActive, IsNetworkWhenWIFIActive);
        ConfEditor.apply();
    }

    public static boolean getNetworkEnableOption(){
        return IsNetworkWhenWIFIActive;
    }

    public static void saveEditorStartAlertConfig(Context context, boolean Enable){
        SelectEditorStartAlert = Enable;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(EditorSelectStartAlert, SelectEditorStartAlert);
        ConfEditor.apply();
    }

    public static boolean isSelectStartAlertAsDefault(){
        return SelectEditorStartAlert;
    }

    public static void saveEditorExpireAlertConfig(Context context, boolean Enable){
        SelectEditorExpireAlert = Enable;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(EditorSelectExpireAlert, SelectEditorExpireAlert);
        ConfEditor.apply();
    }

    public static boolean isSelectExpireAlertAsDefault(){
        return SelectEditorExpireAlert;
    }

    public static void saveVoiceNotification(Context context, boolean Enable){
        VoiceNotification = Enable;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(VoiceNotificationTitle, VoiceNotification);
        ConfEditor.apply();
    }

    public static boolean needVoiceNotification(){
        return VoiceNotification;
    }

    public static void saveFlashNotification(Context context, boolean Enable){
        FlashNotification = Enable;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(FlashNotificationTitle, FlashNotification);
        ConfEditor.apply();
    }

    public static boolean needFlashNotification(){
        return FlashNotification;
    }

    public static void saveVibrationNotification(Context context, boolean Enable){
        VibrationNotification = Enable;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(VibrationNotificationTitle, VibrationNotification);
        ConfEditor.apply();
    }

    public static boolean needVibrationNotification(){
        return VibrationNotification;
    }

    public static int getScheduleBeginHour() {
        return ScheduleBeginHour;
    }

    public static int getScheduleBeginMinute() {
        return ScheduleBeginMinute;
    }

    /**
     * Passes the cached hour and minute to PeriodScheduler.getIndex with 0 as the first argument.
     * With the initial values this is getIndex(0, 6, 30).
     */
    public static int getScheduleBeginIndex() {
        return PeriodScheduler.getIndex(0, ScheduleBeginHour, ScheduleBeginMinute);
    }

    /**
     * The parameters shadow the static fields, so the class name is needed to assign them. Both
     * values go through one editor and one apply, so they are written together.
     */
    public static void saveScheduleBeginTime(Context context, int ScheduleBeginHour, int ScheduleBeginMinute) {
        PlanningConfig.ScheduleBeginHour = ScheduleBeginHour;
        PlanningConfig.ScheduleBeginMinute = ScheduleBeginMinute;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putInt(ScheduleBeginHourTitle, ScheduleBeginHour);
        ConfEditor.putInt(ScheduleBeginMinuteTitle, ScheduleBeginMinute);
        ConfEditor.apply();
    }

    public static int getDailySummaryClock() {
        return DailySummaryClock;
    }

    /**
     * The parameter shadows the field, hence the class-qualified assignment. The initial stored
     * value is 21.
     */
    public static void saveDailySummaryTime(Context context, int DailySummaryClock) {
        PlanningConfig.DailySummaryClock = DailySummaryClock;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putInt(DailySummaryClockTitle, DailySummaryClock);
        ConfEditor.apply();
    }

    public static String getAccountName(){
        return GoogleAccount;
    }

    /**
     * The name is cached and stored before the observer is told, so a listener that calls
     * getAccountName sees the new name.
     */
    public static void saveAccountName(Context context, String account){
        GoogleAccount = account;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putString(GoogleAccountTitle, GoogleAccount);
        ConfEditor.apply();

        // The callback runs on the saving thread while AccountLock is held. Register and
        // unregister calls from other threads wait until it returns.
        synchronized (AccountLock) {
            if (AccountChanged != null) {
                AccountChanged.OnAccountChange(account);
            }
        }
    }

    public static boolean isSyncWithGoogleTask(){
        return SyncWithGoogleTask;
    }

    /**
     * Only updates the flag and its stored value. Nothing else in this class reacts to the change.
     */
    public static void saveSyncWithGoogleTask(Context context, boolean syncWithGoogleTask){
        SyncWithGoogleTask = syncWithGoogleTask;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(SyncGoogleTaskTitle, SyncWithGoogleTask);
        ConfEditor.apply();
    }

    public static int getTaskSyncInterval(){
        return SyncIntervalInMinutes;
    }

    /**
     * The interval is cached and stored as given, with no range check.
     */
    public static void saveTaskSyncInterval(Context context, int interval){
        SyncIntervalInMinutes = interval;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putInt(SyncTaskIntervalTitle, SyncIntervalInMinutes);
        ConfEditor.apply();
    }

    public static boolean isJustSyncPlanning(){
        return JustSyncPlanning;
    }

    public static void saveJustSyncPlanning(Context context, boolean justSyncPlanning){
        JustSyncPlanning = justSyncPlanning;
        SharedPreferences.Editor ConfEditor = getSavedConfEditor(context);
        ConfEditor.putBoolean(JustSyncPlanningTitle, JustSyncPlanning);
        ConfEditor.apply();
    }

    /**
     * A single slot: registering a new observer replaces the previous one, and only the latest is
     * notified.
     */
    private static AccountChangedObserver AccountChanged;
    /**
     * Private monitor that guards only reads and writes of AccountChanged.
     */
    private static final Object AccountLock = new Object();
    public static void registerAccountChangedObserver(AccountChangedObserver listener){
        synchronized (AccountLock) {
            AccountChanged = listener;
        }
    }

    /**
     * Clears the slot whichever observer was registered.
     */
    public static void unregisterAccountChangedObserver(){
        synchronized (AccountLock) {
            AccountChanged = null;
        }
    }

    /**
     * Implemented by code that must react when saveAccountName stores an account. The argument is
     * the name just saved.
     */
    public interface AccountChangedObserver {
        void OnAccountChange(String AccountName);
    }
}
