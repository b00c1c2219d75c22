/*
 * Drives the sensor list and graph screen of MainActivity with a HidBox that carries a temperature
 * slot and a humidity slot. start() plugs in the box before the activity is built and waits for
 * the device searches. Each test then opens the sensor list, picks a sensor and plays it, while
 * pass() lets real time run and idles the looper. unplugAndBack is shared with ConnectScreenTest
 * and ControlScreenTest to check that playback survives the last device disappearing, and unplug()
 * after each test removes the box and restarts the search so no test sees another test's device.
 */
package ru.rl.kidslabandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import devices.HidBox;
import devices.UsbStandIn;
import ru.rl.releonkidslab3.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStandIn.Connection.class, UsbStandIn.Request.class})
public class GraphScreenTest {
    // Static, like app and box, so the static helpers can reach them; each start() sets them
    // afresh.
    static ActivityController<MainActivity> controller;
    static MainActivity app;
    static HidBox box;

    /** Starts the app with a HID box whose slot 0 is a temperature sensor reading 25 °C and slot 1 a humidity sensor reading 52 %. */
    static void start(String serial) throws Exception {
        box = new HidBox(false, 0x0204, 10, serial);
        box.slot(0, 0x0301, 0.1, 0);
        box.value(0, 250);
        box.slot(1, 0x0801, 1, 0);
        box.value(1, 52);
        // Raw 250 × 0.1 gives 25 °C and raw 52 × 1 gives 52 %, the values the tests read back; the
        // box is plugged in before the activity is built so the startup search finds it.
        box.plugIn(RuntimeEnvironment.getApplication(), true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        awaitSearches();
    }

    static void awaitSearches() throws InterruptedException {
        joinSearches();
        ShadowLooper.idleMainLooper();
    }

    static void joinSearches() throws InterruptedException {
        // Joins the app's search threads, known only by their names, for up to 20 s each;
        // getAllStackTraces lists only live threads, so a search not yet started is missed.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().matches("Start(Hid|Osc)Search.*|CheckForChangeMEAS.*"))
                t.join(20000);
    }

    /**
     * Unplugs the box while it plays and plugs it back. The UI thread hears of the unplugging only
     * after ticks have found no device left, as when it is busy; no tick may fail on that.
     */
    static void unplugAndBack(MainActivity app, HidBox box) throws Exception {
        box.unplug(RuntimeEnvironment.getApplication());
        // The new search is awaited but the looper is not idled, which leaves the UI thread
        // unaware of the unplug.
        app.deviceManager.restartSearch();
        joinSearches();
        // Sleeps 1.1 s without idling, then idles in 100 ms steps for 1.5 s, so the ticks run with
        // no device both before and after the UI thread catches up.
        Thread.sleep(1100);
        pass(1500);
        // Any logged message starting with "timer tick exception" fails the test, and the failure
        // names that message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.startsWith("timer tick exception"));
        // Plugged back in and searched again so the caller can play once more.
        box.plugIn(RuntimeEnvironment.getApplication(), true);
        app.deviceManager.restartSearch();
        awaitSearches();
    }

    @After
    public void unplug() throws Exception {
        // Every test calls start() first, so box is set here.
        box.unplug(RuntimeEnvironment.getApplication());
        app.deviceManager.restartSearch();
        awaitSearches();
    }

    static Fragment screen() {
        // Idles first so that transactions posted by the last tap or back press are committed
        // before the lookup.
        ShadowLooper.idleMainLooper();
        return app.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static void click(int id) {
        app.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void clickRow(int list, int row) {
        ((ViewGroup) app.findViewById(list)).getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static void pass(int ms) throws InterruptedException {
        // Rounds up to whole 100 ms steps: pass(1500) makes 15 rounds and pass(50) makes one.
        for (int t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The time of the last point of the sensor's line, 0 before the first. */
    private static float lastX() {
        LineData data = ((LineChart) app.findViewById(R.id.graph)).getData();
        // Fewer than two data sets counts as no points yet, which makes the check of 0 before play
        // hold.
        return data.getDataSetCount() < 2 ? 0 : data.getDataSetByIndex(1).getXMax();
    }

    @Test
    public void sensorListShowsEachSensorAndOpensItsOverview() throws Exception {
        start("HB000011");
        clickRow(R.id.first_page, 3);
        ViewGroup list = app.findViewById(R.id.sensor_list);
        // The list holds five rows; the tests use row 1 for temperature and row 3 for humidity.
        assertEquals(5, list.getChildCount());
        assertEquals("Температура, °C", ((TextView) list.getChildAt(1).findViewById(R.id.caption)).getText().toString());
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable());
        clickRow(R.id.sensor_list, 1);
        assertTrue(((GraphFragment) screen()).isOverview());
        assertEquals("temphid", text(R.id.graph_title));
        assertNotNull(((ImageView) app.findViewById(R.id.graph_icon)).getDrawable());
        // A sensor that no project page names shows the unit of its description.
        app.onBackPressed();
        // Called only for its looper idle, so the back press has returned to the list before row 3
        // is tapped.
        screen();
        clickRow(R.id.sensor_list, 3);
        assertEquals("humidityhid", text(R.id.graph_title));
        click(R.id.graph_play);
        // 1.5 s of ticks is enough for the 52 % reading to appear.
        pass(1500);
        assertEquals("52 %", text(R.id.graph_value));
        click(R.id.graph_play);
    }

    @Test
    public void playDrawsTheSensorAsTimeGoesOnAndPauseStops() throws Exception {
        start("HB000012");
        clickRow(R.id.first_page, 3);
        clickRow(R.id.sensor_list, 1);
        assertEquals(0, lastX(), 0);
        click(R.id.graph_play);
        pass(1500);
        float early = lastX();
        pass(1000);
        // The line must have started within 1.5 s and moved on by more than 0.5 along x over the
        // next second.
        assertTrue(early > 0 && lastX() > early + 0.5);
        assertEquals("25 °C", text(R.id.graph_value));
        click(R.id.graph_play);
        // Gives a tick already under way time to land before the paused x is sampled; after that,
        // 1 s more must add no point.
        pass(300);
        float paused = lastX();
        pass(1000);
        assertEquals(paused, lastX(), 0);
    }

    @Test
    public void playStartsAgainAfterTheLastDeviceWasUnpluggedWhilePlaying() throws Exception {
        start("HB000013");
        clickRow(R.id.first_page, 3);
        clickRow(R.id.sensor_list, 1);
        click(R.id.graph_play);
        pass(500);
        unplugAndBack(app, box);
        // The unplug ended the run, so the button shows play again, and one tap restarts it.
        assertEquals(R.drawable.pic_page4_play, ConnectScreenTest.picture(app.findViewById(R.id.graph_play)));
        click(R.id.graph_play);
        assertEquals(R.drawable.pic_page4_pause, ConnectScreenTest.picture(app.findViewById(R.id.graph_play)));
        click(R.id.graph_play);
    }
}
