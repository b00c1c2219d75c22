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
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.SimpleItemAnimator;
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
 * through the DeviceActionListener methods and are passed on to listener.
 */
public class DeviceSearchFragment extends BaseDeviceFragment implements DeviceListAdapter.DeviceActionListener {
    private DeviceManager service;
    private ArrayList<DeviceItem> devices;
    private RecyclerView devicesView;
    private Button scanButton;
    private AnimationDrawable scanAnimation;
    private DeviceActionListener listener;
    private DeviceItem selectHeader;
    private DeviceItem connectedHeader;

    /**
     * service is assigned only here; with a null service onCreate skips the Bluetooth setup.
     */
    public static DeviceSearchFragment newInstance(DeviceManager service) {
        DeviceSearchFragment result = new DeviceSearchFragment();
        result.service = service;
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        scanAnimation = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(listener != null)
            listener.stopScan();
    }

    @Override
    public void onStart() {
        super.onStart();
        // listener is set only when getActivity() implements DeviceActionListener; otherwise it
        // stays null and every forwarded action and scan request is dropped.
        if (getActivity() instanceof DeviceActionListener)
        listener = (DeviceActionListener) getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_ble, container, false);
        scanButton = result.findViewById(R.id.button_search);
        Button reloadButton = result.findViewById(R.id.button_reload);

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
                devicesView.getAdapter().notifyDataSetChanged();
                if(listener != null)
                    listener.startScan();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.stopScan();
            }
        });

        result.findViewById(R.id.previous_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showProjectScreen();
            }
        });

        // The list is built from both header fields, so onCreate must have created them first;
        // otherwise it starts with two null items.
        devices = new ArrayList<>();
        devices.add(connectedHeader);
        devices.add(selectHeader);
        devicesView = result.findViewById(R.id.recycler_devices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        devicesView.setLayoutManager(layoutManager);
        DeviceListAdapter adapter = new DeviceListAdapter(devices);
        adapter.listener = this;
        devicesView.setAdapter(adapter);
        DividerItemDecoration divider = new DividerItemDecoration(devicesView.getContext(), layoutManager.getOrientation());
        Drawable drawable = getResources().getDrawable(R.drawable.shape_line_separator);
        divider.setDrawable(drawable);
        devicesView.addItemDecoration(divider);
        ((SimpleItemAnimator) devicesView.getItemAnimator()).setSupportsChangeAnimations(false);

        ImageView imageView = result.findViewById(R.id.anim_ble);
        imageView.setBackgroundResource(R.drawable.anim_ble);
        scanAnimation = (AnimationDrawable) imageView.getBackground();
        scanAnimation.selectDrawable(0);
        return result;
    }

    // Connected and connecting devices are kept above the select header, all others below it.
    public void updateDevice(final BleDevice device) {
        // Nothing is queued without a device or without getActivity(); the list itself is only
        // changed inside the posted Runnable.
        if (device == null || getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = -1;
                boolean found = false;
                // Matches by getDeviceId() against getUuid(); index stays -1 when no row matches.
                for (int i = 0; i < devices.size(); i++)
                    if (devices.get(i).getDeviceId() == device.getUuid()) {
                        found = true;
                        index = i;
                        break;
                    }
                // Rows between connectedHeader and this index form the connected section.
                int selectHeaderIndex = devices.indexOf(selectHeader);
                if (!found) {
                    if ((device.getState() == ConnectionState.CONNECTED) || (device.getState() == ConnectionState.CONNECTING)) {
                        // Inserting at the header's index puts the new row directly above
                        // selectHeader, which shifts down by one.
                        devices.add(selectHeaderIndex, new DeviceItem(device));
                        devicesView.getAdapter().notifyItemInserted(selectHeaderIndex);
                    } else if (device.getState() != ConnectionState.DELETED) {
                        devices.add(new DeviceItem(device));
                        devicesView.getAdapter().notifyItemInserted(devices.size() - 1);
                    }
                } else {
                    // A listed device is removed when it is DELETED, or NOT_CONNECTED and not
                    // started; a started NOT_CONNECTED device stays and falls to the lower
                    // section.
                    if (((device.getState() == ConnectionState.NOT_CONNECTED) && !device.isStarted()) || (device.getState() == ConnectionState.DELETED)) {
                        devices.remove(index);
                        devicesView.getAdapter().notifyItemRemoved(index);
                    } else if ((device.getState() == ConnectionState.CONNECTED) || (device.getState() == ConnectionState.CONNECTING)) {
                        // index > selectHeaderIndex means the row is still below the header. Removing
                        // it first leaves selectHeaderIndex unchanged, so the row lands just above the
                        // header: with the header at 3 and the row at 5, the row moves to 3 and
                        // the header to 4.
                        if (index > selectHeaderIndex) {
                            DeviceItem item = devices.get(index);
                            devices.remove(index);
                            devices.add(selectHeaderIndex, item);
                            devicesView.getAdapter().notifyItemMoved(index, selectHeaderIndex);
                            devicesView.getAdapter().notifyItemChanged(selectHeaderIndex);
                        } else
                            devicesView.getAdapter().notifyItemChanged(index);
                    } else {
                        // A row in the connected section that is no longer connected or connecting
                        // moves to the end of the list, below selectHeader.
                        if (index < selectHeaderIndex) {
                            DeviceItem item = devices.get(index);
                            devices.remove(index);
                            devices.add(item);
                            devicesView.getAdapter().notifyItemMoved(index, devices.size() - 1);
                            devicesView.getAdapter().notifyItemChanged(devices.size() - 1);
                        } else
                            devicesView.getAdapter().notifyItemChanged(index);
                    }
                }
            }
        });
    }

    @Override
    public void updateFirmware(UUID id) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectHeader = new DeviceItem("Выбрать устройство…");
        connectedHeader = new DeviceItem("Подключенные устройства:");
        // Setup runs only when service is non-null and reports OFF; any other state leaves
        // Bluetooth and permissions untouched.
        if ((service == null) || (service.getState() != DeviceManager.ManagerState.OFF)) return;
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
        final android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Without coarse location granted, a request with code 1 is made and service.init() is not
        // called here.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        else
            service.init();
    }

    @Override
    public android.animation.Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // When the parent fragment, or its parent, is being removed, a 500 ms animation from
        // alpha 1 to 1 replaces the default, keeping this view fully opaque for that time.
        if ((getParentFragment() != null) && (getParentFragment().isRemoving() || (getParentFragment().getParentFragment() != null) && getParentFragment().getParentFragment().isRemoving())) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", 1f, 1f);
            anim.setDuration(500);
            return anim;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    // true stops the search animation, false starts it.
    public void setScanEnabled(boolean enabled) {
        if (scanAnimation != null) {
            if (enabled) {
                scanAnimation.stop();
                // The stopped animation shows frame 4 or 0 depending on hasConnectedBle(); the
                // frame is only chosen when getActivity() is a MainActivity.
                if (getActivity() instanceof MainActivity)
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
