/*
 * Drives the app's screens through GraphScreenTest's shared static helpers (start, click,
 * clickRow, screen, text and the app field) and checks which fragment each row, button, back press
 * and activity recreation leads to. The UsbStandIn shadows replace the USB connection and request
 * classes for every test. Each test calls start with its own argument and then works on the same
 * app field, so the order of clicks within a test matters. After every test, GraphScreenTest's
 * unplug is called.
 */
package ru.rl.kidslabandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.rl.kidslabandroid.GraphScreenTest.app;
import static ru.rl.kidslabandroid.GraphScreenTest.click;
import static ru.rl.kidslabandroid.GraphScreenTest.clickRow;
import static ru.rl.kidslabandroid.GraphScreenTest.screen;
import static ru.rl.kidslabandroid.GraphScreenTest.start;
import static ru.rl.kidslabandroid.GraphScreenTest.text;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import devices.UsbStandIn;
import ru.rl.releonkidslab3.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStandIn.Connection.class, UsbStandIn.Request.class})
public class NavigationTest {

    @After
    public void unplug() throws Exception {
        new GraphScreenTest().unplug();
    }

    // Sends a back press to the activity and then calls screen(), so callers can check the screen
    // that back led to.
    private static void back() {
        app.onBackPressed();
        screen();
    }

    /** Opens the graph of the temperature project: connect, control, then the control's next. */
    private static void openProjectGraph() {
        clickRow(R.id.first_page, 0);
        click(R.id.second_page_next_button);
        click(R.id.third_page_next_button);
    }

    @Test
    public void bleRowOpensTheBleDeviceScreen() throws Exception {
        start("HB000021");
        // Row 4 of the first page is the Bluetooth LE row, which opens DeviceSearchFragment with
        // its search button.
        clickRow(R.id.first_page, 4);
        assertTrue(screen() instanceof DeviceSearchFragment);
        assertNotNull(app.findViewById(R.id.button_search));
    }

    @Test
    public void backGoesWhereMainActivitySays() throws Exception {
        start("HB000022");
        // Rows 0, 3 and 4 each open a screen from which a single back press returns to the first
        // page.
        for (int row : new int[]{0, 3, 4}) {
            clickRow(R.id.first_page, row);
            back();
            assertTrue(screen() instanceof FirstPageFragment);
        }
        // Back from a project graph steps through the screens that led to it, first the control
        // (PlaybackFragment) and then the project page (SecondPageFragment), not straight to the
        // first page.
        openProjectGraph();
        back();
        assertTrue(screen() instanceof PlaybackFragment);
        back();
        assertTrue(screen() instanceof SecondPageFragment);
        back();
        // A graph opened from the sensor list (row 3, then sensor row 1) goes back to that list
        // instead of to a control.
        clickRow(R.id.first_page, 3);
        clickRow(R.id.sensor_list, 1);
        back();
        assertTrue(screen() instanceof SensorListFragment);
    }

    @Test
    public void graphButtonsLeadToControlOrListAndToProjects() throws Exception {
        start("HB000023");
        openProjectGraph();
        GraphFragment graph = (GraphFragment) screen();
        assertEquals("Температура", text(R.id.graph_title));
        assertNotNull(((ImageView) app.findViewById(R.id.graph_icon)).getDrawable());
        click(R.id.graph_page_previous_button);
        assertTrue(screen() instanceof PlaybackFragment);
        // The control reached from the graph's previous button shows the same page as the graph.
        assertEquals(graph.page, ((PlaybackFragment) screen()).page);
        click(R.id.third_page_next_button);
        // The graph's next button leads back to the project list on the first page.
        click(R.id.graph_page_next_button);
        assertTrue(screen() instanceof FirstPageFragment);
        clickRow(R.id.first_page, 3);
        clickRow(R.id.sensor_list, 1);
        // For a sensor graph, the previous button goes to the sensor list, just as back does.
        click(R.id.graph_page_previous_button);
        assertTrue(screen() instanceof SensorListFragment);
        // The system recreates the activity (a rotation) while the sensor list is shown.
        app = GraphScreenTest.controller.recreate().get();
        // After recreation the activity opens on the first page, not on the sensor list it showed
        // before.
        assertTrue(screen() instanceof FirstPageFragment);
    }
}
