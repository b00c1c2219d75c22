/*
 * Holds the views of one device row, found by id once in the constructor so that binding and the
 * click handlers reuse them without further searches. The adapter writes the caption, battery and
 * signal text and the state image, and switches the two buttons between shown and hidden.
 */
package ru.rl.kidslabandroid.ble;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.rl.releonkidslab3.R;

class DeviceViewHolder extends RecyclerView.ViewHolder
{
    TextView caption;

    TextView batteryLevel;
    TextView rssi;

    ImageView stateImage;

    Button updateFirmwareButton;
    Button testButton;

    DeviceViewHolder(View view)
    {
        super(view);

        this.caption = (TextView) view.findViewById(R.id.text_caption);

        this.batteryLevel = (TextView) view.findViewById(R.id.text_battery_level);
        this.rssi = (TextView) view.findViewById(R.id.text_rssi);

        this.stateImage = (ImageView) view.findViewById(R.id.image_state);
        this.updateFirmwareButton = (Button) view.findViewById(R.id.button_update_firmware);
        this.testButton = (Button) view.findViewById(R.id.button_test);
    }
}
