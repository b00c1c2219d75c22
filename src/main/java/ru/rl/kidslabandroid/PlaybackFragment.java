/*
 * Plays back a sensor page: a fixed-rate timer ticks every period milliseconds off the UI thread,
 * turns the time since startTime into whole steps, asks the device for a value in each step window
 * and posts the text, index and image updates to the UI thread. When paused, the arrow buttons
 * walk page.dataString by hand instead. startTimer, pauseTimer and stopTimer share state, timer,
 * startTime, elapsed and the tickRunning flag. Device callbacks are likewise moved onto the UI
 * thread before they touch device or the controls.
 */
package ru.rl.kidslabandroid;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sensor.CurveData;
import app.sensor.DeviceConfig;
import app.sensor.DeviceManager;
import app.sensor.Sensor;

import ru.rl.kidslabandroid.PageUtils.PlayState;
import ru.rl.releonkidslab3.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import static ru.rl.kidslabandroid.PageUtils.setEnabledAndFade;

public class PlaybackFragment extends DevicePageFragment
{
    private TextView captionView;
    private ImageView previousView, playView, nextView;
    private ImageView iconView;
    private ImageView additionalIconView;
    private ImageView photoView;
    private TextView valueView;
    private LinearLayout rootLayout;
    private DeviceManager sensorSource;

    /**
     * Index into page.dataString that picks the images and caption; it starts at the last entry
     * and is moved by the arrow buttons or matched from the played value.
     */
    private int currentIndex = 0;
    /**
     * Latest value as text with a comma as decimal separator, so every parse swaps it back to a
     * dot first.
     */
    private String currentValue = "";

    private PlayState state = PlayState.pause;

    private Timer timer;
    private TimerTask timerTask;

    private Date startTime;

    /**
     * Set while a tick body runs; volatile so that stopTimer, on another thread, sees the change.
     */
    private volatile boolean tickRunning = false;
    /**
     * elapsed and lastElapsed are playback seconds, step is the window length in seconds and
     * period is the tick interval in milliseconds.
     */
    private double elapsed = 0.0;
    private double lastElapsed = 0.0;
    private double step = 0.5;
    private int period = 500;

    private TimerTask createTimerTask(final int period) {
        return new TimerTask()
        {
            @Override
            public void run() {
                tickRunning = true;
                try
                {
                    // With no devices left, playback stops by itself, the source is resumed and
                    // the controls go back to the paused look. The tick clears its own flag first,
                    // so stopTimer does not wait for it, and the controls change on the UI thread.
                    if (sensorSource.countActiveSensors() == 0)
                    {
                        tickRunning = false;
                        stopTimer();
                        sensorSource.resume();
                        state = PlayState.pause;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                updateControls();
                            }
                        });
                        return;
                    }

                    Date d = new Date(new Date().getTime() - startTime.getTime());
                    // Floors to whole steps: 1730 ms with step 0.5 gives 3.46, cast to 3, times
                    // 0.5 is 1.5 seconds; the BigDecimal pass then rounds to two decimals.
                    elapsed = (int)(d.getTime() / 1000.0 / step) * step;
                    elapsed = new BigDecimal(elapsed).setScale(2, RoundingMode.HALF_UP).doubleValue();

                    // With period 500, 1730 ms snaps to 500 * 3 / 1000 = 1.5; lastElapsed is left
                    // alone on this path.
                    if (elapsed - lastElapsed <= 0.001)
                    {
                        // No full step has passed yet: snap the elapsed time to the timer period
                        elapsed = new BigDecimal(period * (int)(d.getTime() / period) / 1000.0).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    }
                    else
                    {
                        // Walks each whole window between the last handled time and now:
                        // lastElapsed 1.0 and elapsed 2.0 give i = 1.0 and 1.5, that is the
                        // windows 1.0 to 1.5 and 1.5 to 2.0, and the value of the last window is
                        // what stays in currentValue.
                        for (double i = lastElapsed; (i - elapsed + step) < 0.001; i += step) {
                            // A missing or disconnected device skips the window, but lastElapsed
                            // still advances below, so skipped windows are not read later.
                            if (device == null || !device.isConnected())
                                continue;

                            CurveData curveData = new CurveData(new double[0], i, i + step, step, false);

                            // On the X axis the angle is read directly; adding 360 before the
                            // modulo maps angles from -360 up into the 0 to 360 range, e.g. -90
                            // becomes 270, while 0 to 359 stay as they are.
                            if (device.getAxis() == DeviceConfig.CompassAxis.X) {
                                double v = device.getAngle();
                                if (v < 360)
                                    v += 360;
                                v = v % 360;
                                currentValue = String.valueOf(v).replace('.', ',');
                            } else {
                                currentValue = device.formatValue(curveData);
                            }
                        }

                        // Only advanced after at least one full step, so a tick that took the
                        // snapping path leaves the same range for the next tick.
                        lastElapsed = elapsed;

                        try
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    updateValueText();
                                    updateIndexFromValue();
                                    updateImages();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failing tick is only logged, and the next scheduled tick runs as usual.
                    Log.d("ContentValues", "timer tick exception = " + e.getMessage());
                }

                // Cleared on every path except the early return, which clears it itself, so the
                // wait in stopTimer can end.
                tickRunning = false;
            }
        };
    }

    /**
     * Cancelling the Timer stops future ticks but not one already running, so it polls tickRunning
     * every 10 ms; after 100 polls, about one second, it cancels the task and returns early with
     * the timer field still set. Otherwise timer ends up null, which the play button needs before
     * it will start again.
     */
    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
        }

        int counter = 0;
        while (tickRunning)
        {
            counter++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (counter == 100)
            {
                if (timerTask != null)
                {
                    timerTask.cancel();
                    return;
                }
            }
        }

        timer = null;
    }

    /**
     * Backdates startTime by the current elapsed so that a resumed playback counts on from where
     * it paused: elapsed 2.5 subtracts 2 seconds and 500 milliseconds.
     */
    private void startTimer()
    {
        state = PlayState.start;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, -1 * (int)elapsed);
        cal.add(Calendar.MILLISECOND, -1 * (int)(elapsed * 1000 % 1000));

        timerTask = createTimerTask(period);

        startTime = cal.getTime();
        timer = new Timer();

        // The source is given the elapsed time before the first tick is scheduled; pauseTimer and
        // onDestroyView call resume on it.
        sensorSource.shutdown(elapsed);

        // The first tick comes after one period, then one every period milliseconds on the Timer's
        // own thread.
        timer.scheduleAtFixedRate(timerTask, period, period);
    }

    private void pauseTimer()
    {
        state = PlayState.pause;

        stopTimer();
        if (sensorSource != null)
            sensorSource.resume();
    }

    /**
     * Picks the first entry whose value is below the played value, else the last entry: with
     * values 30, 20, 10, a value of 25 gives index 1, 35 gives 0, and 5 matches none and falls
     * back to index 2. Unparsable text, such as an empty value, leaves the index unchanged.
     */
    private void updateIndexFromValue()
    {
        try
        {
            double v = Double.parseDouble(currentValue.replace(',', '.'));

            for (int i = 0; i < page.dataString.size(); i++)
            {
                if (page.dataString.get(i).value < v)
                {
                    currentIndex = i;
                    return;
                }
            }
            currentIndex = page.dataString.size() - 1;
        }
        catch (NumberFormatException exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The fields are set directly, not through arguments, so page, device and sensorSource exist
     * only on an instance built here.
     */
    public static PlaybackFragment newInstance(Settings.SettingsPage p, DeviceManager sensorSource, Sensor device) {
        PlaybackFragment fragment = new PlaybackFragment();
        fragment.page = p;
        fragment.device = device;
        fragment.sensorSource = sensorSource;
        return fragment;
    }

    @Override
    public void onDestroyView()
    {
        // Ticks are stopped first, then the source gets the same resume call as on pause.
        stopTimer();
        if (sensorSource != null)
            sensorSource.resume();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.third_page, container, false);

        // Without a page, the bare layout is returned with no listeners or values set.
        if (page == null)
            return rootLayout;

        rootLayout.setBackgroundColor(Color.parseColor(page.background));
        rootLayout.setOnTouchListener(new SwipeTouchListener(getActivity())
        {
            @Override
            public void onSwipeUp() {}

            @Override
            public void onSwipeDown() {}

            @Override
            public void onSwipeLeft()
            {
                // Compass pages lead on to the project screen and other pages to their data
                // screen; swiping right goes back to the connect screen, like the previous button.
                if (page.description.equals("compass"))
                {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity)getActivity()).showProjectScreen();
                }
                else
                {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) (getActivity())).showDataScreen(page);
                }
            }

            @Override
            public void onSwipeRight()
            {
                ((MainActivity)getActivity()).showConnectScreen(page);
            }
        });

        View previousButton = rootLayout.findViewById(R.id.third_page_previous_button);
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showConnectScreen(page);
            }
        });

        View nextButton = rootLayout.findViewById(R.id.third_page_next_button);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!(getActivity() instanceof MainActivity))
                    return;

                if (page.description.equals("compass"))
                    ((MainActivity)(getActivity())).showProjectScreen();
                else
                {
                    ((MainActivity) (getActivity())).showDataScreen(page);
                }
            }
        });

        iconView = rootLayout.findViewById(R.id.third_page_icon);

        if (page.description.equals("compass"))
        {
            iconView.setBackgroundResource(R.drawable.pic_page2_compass_compas1);
            additionalIconView = rootLayout.findViewById(R.id.third_page_icon_additional);
            additionalIconView.setVisibility(View.VISIBLE);
            additionalIconView.setBackgroundResource(R.drawable.pic_page2_compass_compas2);
        }

        photoView = rootLayout.findViewById(R.id.third_page_full_photo);

        previousView = rootLayout.findViewById(R.id.third_page_previous);
        playView = rootLayout.findViewById(R.id.third_page_play);
        nextView = rootLayout.findViewById(R.id.third_page_next);
        valueView = rootLayout.findViewById(R.id.third_page_value);
        captionView = rootLayout.findViewById(R.id.third_page_full_photo_caption);

        TextView captionLabel = rootLayout.findViewById(R.id.third_page_caption);
        captionLabel.setText(page.caption);

        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting needs both the paused state and no timer object; pausing needs only the
                // started state.
                if (state == PlayState.pause && timer == null)
                    startTimer();
                else if (state == PlayState.start)
                    pauseTimer();

                updateControls();
            }
        });

        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button moves toward the end of page.dataString and stops at the last entry;
                // the value shown is the entry's own value, not a device reading.
                if (currentIndex >= page.dataString.size() - 1)
                    return;
                
                currentIndex++;
                currentValue = String.valueOf(page.dataString.get(currentIndex).value).replace('.', ',');
                updateValueText();
                updateImages();
                updateControls();
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves toward index 0 and stops there, again showing the entry's stored value.
                if (currentIndex <= 0)
                    return;
                
                currentIndex--;
                currentValue = String.valueOf(page.dataString.get(currentIndex).value).replace('.', ',');
                updateValueText();
                updateImages();
                updateControls();
            }
        });

        // Starts at the last entry, where updateControls disables the previous button.
        currentIndex = page.dataString.size() - 1;

        updateValueText();

        updateImages();

        updateControls();

        return rootLayout;
    }

    @Override
    public void onDeviceUpdated(Sensor sensor)
    {
        try
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The first sensor to arrive is adopted, and an update for the same id is
                    // ignored; a different sensor during playback pauses and restarts the timer,
                    // so the source gets resume and then shutdown again with the new device in
                    // place.
                    if (device == null)
                    {
                        device = sensor;
                        updateControls();
                        updateValueText();
                        return;
                    }

                    if (device.id == sensor.id)
                        return;

                    if (state == PlayState.start)
                    {
                        pauseTimer();
                        device = sensor;
                        startTimer();
                    }
                    else
                        device = sensor;
                }
            });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public void onDeviceRemoved(Sensor sensor)
    {
        try
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stops playback and drops the device; updateControls then disables play,
                    // because device is null.
                    pauseTimer();
                    device = null;
                    updateControls();
                }
            });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * When paused, play is enabled only with a device; at the last index previous is off and next
     * is on, at index 0 previous is on and next is off, and in between both are on. While playing,
     * both arrows are off and play shows the pause icon.
     */
    public void updateControls()
    {
        switch (state)
        {
            case pause:
                playView.setImageResource(R.drawable.ic_play);
                setEnabledAndFade(playView, device != null);

                if (currentIndex == page.dataString.size() - 1)
                {
                    setEnabledAndFade(previousView, false);
                }
                else if (currentIndex == 0)
                {
                    setEnabledAndFade(previousView, true);
                    setEnabledAndFade(nextView, false);
                    break;
                }
                else
                {
                    setEnabledAndFade(previousView, true);
                }
                setEnabledAndFade(nextView, true);
                break;
            case start:
                playView.setImageResource(R.drawable.ic_pause);
                setEnabledAndFade(previousView, false);
                setEnabledAndFade(nextView, false);
                break;
        }
    }

    /**
     * Compass pages rotate the needle image by the value in degrees, falling back to 0 on empty or
     * unparsable text, while other pages swap the small icon. Both kinds take the large photo and
     * caption from the current entry, with drawable names built from page.description and the
     * entry's picture names. Any failure, such as an index outside the list, is printed, and the
     * remaining steps are skipped.
     */
    public void updateImages()
    {
        try
        {
            if (page.description.equals("compass"))
            {
                if (!currentValue.isEmpty())
                {
                    try
                    {
                        additionalIconView.setRotation(Float.parseFloat(currentValue.replace(',', '.')));
                    }
                    catch (NumberFormatException exception)
                    {
                        additionalIconView.setRotation(0);
                        exception.printStackTrace();
                    }
                }
                else
                    additionalIconView.setRotation(0);
            }
            else
            {
                int smallResId = getResources().getIdentifier("pic_page2_" + page.description + "_" + page.dataString.get(currentIndex).smallPicture, "drawable", getActivity().getPackageName());
                iconView.setImageResource(smallResId);
            }

            int resId = getResources().getIdentifier("pic_page3_" + page.description + "_" + page.dataString.get(currentIndex).picture, "drawable", getActivity().getPackageName());
            photoView.setImageResource(resId);

            captionView.setText(page.dataString.get(currentIndex).caption);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The value is followed by the page's unit and an empty value clears the text; with no device,
     * a prompt to connect one is shown instead.
     */
    public void updateValueText()
    {
        if (device != null)
        {
            if (currentValue.isEmpty())
                valueView.setText("");
            else
                valueView.setText(currentValue + " " + page.si);
        }
        else
        {
            valueView.setText("Подключите устройство!");
        }
    }
}
