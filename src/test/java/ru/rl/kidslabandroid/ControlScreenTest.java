/*
 * Exercises the single-sensor control page, reached through the project screen's next button,
 * reusing ConnectScreenTest's static app, box and timing helpers through a static import. The
 * tests cover live readings with play and pause on one toggle button, recovery after the box is
 * unplugged mid-run, stepping through a sensor's captions and photos without any box, and a
 * compass whose angle turns an arrow.
 */
package ru.rl.kidslabandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.rl.kidslabandroid.ConnectScreenTest.*;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import devices.HidBox;
import devices.UsbStandIn;
import ru.rl.releonkidslab3.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbStandIn.Connection.class, UsbStandIn.Request.class})
public class ControlScreenTest {

    private static void openControl(int row, HidBox plugged) throws Exception {
        open(row, plugged);
        // The control page is the one after the second page, so every test starts there.
        click(app.findViewById(R.id.second_page_next_button));
    }

    private static String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    @After
    public void unplugBox() {
        // ConnectScreenTest.unplug works only on the static box, so a throwaway instance is enough
        // to unplug whatever openControl plugged in.
        new ConnectScreenTest().unplug();
    }

    @Test
    public void playShowsTheLiveValueAndPauseStopsIt() throws Exception {
        openControl(0, thermometer());
        click(app.findViewById(R.id.third_page_play));
        waitFor((TextView) app.findViewById(R.id.third_page_value), "25 °C");
        assertEquals(R.drawable.pic_page2_temperature_small_cool, picture(app.findViewById(R.id.third_page_icon)));
        assertEquals(R.drawable.pic_page3_temperature_cool_water, picture(app.findViewById(R.id.third_page_full_photo)));
        // Play and pause share one button, and its picture shows which action the next tap takes.
        assertEquals(R.drawable.ic_pause, picture(app.findViewById(R.id.third_page_play)));
        click(app.findViewById(R.id.third_page_play));
        assertEquals(R.drawable.ic_play, picture(app.findViewById(R.id.third_page_play)));
        box.value(0, 650);
        // The reading is raised to 65 °C while paused; 1.2 s later the page must still show 25 °C.
        pass(1200);
        assertEquals("25 °C", text(R.id.third_page_value));
    }

    @Test
    public void playStartsAgainAfterTheLastDeviceWasUnpluggedWhilePlaying() throws Exception {
        openControl(0, thermometer());
        click(app.findViewById(R.id.third_page_play));
        waitFor((TextView) app.findViewById(R.id.third_page_value), "25 °C");
        GraphScreenTest.unplugAndBack(app, box);
        assertEquals(R.drawable.ic_play, picture(app.findViewById(R.id.third_page_play)));
        click(app.findViewById(R.id.third_page_play));
        assertEquals(R.drawable.ic_pause, picture(app.findViewById(R.id.third_page_play)));
        click(app.findViewById(R.id.third_page_play));
    }

    @Test
    public void previousAndNextStepThroughTheDataStrings() throws Exception {
        openControl(0, null);
        // With no box, the page starts at the first data string, where previous is disabled.
        assertEquals("Ледяная вода", text(R.id.third_page_full_photo_caption));
        assertFalse(app.findViewById(R.id.third_page_previous).isEnabled());
        String[] captions = {"Прохладная вода", "Тёплая вода", "Горячая вода"};
        int[] photos = {R.drawable.pic_page3_temperature_cool_water, R.drawable.pic_page3_temperature_warm_water, R.drawable.pic_page3_temperature_hot_water};
        // Three taps on next walk through the remaining captions and photos in order; after the
        // last one, next is disabled and the small hot icon shows.
        for (int i = 0; i < 3; i++) {
            click(app.findViewById(R.id.third_page_next));
            assertEquals(captions[i], text(R.id.third_page_full_photo_caption));
            assertEquals(photos[i], picture(app.findViewById(R.id.third_page_full_photo)));
        }
        assertEquals(R.drawable.pic_page2_temperature_small_hot, picture(app.findViewById(R.id.third_page_icon)));
        assertFalse(app.findViewById(R.id.third_page_next).isEnabled());
        click(app.findViewById(R.id.third_page_previous));
        assertEquals("Тёплая вода", text(R.id.third_page_full_photo_caption));
    }

    @Test
    public void compassTurnsItsArrowByTheAngle() throws Exception {
        HidBox compass = new HidBox(false, 0x0204, 10, "HB000002");
        // Two slots feed the compass; with these readings the page must show 90,0 °, written with
        // a comma as the decimal separator, so any change in number formatting breaks the wait.
        compass.slot(0, 0x0621, 1, 0);
        compass.slot(1, 0x0622, 1, 0);
        compass.value(0, 0);
        compass.value(1, 50);
        openControl(2, compass);
        click(app.findViewById(R.id.third_page_play));
        waitFor((TextView) app.findViewById(R.id.third_page_value), "90,0 °");
        // The additional icon's rotation must equal the angle shown, within 0.01 degrees.
        assertEquals(90f, app.findViewById(R.id.third_page_icon_additional).getRotation(), 0.01);
        assertEquals(R.drawable.pic_page3_compass_east, picture(app.findViewById(R.id.third_page_full_photo)));
        click(app.findViewById(R.id.third_page_play));
    }
}
