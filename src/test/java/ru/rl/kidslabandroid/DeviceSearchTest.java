/*
 * Drives the wireless-sensor page of MainActivity against a BleSensorStandIn that advertises,
 * answers a connection and takes firmware uploads. scan() opens the page once per test, answers
 * the location request and starts a search. connect() builds on scan() to tap the found sensor and
 * wait for it to turn green, and update() builds on connect() to run a firmware upload and return
 * the image the stand must end up holding. Rows are read from the RecyclerView after a forced
 * layout, and state pictures are compared by their resource ids.
 */
package ru.rl.kidslabandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sensor.BleSensorStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.rl.releonkidslab3.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    /**
     * Advertised by every scan(); tests set its failing list, hardwareRevision and chunkReplies
     * before connecting, and read notifyCommand and image afterwards.
     */
    private final BleSensorStandIn stand = new BleSensorStandIn("Force", "0042", "1117");
    private MainActivity activity;
    private RecyclerView list;

    /** Opens "Беспроводные датчики" (answering the location request) once, searches and lets the sensor advertise. */
    private void scan() {
        // Only the first call in a test builds the activity; later calls just search again with
        // the same list.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((LinearLayout) activity.findViewById(R.id.first_page)).getChildAt(4).performClick();
            ShadowLooper.idleMainLooper();
            // The page must have switched Bluetooth on by the time it is shown.
            assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
            // Feeds back the permissions just requested with a grant result of 0, which is
            // PackageManager.PERMISSION_GRANTED, so the page may go on to search.
            activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0});
            list = activity.findViewById(R.id.recycler_devices);
        }
        click(activity.findViewById(R.id.button_search));
        stand.advertise();
        ShadowLooper.idleMainLooper();
    }

    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View row(int position) {
        // Nothing else lays the RecyclerView out, and findViewHolderForAdapterPosition only finds
        // holders that have been laid out, so each lookup forces an 800 × 600 layout first.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int state(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.image_state)).getDrawable()).getCreatedFromResId();
    }

    private AnimationDrawable animation() {
        return (AnimationDrawable) activity.findViewById(R.id.anim_ble).getBackground();
    }

    /** Taps the found sensor; returns the state picture its row showed before the connection went through. */
    private int connect() {
        scan();
        // Reload ends the search before the tap, as searchListsTheSensorUnderSelectAndReloadEndsIt
        // shows.
        click(activity.findViewById(R.id.button_reload));
        // Row 2 is the sensor under the select heading; once tapped, it appears at row 1, as the
        // caption check below shows.
        row(2).performClick();
        assertEquals("Force", text(1, R.id.text_caption).split(" ")[0]);
        // Read before the looper runs on, so it captures the picture shown while connecting.
        int connecting = state(1);
        // One second of looper time lets the stand answer and the connection finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_green, state(1));
        assertEquals("100%", text(1, R.id.text_battery_level));
        return connecting;
    }

    @Test
    public void searchListsTheSensorUnderSelectAndReloadEndsIt() {
        scan();
        // A second advertiser under another name does not add a row: the count stays at 3.
        new BleSensorStandIn("Force", "0043").advertise("RL_Force");
        assertTrue(animation().isRunning());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Подключенные устройства:", text(0, R.id.text_caption));
        assertEquals("Выбрать устройство…", text(1, R.id.text_caption));
        assertEquals("-60 дБ", text(2, R.id.text_rssi));
        click(activity.findViewById(R.id.button_reload));
        assertFalse(animation().isRunning());
        // Ending the search stops the animation and rewinds it to its first frame.
        assertEquals(animation().getFrame(0), animation().getCurrent());
    }

    @Test
    public void aTapConnectsAndATapDisconnects() {
        assertEquals(R.drawable.ic_blue, connect());
        assertEquals("Выбрать устройство…", text(2, R.id.text_caption));
        click(row(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The count falls to 2, so the disconnected sensor has no row of its own any more.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedReadWriteOrDescriptorWriteStillConnects() {
        // The list being empty afterwards shows that all three queued entries were used up, and
        // connect() still reaches the green state.
        stand.failing.addAll(Arrays.asList("00002A28", "BA9B0013", "BA9B0011"));
        connect();
        assertTrue(stand.failing.isEmpty());
    }

    @Test
    public void testSendsTheNotifyCommand() {
        connect();
        click(row(1).findViewById(R.id.button_test));
        assertArrayEquals(new byte[]{1}, stand.notifyCommand);
    }

    private byte[] update() throws Exception {
        // With this revision the update button must show; the asset read below carries the same
        // revision in its path.
        stand.hardwareRevision = "7";
        connect();
        View button = row(1).findViewById(R.id.button_update_firmware);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        InputStream in = activity.getAssets().open("firmware/Bluetooth_Force_7_1.0.1.bin");
        for (int b; (b = in.read()) >= 0; )
            image.write(b);
        // Pads with 0xFF up to whole 18-byte chunks, the form the stand must receive; the test
        // expects 54 bytes, which is three chunks.
        while (image.size() % 18 != 0)
            image.write(0xFF);
        return image.toByteArray();
    }

    @Test
    public void updateUploadsTheNewerImage() throws Exception {
        byte[] image = update();
        assertEquals(54, image.length);
        assertArrayEquals(image, stand.image);
        assertEquals(R.drawable.ic_green, state(1));
        assertEquals("Выбрать устройство…", text(2, R.id.text_caption));
    }

    @Test
    public void updateRestartsOnFcResendsOnNoPowerAndStopsOn8F() throws Exception {
        // Four replies are queued for successive chunks; the first upload must still end with the
        // whole padded image on the stand.
        stand.chunkReplies.add(new byte[]{(byte) 0x8E, (byte) 0xDD});
        stand.chunkReplies.add(new byte[]{(byte) 0x8E, (byte) 0xFC});
        stand.chunkReplies.add(new byte[]{(byte) 0x8E, (byte) 0xDD});
        stand.chunkReplies.add(new byte[]{(byte) 0x8E, (byte) 0xFF});
        assertArrayEquals(update(), stand.image);
        // Cleared, and the sensor disconnected, so that the second update() starts from a fresh
        // connection.
        stand.image = null;
        click(row(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Once this reply starting with 0x8F is used up, the test expects no image on the stand.
        stand.chunkReplies.add(new byte[]{(byte) 0x8F, (byte) 0xDD});
        update();
        assertTrue(stand.chunkReplies.isEmpty());
        assertNull(stand.image);
    }
}
