/*
 * Each test starts a local Tasks server, puts its root URL in a system property and adds a system
 * account. It then turns sync on with a 30-minute interval and opens the main screen; afterwards
 * the property is cleared and the server stopped. One sync is a click on the Sync tool followed by
 * running the queued services. The tests cover two-way copying and deletions, use of just the
 * Planning list, the account picker, refusal of an account the device lacks, how downloaded notes
 * are read, and the Wi-Fi-only setting.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import tasksserver.TasksServer;

/**
 * Sync with Google Tasks, run against the local replacement of the Tasks server.
 */
public class SyncTest extends AppTestBase {
    private TasksServer server;
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = new TasksServer();
        // Set before the main screen is built, and cleared after each test, so no test sees
        // another test's server.
        System.setProperty("planning.tasks.rootUrl", server.rootUrl());
        // Type com.google makes the account one that AccountManager lists for that type.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        PlanningConfig.saveSyncWithGoogleTask(app, true);
        PlanningConfig.saveTaskSyncInterval(app, 30);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
    }

    @After
    public void stopServer() {
        System.clearProperty("planning.tasks.rootUrl");
        server.stop();
    }

    /**
     * Titles of the tasks in the named server list, in the order the server returns them.
     */
    private List<String> titles(String list) {
        List<String> titles = new ArrayList<String>();
        for (JsonObject task : server.tasks(list)) {
            titles.add(task.get("title").getAsString());
        }
        return titles;
    }

    private void sync() {
        clickTool(main, "Sync");
        runServices();
    }

    @Test
    public void tasksBecomePlansPlansBecomeTasksAndDeletionsReachTheOtherSide() throws Exception {
        // With this false, the tasks in My Tasks come down as plans, unlike in the Planning-list
        // test below.
        PlanningConfig.saveJustSyncPlanning(app, false);
        PlanningConfig.saveAccountName(app, "me@example.com");
        server.addTask("My Tasks", "Buy milk");
        server.addTask("My Tasks", "Call mum");
        // 22 tasks in all; each must come down exactly once.
        for (int i = 0; i < 20; i++) {
            server.addTask("My Tasks", "Errand " + i);
        }
        int local = insertPlan("Clean the garage", Plan.StateReady, Helper.getClockTomorrow(9), 120, false);
        int gone = insertPlan("Return the books", Plan.StateReady, Helper.getClockTomorrow(11), 60, false);

        sync();
        assertEquals("Synced", ShadowToast.getTextOfLatestToast());
        assertEquals(1, plans("p_desc=='Buy milk'").size());
        assertEquals(1, plans("p_desc=='Call mum'").size());
        assertEquals(20, plans("p_desc LIKE 'Errand %'").size());
        assertTrue(titles("My Tasks").containsAll(java.util.Arrays.asList("Clean the garage", "Return the books")));
        for (JsonObject task : server.tasks("My Tasks")) {
            if (task.get("title").getAsString().equals("Clean the garage")) {
                // The notes hold a start header in milliseconds and a duration header in minutes:
                // 120 for this plan.
                assertEquals(">Plan.StartsAt=" + Helper.getClockTomorrow(9) + "<\n>Plan.Duration=120mins<\n",
                        task.get("notes").getAsString());
            }
        }

        // One deletion on each side, then the second round runs from the sync alarm instead of the
        // tool.
        server.deleteTask("My Tasks", "Buy milk");
        DbHelper.deletePlan(app, plan(gone));
        fireAlarm(Constants.SyncGoogleTaskAlarm);
        assertTrue(plans("p_desc=='Buy milk'").isEmpty());
        assertFalse(titles("My Tasks").contains("Return the books"));
        assertTrue(titles("My Tasks").contains("Call mum"));
        assertEquals("Clean the garage", plan(local).getDescription());
    }

    @Test
    public void justThePlanningListIsCreatedAndUsed() {
        PlanningConfig.saveAccountName(app, "me@example.com");
        server.addTask("My Tasks", "Not mine to sync");

        sync();
        // With the default setting a Planning list is created, gets four tasks, and My Tasks is
        // neither read nor written.
        assertTrue(server.hasList("Planning"));
        assertEquals(4, titles("Planning").size());
        assertEquals(1, titles("My Tasks").size());
        assertTrue(plans("p_desc=='Not mine to sync'").isEmpty());
    }

    @Test
    public void withNoStoredAccountThePickerIsStarted() {
        // No account name is stored, so the sync starts the system account chooser with
        // RequestAccountPicker. The chooser is matched by its component only.
        sync();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Constants.RequestAccountPicker, picker.requestCode);
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false,
                null, null, null, null).getComponent(), picker.intent.getComponent());
    }

    @Test
    public void anUnknownAccountIsRefused() {
        // A name AccountManager does not know gives a toast and uploads nothing.
        PlanningConfig.saveAccountName(app, "stranger@example.com");
        sync();
        assertEquals(app.getString(R.string.sync_no_account), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.tasks("My Tasks").size());
    }

    @Test
    public void downloadReadsTheDurationHeaderAndTheStatusAndSkipsUntitledTasks() {
        PlanningConfig.saveJustSyncPlanning(app, false);
        PlanningConfig.saveAccountName(app, "me@example.com");
        // Carries a start of 5 and 75 minutes in its header; the test expects 60 minutes and a
        // start later than 5.
        server.addTask("My Tasks", "Read").addProperty("notes", ">Plan.StartsAt=5<\n>Plan.Duration=75mins<\nchapter 3");
        JsonObject done = server.addTask("My Tasks", "Post the letter");
        done.addProperty("status", "completed");
        done.addProperty("completed", "2026-11-30T10:00:00.000Z");
        // The untitled task is the third one added, and it must leave no row in the sync table.
        server.addTask("My Tasks", "");
        // A duration that is not a number falls back to 30 minutes.
        server.addTask("My Tasks", "Mow the lawn").addProperty("notes", ">Plan.Duration=an hourmins<\n");

        sync();
        Plan read = plans("p_desc=='Read'").get(0);
        assertEquals(60, read.getPredictedDuration());
        assertTrue(read.getStartDate() > 5);
        assertEquals(Plan.StateCompleted, plans("p_desc=='Post the letter'").get(0).getState());
        assertEquals(30, plans("p_desc=='Mow the lawn'").get(0).getPredictedDuration());
        assertEquals(0, count(PlanningProvider.SYNC_URI, "s_t_id=='" + server.tasks("My Tasks").get(2).get("id").getAsString() + "'"));
    }

    @Test
    public void wifiOnlySettingStopsTheSyncOnAMobileNetwork() {
        PlanningConfig.saveAccountName(app, "me@example.com");
        // With Wi-Fi-only on and a connected mobile network, the sync fails with a toast before
        // the Planning list is created.
        PlanningConfig.saveNetworkEnableOption(app, true);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        sync();
        assertEquals(app.getString(R.string.sync_with_google_task_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(server.hasList("Planning"));
    }
}
