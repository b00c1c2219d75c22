/*
 * Feeds a RecyclerView from a list of DeviceItem, using a header layout for title-only items and a
 * device layout for the rest. On a device row, a tap on the row connects or disconnects, and the
 * test and firmware buttons pass the device id to the listener. Each click handler ignores taps
 * while the attached RecyclerView is disabled, while the holder has no adapter position, or while
 * the item has no device. The row's state image and button visibility follow the device's
 * ConnectionState on each bind.
 */
package ru.rl.kidslabandroid.ble;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.sensor.BleDevice;
import app.ble.state.ConnectionState;

import java.util.List;
import java.util.UUID;

import ru.rl.releonkidslab3.R;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder >
{
    /**
     * Held by reference and not copied, so RecyclerView positions index straight into the caller's
     * list.
     */
    private List<DeviceItem> devices;
    private RecyclerView recyclerView;
    /**
     * Public and possibly null; every action checks for null and then does nothing.
     */
    public DeviceActionListener listener;

    public DeviceListAdapter(List<DeviceItem> devices)
    {
        this.devices = devices;
    }

    /**
     * Chooses the action from the current state: CONNECTED sends disconnect and NOT_CONNECTED
     * sends connect. Any other state, such as CONNECTING, sends nothing, so a second tap while
     * connecting has no effect.
     */
    private void toggleConnection(int position)
    {
        if (this.listener == null) {
            return;
        }

        DeviceItem deviceItem = this.devices.get(position);

        if (deviceItem == null) {
            return;
        }

        BleDevice device = deviceItem.device;

        if (device == null) {
            return;
        }

        if (device.getState() == ConnectionState.CONNECTED) {
            this.listener.disconnect(deviceItem.device.getUuid());
        }
        else if (deviceItem.device.getState() == ConnectionState.NOT_CONNECTED) {
            this.listener.connect(deviceItem.device.getUuid());
        }
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the click handlers can check isEnabled and ignore taps while the list is
        // disabled.
        this.recyclerView = recyclerView;
    }

    // 0 = header row, 1 = device row
    @Override
    public int getItemViewType(int position)
    {
        if (this.devices.get(position).isHeader()) {
            return 0;
        }
        else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Any view type other than 0 builds a device row.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_desktop_ble_header, parent, false);
            return new HeaderViewHolder(view);
        }
        else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_desktop_ble_device, parent, false);
            final DeviceViewHolder holder = new DeviceViewHolder(view);

            // Listeners are attached once, when the holder is created, not on each bind. The
            // position is read at click time through getAdapterPosition because the holder is
            // reused for other items.
            holder.testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!recyclerView.isEnabled()) {
                        return;
                    }
                    int position = holder.getAdapterPosition();
                    // NO_POSITION comes back while the item is being removed or a layout is
                    // pending, so the tap is dropped.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    if (DeviceListAdapter.this.listener == null) {
                        return;
                    }

                    DeviceItem item = devices.get(position);

                    if (item == null || item.device == null) {
                        return;
                    }

                    DeviceListAdapter.this.listener.test(item.getDeviceId());
                }
            });

            holder.updateFirmwareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!recyclerView.isEnabled()) {
                        return;
                    }
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    if (DeviceListAdapter.this.listener == null) {
                        return;
                    }

                    DeviceItem item = devices.get(position);

                    if (item == null || item.device == null) {
                        return;
                    }

                    DeviceListAdapter.this.listener.updateFirmware(item.getDeviceId());
                }
            });

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (!recyclerView.isEnabled()) {
                        return;
                    }
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // toggleConnection repeats the listener and device checks itself.
                    toggleConnection(position);
                }
            });

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder innerHolder, int position)
    {
        if (innerHolder instanceof DeviceViewHolder) {
            DeviceViewHolder holder = (DeviceViewHolder) innerHolder;

            holder.caption.setText(this.devices.get(position).getCaption());
            holder.batteryLevel.setText(this.devices.get(position).getBatteryLevel());
            holder.rssi.setText(this.devices.get(position).getRssi());

            // Only items with a device reach this branch, because view type 1 is used only for
            // non-header items. For example, a CONNECTED device that is updatable gets the green
            // image with both buttons shown.
            switch (this.devices.get(position).device.getState())
            {
                case NOT_CONNECTED:
                    holder.stateImage.setImageResource(R.drawable.ic_gray);
                    // INVISIBLE keeps the test button's space in the layout, while GONE removes
                    // the firmware button entirely.
                    holder.testButton.setVisibility(View.INVISIBLE);
                    holder.updateFirmwareButton.setVisibility(View.GONE);
                    break;
                case CONNECTED:
                    holder.stateImage.setImageResource(R.drawable.ic_green);
                    holder.testButton.setVisibility(View.VISIBLE);
                    if (devices.get(position).device.isUpdatable()) {
                        holder.updateFirmwareButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.updateFirmwareButton.setVisibility(View.GONE);
                    }
                    break;
                case CONNECTING:
                    holder.stateImage.setImageResource(R.drawable.ic_blue);
                    holder.testButton.setVisibility(View.VISIBLE);
                    holder.updateFirmwareButton.setVisibility(View.GONE);
                    break;
                // Any state not named above shows the same blue image as CONNECTING but hides the
                // test button.
                default:
                    holder.stateImage.setImageResource(R.drawable.ic_blue);
                    holder.testButton.setVisibility(View.INVISIBLE);
                    holder.updateFirmwareButton.setVisibility(View.GONE);
                    break;
            }
        }
        else if (innerHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) innerHolder;

            holder.caption.setText(this.devices.get(position).getCaption());
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Cleared so the adapter does not keep the detached view.
        this.recyclerView = null;
    }

    /**
     * Implemented by the owner of the list; each call receives the UUID of the tapped device.
     */
    public interface DeviceActionListener
    {
        void connect(UUID deviceId);

        void disconnect(UUID deviceId);

        void test(UUID deviceId);

        void updateFirmware(UUID deviceId);
    }
}
