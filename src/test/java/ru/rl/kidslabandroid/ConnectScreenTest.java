/*
 * Drives MainActivity under Robolectric through the two-column project screen. open() plugs in an
 * optional HidBox, starts the activity, waits for the device-search threads and taps a project
 * row, and then the tests click, swipe and poll views. The box and the activity live in static
 * fields so that ControlScreenTest and GraphScreenTest can reuse these helpers, and unplug() after
 * each test resets the box so the next open() starts clean. The timing helpers take turns sleeping
 * real time and idling the main looper, because readings arrive from background threads while UI
 * updates are posted to the looper.
 */
package ru.rl.kidslabandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import devices.HidBox;
import devices.UsbStandIn;
import ru.rl.releonkidslab3.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStandIn.Connection.class, UsbStandIn.Request.class})
public class ConnectScreenTest {
    // Static so that other test classes importing these helpers share the same box; null means
    // nothing is plugged in, and unplug() then skips it.
    static HidBox box;
    static MainActivity app;

    /** Starts the app with the box (if any) plugged in and taps the project row. */
    static void open(int row, HidBox plugged) throws Exception {
        box = plugged;
        // Plugged in before the activity is built so that the device search started during setup
        // finds it.
        if (box != null)
            box.plugIn(RuntimeEnvironment.getApplication(), true);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's search threads are recognised only by their names; each one is joined for up
        // to 20 s so its results are posted before the looper is idled.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().matches("Start(Hid|Osc)Search.*|CheckForChangeMEAS.*"))
                t.join(20000);
        // Runs what the searches posted, so the first page and its rows exist before the tap.
        ShadowLooper.idleMainLooper();
        click(((ViewGroup) app.findViewById(R.id.first_page)).getChildAt(row));
    }

    /** A box with a temperature sensor (K = 0.1) reading 25 °C. */
    static HidBox thermometer() {
        HidBox b = new HidBox(false, 0x0204, 10, "HB000001");
        b.slot(0, 0x0301, 0.1, 0);
        // Raw 250 with K = 0.1 gives the 25 °C the tests expect; a later value(0, 650) gives 65 °C
        // in the same way.
        b.value(0, 250);
        return b;
    }

    static void click(View v) {
        v.performClick();
        // Idling after each click lets the fragment transactions and view updates the click posted
        // take effect before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    static void swipe(float dx) {
        View v = screen().getView();
        long t = SystemClock.uptimeMillis();
        // One drag of dx pixels from x = 400, as three events 10 ms apart; swipe(-300) runs 400 →
        // 250 → 100, which moves to the next screen, and +300 moves back.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
        ShadowLooper.idleMainLooper();
    }

    static Fragment screen() {
        // Does not idle the looper itself, so call it only after a click or swipe has done so.
        return app.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Lets up to 3 s pass until the view shows the text. */
    static void waitFor(TextView v, String text) throws Exception {
        // 150 rounds of 20 ms give the 3 s limit; when time runs out, the final assertEquals
        // reports the text actually shown.
        for (int i = 0; i < 150 && !v.getText().toString().equals(text); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, v.getText().toString());
    }

    static void pass(int ms) throws Exception {
        // Counts whole 20 ms steps, so pass(1200) makes 60 rounds and any ms under 20 lets no time
        // pass.
        for (int i = 0; i < ms / 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static int picture(View v) {
        // Returns the resource id the drawable was created from, so tests compare pictures by
        // their R.drawable ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @After
    public void unplug() {
        if (box != null)
            box.unplug(RuntimeEnvironment.getApplication());
        // Cleared so that a later test opened with no box does not unplug this one again.
        box = null;
    }

    private View column(int id, int view) {
        // Both columns use the same child ids, so the lookup is scoped to the column container
        // first.
        return app.findViewById(id).findViewById(view);
    }

    @Test
    public void playInEitherColumnShowsTheValueWithItsPictureAndPauseStopsIt() throws Exception {
        open(0, thermometer());
        click(column(R.id.first_column, R.id.second_page_column_play_button));
        waitFor((TextView) column(R.id.first_column, R.id.second_page_column_value), "25 °C");
        assertEquals(R.drawable.pic_page2_temperature_small_cool, picture(column(R.id.first_column, R.id.second_page_column_icon)));
        assertEquals(R.drawable.pic_page3_temperature_cool_water, picture(column(R.id.first_column, R.id.second_page_column_photo)));
        assertEquals("Прохладная вода", ((TextView) column(R.id.first_column, R.id.second_page_column_photo_caption)).getText().toString());
        click(column(R.id.first_column, R.id.second_page_column_pause_button));
        // Raised while paused; after the 1.2 s pass the first column must still show 25 °C, which
        // proves pause stopped its readings.
        box.value(0, 650);
        pass(1200);
        assertEquals("25 °C", ((TextView) column(R.id.first_column, R.id.second_page_column_value)).getText().toString());
        click(column(R.id.second_column, R.id.second_page_column_play_button));
        waitFor((TextView) column(R.id.second_column, R.id.second_page_column_value), "65 °C");
        assertEquals(R.drawable.pic_page2_temperature_small_hot, picture(column(R.id.second_column, R.id.second_page_column_icon)));
        assertEquals(R.drawable.pic_page3_temperature_hot_water, picture(column(R.id.second_column, R.id.second_page_column_photo)));
        // Checked again after the second column starts playing, to show that the columns update
        // independently.
        assertEquals("25 °C", ((TextView) column(R.id.first_column, R.id.second_page_column_value)).getText().toString());
        click(column(R.id.second_column, R.id.second_page_column_pause_button));
    }

    @Test
    public void playStartsAgainAfterTheLastDeviceWasUnpluggedDuringARun() throws Exception {
        open(0, thermometer());
        click(column(R.id.first_column, R.id.second_page_column_play_button));
        waitFor((TextView) column(R.id.first_column, R.id.second_page_column_value), "25 °C");
        GraphScreenTest.unplugAndBack(app, box);
        // The unplug-and-replug round ended the run, so only play is usable.
        assertFalse(column(R.id.first_column, R.id.second_page_column_pause_button).isEnabled());
        click(column(R.id.first_column, R.id.second_page_column_play_button));
        assertTrue(column(R.id.first_column, R.id.second_page_column_pause_button).isEnabled());
        click(column(R.id.first_column, R.id.second_page_column_pause_button));
    }

    @Test
    public void photoAndCloseButtonsFlipThePhoto() throws Exception {
        // No box is needed, since flipping between the value and the photo only switches views.
        open(0, null);
        ViewSwitcher switcher = (ViewSwitcher) column(R.id.second_column, R.id.second_page_column_switcher);
        click(column(R.id.second_column, R.id.second_page_column_photo_button));
        // Child 1 of the switcher is the photo side and child 0 the value side.
        assertEquals(1, switcher.getDisplayedChild());
        click(column(R.id.second_column, R.id.second_page_column_photo_close_button));
        assertEquals(0, switcher.getDisplayedChild());
    }

    @Test
    public void withoutSensorItAsksToConnectADevice() throws Exception {
        // Row 1 with no box plugged in leaves both columns showing the connect prompt with play
        // disabled.
        open(1, null);
        for (int id : new int[]{R.id.first_column, R.id.second_column}) {
            assertEquals("Подключите устройство!", ((TextView) column(id, R.id.second_page_column_value)).getText().toString());
            assertFalse(column(id, R.id.second_page_column_play_button).isEnabled());
        }
    }

    @Test
    public void previousNextAndSwipesMoveBetweenScreens() throws Exception {
        open(0, null);
        click(app.findViewById(R.id.second_page_next_button));
        assertTrue(screen() instanceof PlaybackFragment);
        // Previous on the third page returns to the second page, whose own previous button returns
        // to the first page.
        click(app.findViewById(R.id.third_page_previous_button));
        click(app.findViewById(R.id.second_page_previous_button));
        assertTrue(screen() instanceof FirstPageFragment);
        // Reopens project row 0 so that the swipe starts on the second page.
        click(((ViewGroup) app.findViewById(R.id.first_page)).getChildAt(0));
        swipe(-300);
        assertTrue(screen() instanceof PlaybackFragment);
        click(app.findViewById(R.id.third_page_previous_button));
        swipe(300);
        assertTrue(screen() instanceof FirstPageFragment);
    }
}
