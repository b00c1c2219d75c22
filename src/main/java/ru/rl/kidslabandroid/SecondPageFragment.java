/*
 * Shows a sensor reading in two side-by-side columns, each with a value, an icon picked from the
 * page's data table, and a photo card. A play button on either column starts one shared Timer
 * whose tick samples the device at half-second steps and writes the formatted reading into the
 * active column, with the view update posted to the UI thread. startTimer, stopTimer and
 * cancelTimer keep playState, the timer and the deviceManager shutdown/resume calls in step, while
 * the ticking flag lets cancelTimer wait for a tick in progress. Device callbacks swap or drop the
 * sensor and restart or stop the run.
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
import android.widget.ViewSwitcher;

import app.sensor.CurveData;
import app.sensor.DeviceConfig;
import app.sensor.DeviceManager;
import app.sensor.Sensor;

import ru.rl.releonkidslab3.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SecondPageFragment extends DevicePageFragment {

    /**
     * Holds the views of one column plus its current formatted value and its index into
     * page.dataString, which selects the icon, photo and caption shown.
     */
    private class ColumnHolder {
        int index = 0;
        String value = "";
        TextView valueView;
        ImageView playButton;
        ImageView pauseButton;
        LinearLayout layout;
        ImageView photoButton;
        ImageView photo;
        ImageView compassArrow;
        ImageView closeButton;
        TextView photoCaption;
        ViewSwitcher switcher;
        ImageView icon;
    }

    /**
     * Index 0 is the first_column layout and index 1 the second; both are filled in onCreateView
     * before any handler can reach them.
     */
    private ColumnHolder[] columns = new ColumnHolder[2];
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Backdated by the elapsed time in startTimer, so a resumed run keeps counting from where it
     * paused.
     */
    private Date startTime;
    private PageUtils.PlayState playState = PageUtils.PlayState.pause;
    private DeviceManager deviceManager = null;
    /**
     * Column that receives readings from the running tick; set by the last play or pause press.
     */
    private int activeColumn = 0;
    /**
     * True while a tick runs; cancelTimer polls it, so every exit path of the tick must clear it.
     */
    private volatile boolean ticking = false;
    private double elapsed = 0; //сек
    /**
     * Elapsed time up to which readings have already been formatted; the tick samples only once
     * elapsed has moved past it.
     */
    private double lastElapsed = 0;
    /**
     * Sampling step in seconds; elapsed is rounded down to a multiple of it.
     */
    private double step = 0.5;
    /**
     * Delay before the first tick and between ticks.
     */
    private int period = 500; //мсек

    /**
     * Sets page, device and manager directly on the instance; device may be null until
     * onDeviceUpdated supplies one.
     */
    public static SecondPageFragment newInstance(Settings.SettingsPage page, DeviceManager deviceManager, Sensor device) {
        SecondPageFragment f = new SecondPageFragment();
        f.page = page;
        f.device = device;
        f.deviceManager = deviceManager;
        return f;
    }

    @Override
    public void onDestroyView() {
        // Cancelling first means no tick can run after the views are gone, and the manager is
        // resumed even if a run was still going.
        cancelTimer();
        if (deviceManager != null) {
            deviceManager.resume();
        }
        super.onDestroyView();
    }

    private void stopTimer() {
        // Pause is set before cancelling so updateButtons, called by the handlers afterwards,
        // shows the paused state.
        playState = PageUtils.PlayState.pause;
        if (timer != null) {
            cancelTimer();
        }
        if (deviceManager != null) {
            deviceManager.resume();
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            // Timer.cancel stops future ticks but does not interrupt one already running, hence
            // the wait below.
            timer.cancel();
        }
        // wait up to about a second for a running tick to finish
        int i = 0;
        while (ticking) {
            i++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i == 100) {
                if (timerTask != null) {
                    timerTask.cancel();
                    return;
                }
            }
        }
        // The play handler starts a new run only when timer is null.
        timer = null;
    }

    private TimerTask createTickTask(final int period) {
        return new TimerTask() {
            @Override
            public void run() {
                ticking = true;
                try {
                    // With no devices left, the run stops and both columns return to the paused
                    // button state. The tick clears its own flag first, so cancelTimer does not
                    // wait for it, and the buttons change on the UI thread.
                    if (deviceManager.countActiveSensors() == 0) {
                        ticking = false;
                        cancelTimer();
                        deviceManager.resume();
                        playState = PageUtils.PlayState.pause;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateButtons(columns[0]);
                                updateButtons(columns[1]);
                            }
                        });
                        return;
                    }
                    // Run time in milliseconds, including time carried over from earlier runs
                    // through the backdated startTime.
                    long timeDiff = new Date().getTime() - startTime.getTime();
                    Date timeElapsed = new Date(timeDiff);
                    // Rounds down to a whole step, e.g. 1730 ms gives 1.73 / 0.5 = 3.46, truncated
                    // to 3, times 0.5 = 1.5 s.
                    elapsed = (int) ((double) timeElapsed.getTime() / 1000 / step) * step; //распределение по шагам
                    // Rounding to two decimals removes floating-point noise before elapsed is
                    // compared with lastElapsed.
                    elapsed = new BigDecimal(elapsed).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    // Taken only when a new step boundary has been reached; the 0.001 margin
                    // absorbs rounding.
                    if (elapsed - lastElapsed > 0.001) {
                        String formattedValue = "";
                        // Visits each step between lastElapsed and elapsed, e.g. 1.0 to 2.0 runs
                        // for 1.0 and 1.5 and stops at 2.0; only the last formatted value is kept.
                        for (double currentTime = lastElapsed; currentTime - elapsed + step < 0.001; currentTime += step
                                ) {
                            // With no connected device the value stays empty and the column's
                            // value text is cleared.
                            if ((device != null) && (device.isConnected())) {
                                CurveData cd = new CurveData(new double[]{},
                                        currentTime, currentTime + step,
                                        step, false);
                                // On the compass X axis the raw angle is shown instead of curve
                                // data.
                                if (device.getAxis() == DeviceConfig.CompassAxis.X) {
                                    double angle = device.getAngle();
                                    // Brings negative angles into range, e.g. -90 becomes 270 and
                                    // 45 becomes 405, then % 360 gives 270 and 45.
                                    if (angle < 360) {
                                        angle += 360;
                                    }
                                    // Uses a decimal comma; updateColumnIndex and
                                    // updateColumnViews swap it back to a point before parsing.
                                    formattedValue = String.valueOf(angle % 360).replace('.', ',');
                                } else {
                                    formattedValue = device.formatValue(cd);
                                }
                            }
                        }
                        // Marks these steps as done so the next tick formats only newer ones.
                        lastElapsed = elapsed;
                        columns[activeColumn].value = formattedValue;
                        // Views may be touched only on the UI thread; the index is updated before
                        // updateColumnViews reads it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateValueText(columns[activeColumn]);
                                updateColumnIndex(columns[activeColumn]);
                                updateColumnViews(columns[activeColumn]);
                            }
                        });
                        ticking = false;
                        return;
                    }
                    // No new step yet: elapsed is recomputed at period granularity, e.g. 1234 ms
                    // with period 500 gives 1000 ms, stored as 1.0 s.
                    elapsed = (int) ((double) timeElapsed.getTime() / period) * period;
                    elapsed = new BigDecimal(elapsed/1000).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    ticking = false;
                } catch (Exception e) {
                    // Any failure, for example no activity to post to, ends the tick with the flag
                    // cleared so cancelTimer does not wait on it.
                    Log.d("ContentValues", "timer tick exception = " + e.getMessage());
                    ticking = false;
                }
            }
        };
    }

    /**
     * Picks the first data entry whose value is below the reading, else the last entry; e.g.
     * values 30, 20, 10 and a reading of 25 give index 1. An empty or non-numeric value throws
     * NumberFormatException and keeps the old index.
     */
    private void updateColumnIndex(ColumnHolder column) {
        try {
            double sensorValue = Double.parseDouble(column.value.replace(',', '.'));
            for (int j = 0; j < page.dataString.size(); j++){
                if (page.dataString.get(j).value < sensorValue) {
                    column.index = j;
                    return;
                }
            }
            column.index = page.dataString.size()-1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void startTimer() {
        playState = PageUtils.PlayState.start;
        Calendar t = Calendar.getInstance();
        // Backdates the start so the tick's elapsed continues, e.g. elapsed 2.5 subtracts 2
        // seconds and then 500 ms.
        t.add(Calendar.SECOND, -1 * (int) elapsed);
        t.add(Calendar.MILLISECOND, -1 * (int) (elapsed * 1000 % 1000));
        timerTask = createTickTask(period);
        startTime = t.getTime();
        timer = new Timer();
        // Pairs with deviceManager.resume(), which is called in stopTimer, in cancelTimer's
        // callers and in onDestroyView().
        deviceManager.shutdown(elapsed);
        // First tick after one period, then one every period at a fixed rate.
        timer.scheduleAtFixedRate(timerTask, period, period);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout)inflater.inflate(
                R.layout.second_page, container, false);
        // Without a page only the bare layout is returned and no column is set up.
        if (page == null) {
            return view;
        }
        view.setBackgroundColor(Color.parseColor(page.background));

        // Swipe right matches the previous button and swipe left the next button; vertical swipes
        // are ignored.
        view.setOnTouchListener(new SwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showProjectScreen();
                }
            }
            @Override
            public void onSwipeLeft() {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showControlScreen(page);
                }
            }
            @Override
            public void onSwipeUp() {
            }
            @Override
            public void onSwipeDown() {
            }

        });
        View buttonPrev = view.findViewById(R.id.second_page_previous_button);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showProjectScreen();
                }
            }
        });
        View buttonNext = view.findViewById(R.id.second_page_next_button);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showControlScreen(page);
                }
            }
        });

        int column = 0;
        // Builds both column holders, looking up every view inside that column's own layout so the
        // two share view ids.
        while (column < columns.length){
            columns[column] = new ColumnHolder();
            switch (column){
                case 0:
                    columns[column].layout = (LinearLayout)view.findViewById(R.id.first_column);
                    break;
                case 1:
                    columns[column].layout = (LinearLayout)view.findViewById(R.id.second_column);
                    break;
            }
            columns[column].valueView = (TextView)columns[column].layout.findViewById(R.id.second_page_column_value);
            columns[column].playButton = (ImageView)columns[column].layout.findViewById(R.id.second_page_column_play_button);
            columns[column].pauseButton = (ImageView)columns[column].layout.findViewById(R.id.second_page_column_pause_button);
            columns[column].photoButton = (ImageView)columns[column].layout.findViewById(R.id.second_page_column_photo_button);
            columns[column].icon = (ImageView) columns[column].layout.findViewById(R.id.second_page_column_icon);
            // Compass pages show a fixed dial on the icon and an arrow overlay that
            // updateColumnViews rotates; compassArrow is set only here, and only compass pages use
            // it.
            if (page.description.equals("compass")){
                columns[column].icon.setBackgroundResource(R.drawable.pic_page2_compass_compas1);
                columns[column].compassArrow = (ImageView) columns[column].layout.findViewById(R.id.second_page_icon_column_additional);
                columns[column].compassArrow.setVisibility(View.VISIBLE);
                columns[column].compassArrow.setBackgroundResource(R.drawable.pic_page2_compass_compas2);
            }
            columns[column].photo = (ImageView) columns[column].layout.findViewById(R.id.second_page_column_photo);
            columns[column].closeButton = (ImageView) columns[column].layout.findViewById(R.id.second_page_column_photo_close_button);
            columns[column].photoCaption = (TextView) columns[column].layout.findViewById(R.id.second_page_column_photo_caption);
            columns[column].switcher = (ViewSwitcher) columns[column].layout.findViewById(R.id.second_page_column_switcher);
            // Final copy so the listeners below refer to their own column.
            final int finalColumn = column;
            // A ViewSwitcher holds at most two children, so showNext from either button toggles
            // between the reading and the photo card.
            columns[column].photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    columns[finalColumn].switcher.showNext();
                }
            });
            columns[column].closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    columns[finalColumn].switcher.showNext();
                }
            });

            // Starts a run only when none is going; pressing play on the other column during a run
            // just moves activeColumn, sending readings there without restarting the clock.
            columns[column].playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((playState == PageUtils.PlayState.pause) &&
                            (timer == null)
                            ){
                        startTimer();
                    }
                    activeColumn = finalColumn;
                    updateButtons(columns[0]);
                    updateButtons(columns[1]);
                }
            });
            columns[column].pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops only a running timer; either way this column becomes active and both
                    // columns' buttons are refreshed.
                    if (playState == PageUtils.PlayState.start) {
                        stopTimer();
                    }
                    activeColumn = finalColumn;
                    updateButtons(columns[0]);
                    updateButtons(columns[1]);
                }
            });
            TextView caption = (TextView)columns[column].layout.findViewById(R.id.second_page_column_caption);
            caption.setText(page.caption);
            // Column 0 starts on the last data entry and column 1 on the first, so both ends of
            // the scale show before any reading.
            switch (column) {
                case 0:
                    columns[column].index = page.dataString.size()-1;
                    break;
                case 1:
                    columns[column].index = 0;
                    break;
            }
            updateColumnViews(columns[column]);
            updateButtons(columns[column]);
            updateValueText(columns[column]);
            column++;
        }

        return view;
    }

    @Override
    public void onDeviceUpdated(final Sensor sensor) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first sensor is adopted and both columns refreshed, which enables play
                    // and replaces the connect prompt.
                    if (device == null) {
                        device = sensor;
                        updateButtons(columns[0]);
                        updateButtons(columns[1]);
                        updateValueText(columns[0]);
                        updateValueText(columns[1]);
                        return;
                    }
                    // A different sensor id during a run restarts it; startTimer resumes from the
                    // current elapsed value, so time keeps going. The same id changes nothing.
                    boolean interrupting = device.id != sensor.id;
                    if (interrupting) {
                        if (playState == PageUtils.PlayState.start) {
                            stopTimer();
                            device = sensor;
                            startTimer();
                        } else {
                            device = sensor;
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDeviceRemoved(final Sensor sensor) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops and forgets the device whatever sensor was passed; with pause set and
                    // no device, updateButtons disables both buttons in each column.
                    stopTimer();
                    device = null;
                    updateButtons(columns[0]);
                    updateButtons(columns[1]);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paused: pause is off and play is on only with a device. Running: the active column can only
     * pause, while the other keeps play enabled so pressing it moves the run there.
     */
    public void updateButtons(ColumnHolder column){
        if (playState == PageUtils.PlayState.pause) {
            if (device == null) {
                PageUtils.setEnabledAndFade(column.pauseButton, false);
                PageUtils.setEnabledAndFade(column.playButton, false);
            } else {
                PageUtils.setEnabledAndFade(column.pauseButton, false);
                PageUtils.setEnabledAndFade(column.playButton, true);
            }
        } else if (playState == PageUtils.PlayState.start) {
            if (columns[activeColumn] == column) {
                PageUtils.setEnabledAndFade(column.pauseButton, true);
                PageUtils.setEnabledAndFade(column.playButton, false);
            } else {
                PageUtils.setEnabledAndFade(column.pauseButton, false);
                PageUtils.setEnabledAndFade(column.playButton, true);
            }
        }
    }

    public void updateColumnViews(ColumnHolder column){
        try {
            // The arrow is rotated by the reading in degrees; an empty or unparsable value resets
            // it to 0.
            if (page.description.equals("compass")) {
                if (!column.value.isEmpty()) {
                    try {
                        float val = Float.parseFloat(column.value.replace(',', '.'));
                        column.compassArrow.setRotation(val);
                    } catch (NumberFormatException nfe) {
                        column.compassArrow.setRotation(0);
                        nfe.printStackTrace();
                    }
                } else {
                    column.compassArrow.setRotation(0);
                }
            } else {
                // Drawables are found by name, pic_page2_ plus description plus the entry's
                // smallPicture for the icon and pic_page3_ for the photo.
                column.icon.setImageResource(getResources().getIdentifier("pic_page2_" +
                        page.description + "_" + page.dataString.get(column.index).smallPicture,
                        "drawable", getActivity().getPackageName()));
            }
            column.photo.setImageResource(getResources().getIdentifier("pic_page3_" +
                    page.description + "_" + page.dataString.get(column.index).picture,
                    "drawable", getActivity().getPackageName()));
            column.photoCaption.setText(page.dataString.get(column.index).caption);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the value with the page's unit page.si, a blank for an empty value, or a prompt to
     * connect a device when none is set.
     */
    public void updateValueText(ColumnHolder column) {
        if (device != null) {
            if (!column.value.isEmpty()) {
                column.valueView.setText(column.value + " " + page.si);
            } else {
                column.valueView.setText("");
            }
        } else {
            column.valueView.setText("Подключите устройство!");
        }
    }
}
