package com.kh.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J1: the launcher start. Also the README's start command: it writes the main screen to
 * target/screenshots/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    static void screenshot(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void launcherShowsSidebarHelperPlansAndStartsTheDaemon() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
                .setup().get();

        assertEquals(Arrays.asList(Constants.CheckCrashReportAction, Constants.InitialPlansAlarm),
                runServices());
        List<String> shown = new ArrayList<String>();
        for (TextView note : notes(main.findViewById(R.id.sidebar))) {
            if (note.isShown()) {
                shown.add(note.getText().toString());
            }
        }
        assertEquals(Arrays.asList("Today and before", "New", "Statistics", "Settings"), shown);

        final ListView list = (ListView) main.findViewById(R.id.plan_list);
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(app.getString(R.string.handed_helper), 
                DbHelper.buildPlan((android.database.Cursor) list.getAdapter().getItem(0)).getDescription());
        assertEquals(4, plans("p_st==2").size());
        assertTrue(list.getAdapter().getItem(4) == null);

        screenshot(main, "main");
    }
}
