/*
 * Exercises the plan screens the way a user does. Activities are built with Robolectric, sidebar
 * tools are clicked or held, and list rows are clicked or long-pressed. Each service intent the
 * screens send is run through PlanningService before the provider, scheduler and alarm queues are
 * checked. Helpers find plans in the main list, open the filter menu, confirm dialogs and round
 * the clock to the current half hour. Each test starts from the plans already in the provider plus
 * the ones it inserts or saves.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/**
 * Filter, handedness, new plan, new idea, open and edit, complete and abandon, driven
 * through the screens as a user does.
 */
public class PlansTest extends AppTestBase {

    /**
     * Builds the main screen, runs the service work it sends on start, and waits until the list
     * shows more than four rows, so callers can count on the stored plans being listed.
     */
    private MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        final ListView list = (ListView) main.findViewById(R.id.plan_list);
        // The list fills through a loader on another thread, so a single idle is not enough.
        waitFor(() -> list.getAdapter().getCount() > 4);
        return main;
    }

    /**
     * Finds a plan's row by building a Plan from each row's cursor; the loop stops before the
     * adapter's last item, which the filter test also keeps out of its plan checks (five rows,
     * four underway plans).
     */
    private static int position(ListView list, int planId) {
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (DbHelper.buildPlan((Cursor) list.getAdapter().getItem(i)).getId() == planId) {
                return i;
            }
        }
        throw new AssertionError("plan " + planId + " is not listed");
    }

    /** Holds the filter tool and picks a filter from its menu. */
    private static void pickFilter(MainActivity main, int filter) {
        // The filter tool is the first note in the sidebar, and the note's grandparent is the
        // SidebarTool itself.
        SidebarTool tool = (SidebarTool) notes(main.findViewById(R.id.sidebar)).get(0).getParent().getParent();
        long down = SystemClock.uptimeMillis();
        // Pressing down and letting the looper run two seconds before lifting the finger makes
        // this a long press, which opens the filter menu.
        tool.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tool.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Picks the menu item by index: these tests use 5 for Underway, 2 for Later and 7 for a
        // filter under which a completed plan is listed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(filter);
        idle();
    }

    /** A finger's tap, which a disabled view does not take. */
    private static void tap(View view) {
        // Down and up share one timestamp, so the pair is a quick tap rather than a long press.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    private static void clickPositive(FragmentActivity activity) {
        // The confirm dialog fragment is committed through the main looper, so idling first lets
        // findFragmentByTag find it.
        idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The current half hour of today, where a new plan is underway at once. */
    private static Calendar currentSlot() {
        Calendar slot = Calendar.getInstance();
        // Rounds down to the half hour: 14:47:12 becomes 14:30:00.000 and 14:12 becomes 14:00.
        slot.set(Calendar.MINUTE, slot.get(Calendar.MINUTE) < 30 ? 0 : 30);
        slot.set(Calendar.SECOND, 0);
        slot.set(Calendar.MILLISECOND, 0);
        return slot;
    }

    /**
     * Points the editor at today, spinner position 0, and at the slot's hour and minute.
     */
    private static void setTodayAt(PlanEditorFragment editor, Calendar slot) {
        View page = editor.getView();
        ((Spinner) page.findViewById(R.id.plan_date_spinner)).setSelection(0);
        // Lets the date selection's listener run before the clock picker is reset.
        idle();
        ((PlanStartClockPicker) page.findViewById(R.id.plan_start_clock_picker))
                .reset(slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE));
    }

    /** Saves a plan through the service, as the editor does, in the state its times give. */
    private int savePlan(String description, long start, int duration, boolean daily) {
        Plan plan = newPlan(description, Plan.StateInitial, start, duration, daily);
        // The state comes from the plan's date type, start, duration and the current time, as the
        // editor does, instead of the StateInitial passed to newPlan.
        plan.setState(Helper.calculatePlanState(plan.getDateType(), start, duration, Helper.getCurrentMs()));
        // The save goes through the service, so runServices has to run before the description
        // lookup can find the row.
        Helper.savePlan(app, plan);
        runServices();
        return plans("p_desc=='" + description + "'").get(0).getId();
    }

    @Test
    public void filterToolShowsOnlyTheChosenPlansAndNamesThemInTheSubtitle() throws Exception {
        // Two plans for tomorrow, at 10:00 and at midnight, and one overdue plan today, added to
        // the stored plans.
        insertPlan("Tomorrow's plan", Plan.StateInitial, Helper.getClockTomorrow(10), 30, false);
        insertPlan("Plan at midnight", Plan.StateInitial, Helper.getClockTomorrow(0), 30, false);
        insertPlan("Overdue plan", Plan.StateDelayed, Helper.getClockOfToday(0), 30, false);
        MainActivity main = startMain();
        final ListView list = (ListView) main.findViewById(R.id.plan_list);
        waitFor(() -> list.getAdapter().getCount() == 6);

        // The Underway filter sets the subtitle and narrows the list to five rows.
        pickFilter(main, 5);
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Underway", main.getActionBar().getSubtitle());
        for (int i = 0; i < 4; i++) {
            assertTrue(DbHelper.buildPlan((Cursor) list.getAdapter().getItem(i)).isUnderway());
        }

        // The Later filter keeps the two plans for tomorrow, earliest first, so midnight comes
        // before 10:00, and drops the overdue one.
        pickFilter(main, 2);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Plan at midnight", DbHelper.buildPlan((Cursor) list.getAdapter().getItem(0)).getDescription());
        assertEquals("Tomorrow's plan", DbHelper.buildPlan((Cursor) list.getAdapter().getItem(1)).getDescription());
        assertEquals("Later", main.getActionBar().getSubtitle());
    }

    @Test
    public void handedButtonMovesTheSidebarAndKeepsTheSide() throws Exception {
        MainActivity main = startMain();
        View sidebar = main.findViewById(R.id.sidebar);

        // Idles the looper for a second so delayed work from the click runs before the checks.
        main.findViewById(R.id.handed_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Leaving right-handed mode stores false both in PlanningConfig and in the preferences,
        // and puts the sidebar against the parent's right edge.
        assertFalse(PlanningConfig.isRightHanded());
        assertFalse(app.getSharedPreferences("com.appowner.com.planning", 0).getBoolean("RightHanded", true));
        assertTrue(((RelativeLayout.LayoutParams) sidebar.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);

        // A second click goes back to right-handed and the left edge; restoreConfig in the base
        // class resets the preference after each test as well.
        main.findViewById(R.id.handed_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PlanningConfig.isRightHanded());
        assertTrue(((RelativeLayout.LayoutParams) sidebar.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
    }

    @Test
    public void newPlanIsStoredBookedArmedAndGivenItsId() throws Exception {
        MainActivity main = startMain();
        // Clicking New only yields a started intent, so the test builds NewPlanActivity from that
        // intent itself.
        clickTool(main, "New");
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<NewPlanActivity> controller = Robolectric.buildActivity(NewPlanActivity.class, started).setup();
        NewPlanActivity newPlan = controller.get();
        // Page 0 of the pager is the plan editor.
        PlanEditorFragment editor = (PlanEditorFragment) newPlan.PagerAdapter.getItem(0);
        EditText description = (EditText) editor.getView().findViewById(R.id.plan_desc_edittext);
        Calendar slot = currentSlot();
        setTodayAt(editor, slot);

        // A description of spaces alone is rejected before any service intent is sent.
        description.setText("   ");
        clickTool(newPlan, "Save");
        assertTrue(runServices().isEmpty());

        // After the description is clicked, a tap on Save sends nothing; once hideMask runs, the
        // tool click saves and exactly one service intent is handled.
        description.setText("Write the report");
        description.performClick();
        tap(tool(newPlan, "Save"));
        assertTrue(runServices().isEmpty());
        newPlan.hideMask(null);
        clickTool(newPlan, "Save");
        assertEquals(1, runServices().size());
        // The plan starts at the rounded slot, is underway because the slot has already begun, and
        // books the index getIndex gives for that hour and minute.
        Plan saved = plans("p_desc=='Write the report'").get(0);
        assertEquals(slot.getTimeInMillis(), saved.getStartDate());
        assertEquals(Plan.StateUnderway, saved.getState());
        assertTrue(app.getPlanScheduler().getScheduleState(PeriodScheduler.getIndex(0,
                slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE))));
        // Saving shows the Saved toast and clears the description for the next plan.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("", description.getText().toString());
        // cancelPlanExpireAlarm returns true here because the save queued an expire alarm; the
        // completion test sees false once none is left.
        assertTrue(app.getPlanAlarmManager().cancelPlanExpireAlarm(saved.getId()));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.plan_peirod_occupied_toast_text)));

        // A second plan in the same slot brings the occupied toast, yet it is still stored, once.
        description.setText("Call the bank");
        clickTool(newPlan, "Save");
        runServices();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.plan_peirod_occupied_toast_text)));
        assertEquals(1, plans("p_desc=='Call the bank'").size());

        // After recreate the activity is a new instance, so the editor is fetched again from its
        // pager, and saving from the restored page still stores the plan.
        controller.recreate();
        newPlan = controller.get();
        ((EditText) newPlan.PagerAdapter.getItem(0).getView().findViewById(R.id.plan_desc_edittext)).setText("Book the flights");
        clickTool(newPlan, "Save");
        runServices();
        assertEquals(1, plans("p_desc=='Book the flights'").size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ideaIsSavedFromTextOrFromAPictureAlone() throws Exception {
        MainActivity main = startMain();
        // A long press on New opens the same activity on page 1, the idea page.
        tool(main, "New").getChildAt(0).performLongClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        NewPlanActivity newIdea = Robolectric.buildActivity(NewPlanActivity.class, started).setup().get();
        assertEquals(1, newIdea.Pager.getCurrentItem());
        View page = newIdea.PagerAdapter.getItem(1).getView();

        // Saving with no idea text and no picture sends nothing.
        clickTool(newIdea, "Save");
        assertTrue(runServices().isEmpty());

        ((EditText) page.findViewById(R.id.idea)).setText("Paint the fence blue");
        clickTool(newIdea, "Save");
        runServices();
        // A text idea is stored in the idea state.
        assertEquals(Plan.StateIdea, plans("p_desc=='Paint the fence blue'").get(0).getState());

        // The picture button starts the camera for a result with ACTION_IMAGE_CAPTURE.
        page.findViewById(R.id.take_picture).performClick();
        Intent camera = shadowOf(newIdea).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes an 8 by 8 PNG into the cache directory for the camera result to point at; native
        // graphics mode makes compress write real image bytes.
        File shot = new File(app.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(shot);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Uri photo = Uri.fromFile(shot);
        // Delivers RESULT_OK with the file URI, as a camera app would.
        shadowOf(newIdea).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(photo));
        clickTool(newIdea, "Save");
        runServices();
        // The picture-only idea is found by its URI in p_acce and counts as a blank idea.
        Plan picture = plans("p_acce=='" + photo + "'").get(0);
        assertTrue(picture.isBlankIdea());
    }

    @Test
    public void editingTheDurationWithAReasonRecordsDelaysAndPostpones() throws Exception {
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.plan_list);
        // Clicks the row of plan 1, one of the plans already stored; the started intent carries
        // its id and daily false.
        list.performItemClick(null, position(list, 1), 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("id", 0));
        assertFalse(started.getBooleanExtra("daily", true));
        // The state signal turning visible shows that the editor has loaded the plan.
        final PlanDetailsActivity details = Robolectric.buildActivity(PlanDetailsActivity.class, started).setup().get();
        final View editor = details.PagerAdapter.getItem(0).getView();
        waitFor(() -> editor.findViewById(R.id.plan_state_signal).getVisibility() == View.VISIBLE);

        Spinner duration = (Spinner) editor.findViewById(R.id.plan_lasts_spinner);
        EditText reason = (EditText) editor.findViewById(R.id.new_plan_delayed_reason);
        // Raises the duration twice with the same reason: spinner position 2 is 120 minutes and 3
        // is 180, as the assertions below confirm.
        for (int minutes : new int[] { 120, 180 }) {
            duration.setSelection(minutes == 120 ? 2 : 3);
            idle();
            reason.setText("Meeting ran late");
            clickTool(details, "Save");
            runServices();
        }

        // Each raise counts as a postponement and adds a delay row whose after value is at least
        // 120, but the repeated reason text is stored once.
        assertEquals(2, plan(1).getPostponeTimes());
        assertEquals(180, plan(1).getPredictedDuration());
        assertEquals(2, count(PlanningProvider.DELAY_URI, "d_p_id==1 AND d_v_after>=120"));
        assertEquals(1, count(PlanningProvider.REASON_URI, "r_desc=='Meeting ran late'"));
        // Page 1 lists the two delays.
        final ListView delays = (ListView) details.PagerAdapter.getItem(1).getView().findViewById(R.id.delay_times);
        waitFor(() -> delays.getAdapter().getCount() == 2);
    }

    @Test
    public void dailyPlanGetsItsHistoryTabAndUnsavedReturnAsksToConfirm() throws Exception {
        // A daily plan tomorrow at 7:00, opened with the daily extra, so the details get three
        // pages.
        int daily = insertPlan("Morning run", Plan.StateReady, Helper.getClockTomorrow(7), 60, true);
        Intent open = new Intent(app, PlanDetailsActivity.class).putExtra("id", daily).putExtra("daily", true);
        ActivityController<PlanDetailsActivity> controller = Robolectric.buildActivity(PlanDetailsActivity.class, open).setup();
        PlanDetailsActivity details = controller.get();
        assertEquals(3, details.PagerAdapter.getCount());
        final View editor = details.PagerAdapter.getItem(0).getView();
        waitFor(() -> editor.findViewById(R.id.plan_state_signal).getVisibility() == View.VISIBLE);

        ((EditText) editor.findViewById(R.id.plan_desc_edittext)).setText("Evening run");
        // Changing the description and pressing Return does not finish the activity; a
        // confirmation is asked instead.
        clickTool(details, "Return");
        assertFalse(details.isFinishing());

        // The confirm dialog survives recreation, so its positive button can be pressed on the new
        // instance once the editor reloads.
        controller.recreate();
        details = controller.get();
        final View restored = details.PagerAdapter.getItem(0).getView();
        waitFor(() -> restored.findViewById(R.id.plan_state_signal).getVisibility() == View.VISIBLE);
        clickPositive(details);
        // Confirming leaves without saving, so the stored description is unchanged.
        assertTrue(details.isFinishing());
        assertEquals("Morning run", plan(daily).getDescription());
    }

    @Test
    public void completeFromTheListFinishesAPlanAndRollsADailyOne() throws Exception {
        long slot = currentSlot().getTimeInMillis();
        // Both plans take the current slot: a one-off hour and a daily two hours.
        int once = savePlan("Send the invoice", slot, 60, false);
        int daily = savePlan("Water the plants", slot, 120, true);
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.plan_list);
        // The shared slot counts two bookings.
        int index = PeriodScheduler.getIndex(0, currentSlot().get(Calendar.HOUR_OF_DAY), currentSlot().get(Calendar.MINUTE));
        assertEquals(2, app.getPlanScheduler().getScheduleCount(index));

        // A long press opens the row's menu, where item 0 completes the plan.
        for (int id : new int[] { once, daily }) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, id), id);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            runServices();
            assertEquals("Completed", ShadowToast.getTextOfLatestToast());
            // No expire alarm is left queued for the completed plan, so cancel returns false.
            assertFalse(app.getPlanAlarmManager().cancelPlanExpireAlarm(id));
        }
        assertEquals(Plan.StateCompleted, plan(once).getState());
        // The daily plan is rolled on rather than finished: it goes back to Initial with the start
        // date getDailyStartDate gives for the slot, today's slot is freed, and the same slot
        // tomorrow, 48 further on, is booked.
        assertEquals(Plan.StateInitial, plan(daily).getState());
        assertEquals(Plan.getDailyStartDate(slot, false), plan(daily).getStartDate());
        assertEquals(0, app.getPlanScheduler().getScheduleCount(index));
        assertTrue(app.getPlanScheduler().getScheduleState(index + 48));
    }

    @Test
    public void abandonFromTheListDeletesThePlanAndCountsIt() throws Exception {
        long slot = currentSlot().getTimeInMillis();
        int open = savePlan("Fix the bike", slot, 30, false);
        // A completed plan dated two hours before the slot, for the second half of the test.
        int done = insertPlan("Old report", Plan.StateCompleted, slot - 7200000L, 30, false);
        Plan delayed = plan(open);
        // Lengthening the open plan to 60 minutes gives a PlanDelay, saved through the service so
        // the plan has a delay row to lose with it.
        PlanDelay delay = delayed.updatePredictedDuration(60);
        delay.setCreationTime(Helper.getCurrentMs());
        Helper.saveDelay(app, delay, delayed);
        runServices();
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.plan_list);

        // Menu item 1 abandons the plan once the confirm dialog is accepted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, open), open);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickPositive(main);
        runServices();
        // Abandoning deletes the plan and its delays, counts it under the abandon statistic and
        // frees its slot.
        assertTrue(plans("_id==" + open).isEmpty());
        assertEquals(0, count(PlanningProvider.DELAY_URI, "d_p_id==" + open));
        assertEquals(1, statistic(Constants.StatisticAbandonCount));
        assertFalse(app.getPlanScheduler().getScheduleState(PeriodScheduler.getIndex(0,
                currentSlot().get(Calendar.HOUR_OF_DAY), currentSlot().get(Calendar.MINUTE))));

        // Filter 7 brings the completed plan into the list.
        pickFilter(main, 7);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // For the completed plan, menu item 0 with confirmation deletes it too; it is counted as
        // completed, while the toast reads Abandoned.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, done), done);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickPositive(main);
        runServices();
        assertTrue(plans("_id==" + done).isEmpty());
        assertEquals(1, statistic(Constants.StatisticCompletedCount));
        assertEquals("Abandoned", ShadowToast.getTextOfLatestToast());
    }
}
