/*
 * Lists the sensors the device manager reports as tappable rows, and a tap opens the data screen
 * of the page that owns that sensor. The list is rebuilt from scratch when the view is created and
 * on every device update or removal, with those rebuilds posted to the UI thread. sensorSource
 * comes from newInstance or, for a recreated fragment, from the activity.
 */
package ru.rl.kidslabandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sensor.DeviceManager;
import app.sensor.Sensor;
import app.ble.state.TransportType;

import ru.rl.releonkidslab3.R;

import java.util.List;

public class SensorListFragment extends BaseDeviceFragment
{
    DeviceManager sensorSource = null;

    public static SensorListFragment newInstance(DeviceManager sensorSource) {
        SensorListFragment fragment = new SensorListFragment();
        fragment.sensorSource = sensorSource;
        return fragment;
    }

    RelativeLayout rootLayout;
    LinearLayout sensorList;

    /**
     * Appends a full-width line one pixel high; the list gets one before the first row and one
     * after each row.
     */
    public static void addSeparator(Activity activity, LinearLayout panel)
    {
        View separator = new View(activity);
        separator.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        separator.setBackgroundColor(Color.parseColor("#53595C"));
        panel.addView(separator);
    }

    /**
     * Returns early when detached from an activity, since inflation and resource lookup need one.
     * Each call clears the list first, so repeated calls never duplicate rows; an empty sensor
     * list leaves only the top separator.
     */
    private void populateSensors() {
        if (getActivity() == null)
            return;

        LayoutInflater  layoutInflater
                = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater == null)
            return;

        List< Sensor > devices = sensorSource.findSensors(true, false, TransportType.ANY);
        sensorList.removeAllViews();

        addSeparator(getActivity(), sensorList);

        for (final Sensor sensor : devices)
        {
            // Inflated with no parent, so the layout params are set here: full width and a fixed
            // height of 70 pixels.
            LinearLayout v = (LinearLayout)layoutInflater.inflate(R.layout.universal_page_sensor, null);
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 70));

            ((TextView) v.findViewById(R.id.caption)).setText(sensor.getTitle());

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            // The icon drawable is looked up by name, "ic_" followed by the sensor's icon name.
            int picResId = getActivity().getResources().getIdentifier("ic_" + sensor.getIconName(), "drawable", getActivity().getPackageName());
            icon.setImageResource(picResId);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(getActivity() instanceof MainActivity))
                        return;

                    // The activity maps the sensor to its page config, and that page and the
                    // sensor go to the data screen together.
                    Settings.SettingsPage ownerPageConfig = ((MainActivity) getActivity()).findProject(sensor);
                    ((MainActivity) getActivity()).showDataScreenFor(ownerPageConfig, sensor);
                }
            });

            sensorList.addView(v);

            addSeparator(getActivity(), sensorList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.universal_page, container, false);

        sensorList = rootLayout.findViewById(R.id.sensor_list);

        // A fragment the system recreated has no source of its own: it takes the activity's.
        if (sensorSource == null && getActivity() instanceof MainActivity)
            sensorSource = ((MainActivity) getActivity()).deviceManager;

        View previousButton = rootLayout.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!(getActivity() instanceof MainActivity))
                    return;

                ((MainActivity) getActivity()).showProjectScreen();
            }
        });

        populateSensors();

        return rootLayout;
    }

    @Override
    public void onDeviceUpdated(Sensor sensor)
    {
        // Skipped once detached; the rebuild itself runs on the UI thread because it changes
        // views.
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                populateSensors();
            }
        });
    }

    @Override
    public void onDeviceRemoved(Sensor sensor)
    {
        // As with updates, any removal rebuilds the whole list.
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                populateSensors();
            }
        });
    }
}
