// The app's start here: runs the real MainActivity under Robolectric (its host on this machine),
// prints the texts on the screen and writes the screen to target/screen.png. A HID sensor box and
// its 0xffff variant are plugged in before the start, the oscilloscope and the measurement device
// after it (stand-ins from stubs/test/devices); the sensors the app found are printed. Then the BLE
// stand-in is offered to the search of the BLE device screen (target/screen-ble.png) and the sensor
// list is opened (target/screen-sensors.png).
// Run by: mvn -B -ntp test -Dtest=StartApp (the ordinary test run leaves it out).
package ru.rl.kidslabandroid;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowLooper;

import app.ble.state.TransportType;
import app.sensor.BleSensorStandIn;
import app.sensor.Sensor;
import devices.HidBox;
import devices.MeasDevice;
import devices.Oscilloscope;
import devices.UsbStandIn;

import ru.rl.releonkidslab3.R;

/**
 * One test drives the app. Devices are registered before setup() or announced afterwards by an
 * attach intent, and awaitSearches() joins the app's search threads by name. show() settles the
 * main looper, lays the decor view out at 1280×720, prints visible texts and saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = {UsbStandIn.Connection.class, UsbStandIn.Request.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        HidBox box = new HidBox(false, 0x0204, 10, "HB000001");
        box.slot(0, 0x0301, 0.1, 0);
        box.slot(1, 0x0401, 0.1, 0);
        HidBox variant = new HidBox(true, 0x0201, 10, "HB000002");
        variant.slot(0, 0x0101, 0.01, 0);
        box.plugIn(RuntimeEnvironment.getApplication(), true);
        variant.plugIn(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitSearches();
        new Oscilloscope("oscill_v1", "OS000001").plugIn(RuntimeEnvironment.getApplication(), true);
        new MeasDevice(0x0483, 0x5740, "generator_1", "MD000001").plugIn(RuntimeEnvironment.getApplication(), true);
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        awaitSearches();
        for (Sensor sensor : controller.get().deviceManager.findSensors(true, false, TransportType.ANY))
            System.out.println("sensor: " + sensor.getDeviceType() + " " + sensor.getTitle());
        MainActivity activity = controller.get();
        show(activity, "target/screen.png");
        // The BLE sensor stand-in advertises to the search of "Беспроводные датчики".
        ((ViewGroup) activity.findViewById(R.id.first_page)).getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        // Answers the permission request as granted (0 is PERMISSION_GRANTED) without any dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        activity.findViewById(R.id.button_search).performClick();
        new BleSensorStandIn("Force", "0042", "1117").advertise();
        ShadowLooper.idleMainLooper();
        show(activity, "target/screen-ble.png");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) activity.findViewById(R.id.first_page)).getChildAt(3).performClick();
        show(activity, "target/screen-sensors.png");
    }

    // Joins only threads alive at this call, each for at most 20 s.
    private static void awaitSearches() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().matches("Start(Hid|Osc)Search.*|CheckForChangeMEAS.*"))
                t.join(20000);
    }

    static void show(MainActivity activity, String png) throws Exception {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("| " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
