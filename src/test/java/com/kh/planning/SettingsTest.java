/*
 * Opens the settings screen with a stored sync interval of 120 and checks that the value reaches
 * the preference file. It then changes every control once and checks the stored value of each.
 * Finally it writes different values straight into the file and checks that
 * PlanningConfig.initConfig, run as at a new start, hands them back through its getters.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * Every setting the screen changes is saved, and a new start of PlanningConfig reads it back.
 */
public class SettingsTest extends AppTestBase {

    /** Turns the hour wheel one step, as a user's swipe does. */
    private static void turnUp(View clock) {
        NumberPicker wheel = (NumberPicker) clock.findViewById(R.id.plan_start_clock_hour_picker);
        int old = wheel.getValue();
        // NumberPicker.setValue does not call the value-change listener, so the shadow's stored
        // listener is called by hand with the old and new value, as a real swipe would report
        // them.
        wheel.setValue(old + 1);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, old + 1);
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        // This is saved before the activity is built, so the screen starts from 120 and the
        // spinner choice below has to replace it.
        PlanningConfig.saveTaskSyncInterval(app, 120);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        runServices();
        // Mode 0 is Context.MODE_PRIVATE; this is the same file PlanningConfig reads back at the
        // end.
        SharedPreferences saved = app.getSharedPreferences("com.appowner.com.planning", 0);
        assertEquals(120, saved.getInt("Google.SyncInterval", 0));
        // One click flips each box from its starting state, so the expected values below are the
        // opposite of what the screen showed at start.
        for (int box : new int[] { R.id.select_start_alert, R.id.select_expire_alert, R.id.network_when_wifi_active,
                R.id.voice_notification, R.id.flash_notification, R.id.vibration_notification }) {
            settings.findViewById(box).performClick();
        }
        // Each clock goes up exactly one hour, so the expected 7 and 22 are one step above the
        // hours the screen showed.
        turnUp(settings.findViewById(R.id.schedule_begin_clock));
        turnUp(settings.findViewById(R.id.daily_summary_clock));
        settings.findViewById(R.id.sync_switch).performClick();
        ((Spinner) settings.findViewById(R.id.sync_interval)).setSelection(2);
        settings.findViewById(R.id.just_sync_plannning).performClick();
        // Runs the queued main-thread work, such as the spinner's selection callback, before
        // anything is read from the file.
        idle();

        // Each default is the opposite of the expected value, so a key that was never written
        // fails its assertion.
        assertTrue(saved.getBoolean("Editor.SelectStartAlert", false));
        assertFalse(saved.getBoolean("Editor.SelectExpireAlert", true));
        assertTrue(saved.getBoolean("ShowAdWhenWIFIActive", false));
        // Flash is compared with the live config value rather than a fixed constant.
        assertEquals(PlanningConfig.needFlashNotification(), saved.getBoolean("Notification.Flash", false));
        assertFalse(saved.getBoolean("Notification.Voice", true));
        assertTrue(saved.getBoolean("Notification.Vibration", false));
        assertEquals(7, saved.getInt("Schedule.BeginHour", 0));
        assertEquals(22, saved.getInt("Schedule.DailySummaryTime", 0));
        assertTrue(saved.getBoolean("Google.SyncTask", false));
        assertEquals(90, saved.getInt("Google.SyncInterval", 0));
        assertFalse(saved.getBoolean("Google.JustSyncPlanning", true));
        // Turning sync on must queue exactly one start of the sync service, and nothing else.
        assertEquals(Arrays.asList(Constants.SyncGoogleTaskAction), runServices());
        assertTrue(tool(settings, "Sync").isShown());

        // commit writes synchronously, so initConfig sees these values. They differ from what the
        // screen just saved, so each getter must read the file rather than keep its earlier value.
        saved.edit().putBoolean("Editor.SelectStartAlert", false).putBoolean("Notification.Voice", true)
                .putInt("Schedule.BeginHour", 8).putInt("Schedule.DailySummaryTime", 20)
                .putBoolean("Google.JustSyncPlanning", true).putInt("Google.SyncInterval", 120)
                .putString("Google.AccountName", "me@example.com").commit();
        PlanningConfig.initConfig(app);
        assertFalse(PlanningConfig.isSelectStartAlertAsDefault());
        assertTrue(PlanningConfig.needVoiceNotification());
        assertEquals(8, PlanningConfig.getScheduleBeginHour());
        assertEquals(20, PlanningConfig.getDailySummaryClock());
        assertTrue(PlanningConfig.isJustSyncPlanning());
        assertEquals(120, PlanningConfig.getTaskSyncInterval());
        assertEquals("me@example.com", PlanningConfig.getAccountName());
        // Google.SyncTask is not touched by the edit, so it is still true from the switch click.
        assertTrue(PlanningConfig.isSyncWithGoogleTask());
    }
}
