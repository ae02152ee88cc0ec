/*
 * Checks what a start from the launcher produces: the services it queues, the visible sidebar
 * tools, and the five-row plan list whose first row is the helper plan. It also writes a PNG of
 * the main screen. A second test throws an uncaught exception on a worker thread, checks the
 * report file, and expects the next start to offer the report by mail and then delete the file. A
 * third test covers the ad footer row: its keyword field shows once an ad arrives, and refresh
 * loads an ad from the typed words. NATIVE graphics mode makes drawing produce real pixels for the
 * screenshot.
 */
package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher start. Also the README's start command: it writes the main screen to
 * target/screenshots/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    /**
     * Draws the window's decor view into an ARGB bitmap of the same size and writes it as PNG
     * under target/screenshots, relative to the working directory. The view must already be laid
     * out, because Bitmap.createBitmap throws on a width or height of zero.
     */
    static void screenshot(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void launcherShowsSidebarHelperPlansAndStartsTheDaemon() throws Exception {
        // The activity class comes from the manifest's launcher entry. asSubclass fails if that
        // entry is not a MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
                .setup().get();

        // List equality pins both the two services and their order, and allows no third one.
        assertEquals(Arrays.asList(Constants.CheckCrashReportAction, Constants.InitialPlansAlarm),
                runServices());
        List<String> shown = new ArrayList<String>();
        // Only tools that are shown are collected, so the list fixes both which tools are visible
        // and their order.
        for (TextView note : notes(main.findViewById(R.id.sidebar))) {
            if (note.isShown()) {
                shown.add(note.getText().toString());
            }
        }
        assertEquals(Arrays.asList("Today and before", "New", "Statistics", "Settings"), shown);

        final ListView list = (ListView) main.findViewById(R.id.plan_list);
        // The list fills asynchronously, so waitFor polls until it has five rows.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(app.getString(R.string.handed_helper), 
                DbHelper.buildPlan((android.database.Cursor) list.getAdapter().getItem(0)).getDescription());
        assertEquals(4, plans("p_st==2").size());
        // The fifth row has no item behind it; the ad test below builds this row's view as the
        // footer.
        assertTrue(list.getAdapter().getItem(4) == null);

        screenshot(main, "main");
    }

    @Test
    public void crashIsWrittenAndOfferedByMailAtTheNextStart() throws Exception {
        // External storage is marked mounted, so the crash report has somewhere to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker broke");
        });
        // The exception goes to the default uncaught handler on the worker thread itself, and join
        // waits for that thread to end, so the file exists before it is read.
        worker.start();
        worker.join();
        File report = new File(Environment.getExternalStorageDirectory(), Constants.CrashReportFileName);
        assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains("worker broke"));

        // A fresh MainActivity plays the next start, and its services find the report.
        Robolectric.buildActivity(MainActivity.class).setup();
        runServices();
        // The started activity carries the mail intent inside EXTRA_INTENT, so the addressee and
        // body are read from the inner intent.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.MyEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("worker broke"));
        // The file is gone once offered, so the same crash is not offered at every later start.
        assertFalse(report.exists());
    }

    @Test
    public void receivedAdShowsTheKeywordFieldAndRefreshLoadsTheTypedWords() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        final ListView list = (ListView) main.findViewById(R.id.plan_list);
        waitFor(() -> list.getAdapter().getCount() == 5);
        // Moves the main looper's clock on by three seconds so delayed ad work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Building position 4 gives the footer row that holds the ad controls.
        View footer = list.getAdapter().getView(4, null, list);
        EditText keywords = (EditText) footer.findViewById(R.id.page_filling_play_with_ad_condition);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.page_filling_play_with_ad).getVisibility());
        keywords.setText("red shoes");
        footer.findViewById(R.id.page_filling_refresh_ad).performClick();

        ViewGroup all = (ViewGroup) main.findViewById(R.id.all);
        // The ad view is expected as the last child of the root layout.
        AdView ad = (AdView) all.getChildAt(all.getChildCount() - 1);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The keywords form a Set that the ad joins with spaces in iteration order, which is not
        // fixed, so both word orders are accepted.
        assertTrue(ad.getText().toString().matches("Ad: (red shoes|shoes red)"));
        assertEquals("", keywords.getText().toString());
    }
}
