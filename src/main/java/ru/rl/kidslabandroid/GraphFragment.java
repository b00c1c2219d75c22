/*
 * Plots live readings from one sensor on a LiveChartView and lets the user start and pause
 * recording with a play button. Starting schedules a java.util.Timer task that runs every interval
 * milliseconds off the UI thread: it turns elapsed time into seconds counted in step-sized slots,
 * reads each new slot from the device and posts the points and the value text to the UI thread.
 * Pausing stops the timer and calls player.resume(). The timer thread and the UI thread share
 * device, state, currentTime, lastTime and the running flag. Device callbacks adopt, swap or clear
 * the sensor, and the play button and title are redrawn afterwards.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sensor.CurveData;
import app.sensor.DeviceManager;
import app.sensor.Point;
import app.sensor.Sensor;

import ru.rl.kidslabandroid.PageUtils.PlayState;
import ru.rl.releonkidslab3.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GraphFragment extends DevicePageFragment {

    /**
     * Height in pixels requested by newInstance; onCreateView sizes the chart from it.
     */
    private int height = 0;
    private DeviceManager player;
    private LiveChartView graph;
    private TextView valueView;
    private TextView titleView;
    private ImageView playButton;
    /**
     * Drives the play button: a click starts only from pause and stops only from start.
     */
    private PageUtils.PlayState state = PageUtils.PlayState.pause;
    private Timer timer;
    private TimerTask timerTask;
    private Date startTime;
    private String currentValue = "";
    private boolean overview = false;
    /**
     * Set by the timer thread while a tick runs and polled by stopTimer, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Elapsed recording time in seconds, rounded to two decimals; it keeps its value across a
     * pause so playback resumes from it.
     */
    private double currentTime = 0;
    /**
     * End of the last slot already read; each tick reads from here up to currentTime.
     */
    private double lastTime = 0;
    /**
     * Slot width in seconds for sampling; interval is the matching timer period in milliseconds.
     */
    private double step = 0.1;
    private int interval = 100;

    /**
     * The only place player, height and overview are set, so the fragment must be built here
     * before onCreateView runs.
     */
    public static GraphFragment newInstance(Settings.SettingsPage page, DeviceManager player, Sensor device, int requestedHeight, boolean overview) {
        GraphFragment f = new GraphFragment();
        f.page = page;
        f.device = device;
        f.player = player;
        f.height = requestedHeight;
        f.overview = overview;
        return f;
    }

    private TimerTask createTimerTask(int interval)
    {
        return new TimerTask(){
            public void run()
            {
                running = true;

                try {
                    // With no devices left, playback stops and falls back to pause instead of
                    // sampling nothing. The tick clears its own flag first, so stopTimer does not
                    // wait for it, and the button changes on the UI thread.
                    if (player.countActiveSensors() == 0) {
                        running = false;
                        stopTimer();
                        player.resume();
                        state = PlayState.pause;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePlayButton();
                            }
                        });
                        return;
                    }

                    // Wrapping the millisecond difference in a Date only carries it; getTime()
                    // returns it unchanged.
                    long playTime = new Date().getTime() - startTime.getTime();
                    Date playDate = new Date(playTime);


                    // Elapsed seconds are cut down to a whole number of steps: 1234 ms gives 1.234
                    // / 0.1 = 12.34, cast to 12, times 0.1 is about 1.2; the BigDecimal rounding
                    // below strips the floating error to 1.2.
                    currentTime = (int)((double)playDate.getTime() / 1000 / step) * step;
                    BigDecimal decimalTime = new BigDecimal(currentTime);
                    decimalTime = decimalTime.setScale(2, RoundingMode.HALF_UP);
                    currentTime = decimalTime.doubleValue();

                    // Nothing is read until at least one new step has passed since lastTime.
                    if (currentTime - lastTime > 0.001) {

                        // Reads each full step between lastTime and currentTime: with lastTime 1.0
                        // and currentTime 1.2 the loop runs for t = 1.0 and 1.1, and t = 1.2 fails
                        // since 1.2 - 1.2 + 0.1 is not below 0.001. The 0.001 margin absorbs
                        // floating error in t.
                        for (double t = lastTime; t - currentTime + step < 0.001; t += step) {
                            if (device != null && device.isConnected()) {
                                CurveData curve = new CurveData(new double[0], t, t + step, step, false);
                                currentValue = device.readValue(curve);

                                if (curve.values != null && curve.values.length != 0) {
                                    // On the first slot an extra point repeats the first reading;
                                    // addData with min -0.1, max 0 and one value places it at x =
                                    // 0, so the curve starts at the origin.
                                    if (t < 0.001) {
                                        double [] firstVal = {curve.values[0]};
                                        addData(firstVal, t-step, 0.0);
                                    }
                                    addData(curve.values, curve.min, curve.max);
                                }
                            }
                        }
                        lastTime = currentTime;

                        refreshGraph();

                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateValue();
                                }
                            });
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    } else {
                        // Between slots, currentTime is still updated on interval granularity:
                        // 1234 ms gives 12 * 100 = 1200, so 1.2 seconds.
                        currentTime = new BigDecimal((double)((int)(playDate.getTime() / interval) * interval) / 1000).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    }

                    running = false;

              } catch (Exception e) {
                Log.d("ContentValues", "timer tick exception = " + e.getMessage());
                running = false;
              }
            }
        };
    }

    /**
     * Cancels the timer, then waits for a running tick by polling every 10 ms, up to 100 polls,
     * about one second.
     */
    private void stopTimer(){
        if (timer != null) {
            timer.cancel();
        }
        int counter = 0;
        while (running) {
            counter++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // If a tick is still running after the wait, only the task is cancelled and timer
            // keeps its value, so the play click will not start a new timer.
            if (counter == 100) {
                if (timerTask != null) timerTask.cancel();
                return;
            }
        }
        timer = null;
    }

    private void startTimer(){
        state = PageUtils.PlayState.start;

        // for time now
        Calendar c = Calendar.getInstance();
        // Backdates startTime by currentTime so the next tick's elapsed time continues from it:
        // for 3.45 seconds, 3 seconds and 450 ms are subtracted.
        c.add(Calendar.SECOND, (int)(currentTime)*-1);
        c.add(Calendar.MILLISECOND, (int)((currentTime*1000) % 1000)*-1);

        timerTask = createTimerTask(interval);

        startTime = c.getTime();
        timer = new Timer();
        // Receives the resume point in seconds before any tick runs.
        player.shutdown(currentTime);
        // First tick after one interval, then every interval milliseconds.
        timer.scheduleAtFixedRate(timerTask, interval, interval);
        graph.showDevice(device, false);
    }

    private void pauseTimer(){
        state = PageUtils.PlayState.pause;
        stopTimer();
        if (player != null) {
            player.resume();
        }
        graph.showDevice(device, true);
    }

    @Override
    public void onDestroyView() {
        // Stops sampling and calls player.resume() before handing on to super.onDestroyView().
        stopTimer();
        if (player != null) {
            player.resume();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout graphView = (RelativeLayout) inflater.inflate(R.layout.graph_page, container, false);

        if (page == null) return graphView;

        graphView.findViewById(R.id.graph_top_bar).setBackgroundColor(Color.parseColor(page.background));

        // The chart height is derived from this value.
        int topBarHeight = (int)getResources().getDimension(R.dimen.graph_top_bar_height);

        LinearLayout graphContainer = (LinearLayout) graphView.findViewById(R.id.graph_container);
        // The chart height is the requested height minus the top bar height and a further 20.
        graph = new LiveChartView(getActivity(), graphContainer, height - topBarHeight - 20, 20, 41000, device);

        playButton = (ImageView) graphView.findViewById(R.id.graph_play);
        valueView = (TextView) graphView.findViewById(R.id.graph_value);
        titleView = (TextView) graphView.findViewById(R.id.graph_title);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requiring timer == null blocks a second start while an earlier timer has not
                // been cleared by stopTimer.
                if (state == PlayState.pause && timer == null) {
                    startTimer();
                } else if (state == PlayState.start) {
                    pauseTimer();
                }
                updatePlayButton();
            }
        });

        if (device != null) {
            graph.initDataSet(device, Color.parseColor(page.background));
            graph.updateChart();
        }

        View prev = graphView.findViewById(R.id.graph_page_previous_button);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    // Back goes to the home screen in overview mode, otherwise to the control
                    // screen of this page.
                    if (overview) ((MainActivity)getActivity()).showHomeScreen();
                    else ((MainActivity)getActivity()).showControlScreen(page);
                }
            }
        });

        // Project Button
        View next = graphView.findViewById(R.id.graph_page_next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).showProjectScreen();
                }
            }
        });

        updatePlayButton();
        updateValue();
        updateTitle();

        try {
            if (overview) {
                ImageView imageView = (ImageView) graphView.findViewById(R.id.graph_icon);
                imageView.setImageResource(R.drawable.pic_page4_wicon16);
            } else {
                ImageView imageView = (ImageView) graphView.findViewById(R.id.graph_icon);
                // The icon is looked up by name from page.page1Icon; a name with no matching
                // resource yields 0.
                int imageResource = getResources().getIdentifier("pic_page4_w" + page.page1Icon, "drawable",
                        getActivity().getPackageName());
                imageView.setImageResource(imageResource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return graphView;
    }

    @Override
    public void onDeviceUpdated(final Sensor device) {
        if (device == null) return;
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no current device, the new one is adopted and the chart and labels are
                    // set up for it.
                    if (GraphFragment.this.device == null) {
                        GraphFragment.this.device = device;
                        graph.initDataSet(GraphFragment.this.device, Color.parseColor(GraphFragment.this.page.background));
                        graph.setDevice(GraphFragment.this.device);
                        updatePlayButton();
                        updateValue();
                        updateTitle();
                    } else if (GraphFragment.this.device.id != device.id){
                        if (state == PlayState.start) {
                            pauseTimer();
                            GraphFragment.this.device = device;
                            graph.setDevice(GraphFragment.this.device);
                            startTimer();
                        } else {
                            GraphFragment.this.device = device;
                        }
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Converts one slot's readings into chart points and posts them to the UI thread.
     */
    void addData(double[] data, double min, double max) {
        try {
            if (device == null) {
                return;
            }

            final List<Point> points = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                if (!Double.isNaN(data[i])) {
                    // Readings are spread evenly across [min, max] at the right end of each
                    // sub-interval: min 1.0, max 1.1 and four values give x = 1.025, 1.05, 1.075,
                    // 1.1. NaN readings are skipped but keep their place, leaving a gap.
                    double x = min + (max - min) / data.length * (i+1);
                    points.add(new Point(x, data[i]));
                }
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    graph.addPoints(points);
                }
            });

        }catch (Exception e){
            Log.d("ContentValues", "add data to graph: \n" + e.getMessage());
        }
    }

    @Override
    public void onDeviceRemoved(final Sensor device) {
        if (device == null) return;

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removal of any device pauses playback and clears the current one, disabling
                    // the play button.
                    pauseTimer();
                    GraphFragment.this.device = null;
                    updatePlayButton();
                    updateTitle();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isOverview() {
        return overview;
    }

    public void updatePlayButton() {
        boolean enabled = true;
        // Without a device the button shows play and is disabled and faded.
        if (device == null) {
            playButton.setImageResource(R.drawable.pic_page4_play);
            enabled = false;
        } else if (state == PlayState.pause) {
            playButton.setImageResource(R.drawable.pic_page4_play);
        } else if (state == PlayState.start) {
            playButton.setImageResource(R.drawable.pic_page4_pause);
        }
        PageUtils.setEnabledAndFade(playButton, enabled);
    }

    public void refreshGraph() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    graph.updateChart();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateTitle() {
        // Without a device a fixed prompt is shown; otherwise the device name in overview mode,
        // else the page caption.
        if (device == null) titleView.setText("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e!");
        else if (overview) titleView.setText(device.getName());
        else titleView.setText(page.caption);
    }

    public void updateValue() {
        // An empty value clears the label instead of showing only the unit.
        if (currentValue.isEmpty()) valueView.setText("");
        else valueView.setText(currentValue + " " +page.si);
    }
}
