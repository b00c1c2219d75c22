package ru.rl.kidslabandroid;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.g1;
import android.support.v7.widget.l0;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.sensor.BleDevice;
import app.sensor.DeviceManager;
import app.sensor.Sensor;
import app.ble.state.ConnectionState;
import ru.rl.kidslabandroid.ble.DeviceItem;
import ru.rl.kidslabandroid.ble.DeviceListAdapter;
import ru.rl.releonkidslab3.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Shows found BLE devices in one list split by two header rows: connectedHeader first, then
 * connected or connecting devices, then selectHeader, then all other devices. Row actions arrive
 * through the ItemActionListener methods and are passed on to listener.
 */
public class DeviceSearchFragment extends BaseDeviceFragment implements DeviceListAdapter.ItemActionListener {
    private DeviceManager service;
    private ArrayList<DeviceItem> devices;
    private RecyclerView devicesView;
    private Button scanButton;
    private AnimationDrawable scanAnimation;
    private DeviceActionListener listener;
    private DeviceItem selectHeader;
    private DeviceItem connectedHeader;

    /**
     * service is assigned only here; with a null service c(Bundle) skips the Bluetooth setup.
     */
    public static DeviceSearchFragment newInstance(DeviceManager service) {
        DeviceSearchFragment result = new DeviceSearchFragment();
        result.service = service;
        return result;
    }

    @Override
    public void K() {
        super.K();
        scanAnimation = null;
    }

    @Override
    public void N() {
        super.N();
        if(listener != null)
            listener.stopScan();
    }

    @Override
    public void O() {
        super.O();
        // listener is set only when d() implements DeviceActionListener; otherwise it stays null
        // and every forwarded action and scan request is dropped.
        if (d() instanceof DeviceActionListener)
        listener = (DeviceActionListener) d();
    }

    @Override
    public void P() {
        super.P();
        listener = null;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_ble, container, false);
        scanButton = result.findViewById(R.id.button_search);
        Button updateButton = result.findViewById(R.id.button_reload);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops every device row but keeps both headers, so a new scan starts from an
                // empty list with its two sections intact.
                Iterator<DeviceItem> iterator = devices.iterator();
                while(iterator.hasNext()) {
                    if(!iterator.next().isHeader())
                        iterator.remove();
                }
                devicesView.getAdapter().c();
                if(listener != null)
                    listener.startScan();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.stopScan();
            }
        });

        result.findViewById(R.id.previous_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (d() instanceof MainActivity)
                    ((MainActivity) d()).showProjectScreen();
            }
        });

        // The list is built from both header fields, so c(Bundle) must have created them first;
        // otherwise it starts with two null items.
        devices = new ArrayList<>();
        devices.add(connectedHeader);
        devices.add(selectHeader);
        devicesView = result.findViewById(R.id.recycler_devices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(d());
        devicesView.setLayoutManager(layoutManager);
        DeviceListAdapter adapter = new DeviceListAdapter(devices);
        adapter.listener = this;
        devicesView.setAdapter(adapter);
        l0 divider = new l0(devicesView.getContext(), layoutManager.H());
        Drawable drawable = u().getDrawable(R.drawable.shape_line_separator);
        divider.a(drawable);
        devicesView.a(divider);
        ((g1) devicesView.getItemAnimator()).a(false);

        ImageView imageView = result.findViewById(R.id.anim_ble);
        imageView.setBackgroundResource(R.drawable.anim_ble);
        scanAnimation = (AnimationDrawable) imageView.getBackground();
        scanAnimation.selectDrawable(0);
        return result;
    }

    // Connected and connecting devices are kept above the select header, all others below it.
    public void updateDevice(final BleDevice device) {
        // Nothing is queued without a device or without d(); the list itself is only changed
        // inside the posted Runnable.
        if (device == null || d() == null)
            return;
        d().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = -1;
                boolean found = false;
                // Matches by getDeviceId() against getUuid(); index stays -1 when no row matches.
                for (int iIndex = 0; iIndex < devices.size(); iIndex++)
                    if (devices.get(iIndex).getDeviceId() == device.getUuid()) {
                        found = true;
                        index = iIndex;
                        break;
                    }
                // Rows between connectedHeader and this index form the connected section.
                int selectedIndex = devices.indexOf(selectHeader);
                if (!found) {
                    if ((device.getState() == ConnectionState.CONNECTED) || (device.getState() == ConnectionState.CONNECTING)) {
                        // Inserting at the header's index puts the new row directly above
                        // selectHeader, which shifts down by one.
                        devices.add(selectedIndex, new DeviceItem(device));
                        devicesView.getAdapter().d(selectedIndex);
                    } else if (device.getState() != ConnectionState.DELETED) {
                        devices.add(new DeviceItem(device));
                        devicesView.getAdapter().d(devices.size() - 1);
                    }
                } else {
                    // A listed device is removed when it is DELETED, or NOT_CONNECTED and not
                    // started; a started NOT_CONNECTED device stays and falls to the lower
                    // section.
                    if (((device.getState() == ConnectionState.NOT_CONNECTED) && !device.isStarted()) || (device.getState() == ConnectionState.DELETED)) {
                        devices.remove(index);
                        devicesView.getAdapter().e(index);
                    } else if ((device.getState() == ConnectionState.CONNECTED) || (device.getState() == ConnectionState.CONNECTING)) {
                        // index > selectedIndex means the row is still below the header. Removing
                        // it first leaves selectedIndex unchanged, so the row lands just above the
                        // header: with the header at 3 and the row at 5, the row moves to 3 and
                        // the header to 4.
                        if (index > selectedIndex) {
                            DeviceItem item = devices.get(index);
                            devices.remove(index);
                            devices.add(selectedIndex, item);
                            devicesView.getAdapter().a(index, selectedIndex);
                        } else
                            devicesView.getAdapter().c(index);
                    } else {
                        // A row in the connected section that is no longer connected or connecting
                        // moves to the end of the list, below selectHeader.
                        if (index < selectedIndex) {
                            DeviceItem item = devices.get(index);
                            devices.remove(index);
                            devices.add(item);
                            devicesView.getAdapter().a(index, devices.size() - 1);
                            devicesView.getAdapter().c(devices.size() - 1);
                        } else
                            devicesView.getAdapter().c(index);
                    }
                }
            }
        });
    }

    @Override
    public void select(UUID id) {
        if (listener == null)
            return;
        listener.select(id);
    }

    @Override
    public void test(UUID id) {
        if (listener == null)
            return;
        listener.test(id);
    }

    /**
     * The disconnect action is passed on as unselect.
     */
    @Override
    public void disconnect(UUID id) {
        if (listener == null)
            return;
        listener.unselect(id);
    }

    @Override
    public void connect(UUID id) {
        if (listener == null)
            return;
        listener.connect(id);
    }


    @Override
    public void onDeviceUpdated(Sensor device) {

    }

    @Override
    public void onDeviceRemoved(Sensor device) {

    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        selectHeader = new DeviceItem("Выбрать устройство…");
        connectedHeader = new DeviceItem("Подключенные устройства:");
        // Setup runs only when service is non-null and reports OFF; any other state leaves
        // Bluetooth and permissions untouched.
        if ((service == null) || (service.getState() != DeviceManager.ManagerState.OFF)) return;
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
        final android.support.v4.app.f activity = d();
        if (activity == null) return;
        // Without coarse location granted, a request with code 1 is made and service.init() is not
        // called here.
        if (a.b.f.a.a_2.a(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            android.support.v4.app.a_2.a(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        else
            service.init();
    }

    @Override
    public android.animation.Animator b(int transit, boolean enter, int nextAnim) {
        // When s(), or the s() of s(), reports F(), a 500 ms animation from alpha 1 to 1 replaces
        // the default, keeping this view fully opaque for that time.
        if ((s() != null) && (s().F() || (s().s() != null) && s().s().F())) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(z(), "alpha", 1f, 1f);
            anim.setDuration(500);
            return anim;
        }
        return super.b(transit, enter, nextAnim);
    }

    // true stops the search animation, false starts it.
    public void setScanning(boolean enabled) {
        if (scanAnimation != null) {
            if (enabled) {
                scanAnimation.stop();
                // The stopped animation shows frame 4 or 0 depending on hasConnectedBle(); the
                // frame is only chosen when d() is a MainActivity.
                if (d() instanceof MainActivity)
                    scanAnimation.selectDrawable(service.hasConnectedBle() ? 4 : 0);
            } else
                scanAnimation.start();
        }
        if (scanButton != null)
            PageUtils.applyState(scanButton, enabled);
        if(devicesView != null)
            PageUtils.applyState(devicesView, enabled);

    }
}
