/*
 * Single-activity screen controller: one container holds one fragment at a time, and each show
 * method swaps it in and records it in currentScreen, which back navigation and device events
 * check. At creation the project list is read from a raw XML resource and its names are normalized
 * before the project screen appears. Device manager callbacks are posted to the UI thread before
 * they touch fragments. Lifecycle hooks tie USB receiver registration to resume and pause, and
 * restart device search on start and on new intents.
 */
package ru.rl.kidslabandroid;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import app.sensor.BleDevice;
import app.sensor.DeviceManager;
import app.sensor.Sensor;
import app.sensor.SensorListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.simpleframework.xml.core.Persister;

import ru.rl.releonkidslab3.R;

public class MainActivity extends AppCompatActivity implements DeviceActionListener {

    /**
     * Null until loadProjects parses the resource, and it stays null if parsing fails; in that
     * case normalizeProjects does nothing.
     */
    private Settings projects;
    public DeviceManager deviceManager;
    /**
     * The fragment now in the container, or null while the project list is shown; back handling
     * and listener callbacks branch on its type.
     */
    private BaseDeviceFragment currentScreen;

    /**
     * Removes the text after the last dot and lowercases icon, image and picture names; for the
     * two picture fields it also turns '-' into '_'. So "Temp-Probe.PNG" becomes "temp_probe",
     * while an icon "Page-1.png" becomes "page-1". Device names are lowercased too, and the equals
     * checks in findProject and selectChannel are case-sensitive.
     */
    private void normalizeProjects() {
        if (projects == null) return;

        for (Settings.SettingsPage project : projects.data) {
            project.description = project.description.toLowerCase();

            if (project.page1Icon.indexOf('.') > -1) {
                project.page1Icon = project.page1Icon.substring(0, project.page1Icon.lastIndexOf('.'));
            }
            project.page1Icon = project.page1Icon.toLowerCase();

            if (project.page1Image.indexOf('.') > -1) {
                project.page1Image = project.page1Image.substring(0, project.page1Image.lastIndexOf('.'));
            }
            project.page1Image = project.page1Image.toLowerCase();

            if (project.dataString != null && project.dataString.size() > 0) {
                for (Settings.SettingsPage.PageDataString dataString : project.dataString) {
                    if (dataString.picture.indexOf('.') > -1) {
                        dataString.picture = dataString.picture.substring(0, dataString.picture.lastIndexOf('.'));
                    }
                    dataString.picture = dataString.picture.toLowerCase().replace('-', '_');

                    if (dataString.smallPicture.indexOf('.') > -1) {
                        dataString.smallPicture = dataString.smallPicture.substring(0, dataString.smallPicture.lastIndexOf('.'));
                    }
                    dataString.smallPicture = dataString.smallPicture.toLowerCase().replace('-', '_');
                }
            }

            if (project.deviceNames != null && project.deviceNames.size() > 0) {
                for (Settings.SettingsPage.PageDeviceName deviceNames : project.deviceNames) {
                    deviceNames.name = deviceNames.name.toLowerCase();
                }
            }
        }
    }

    /**
     * Builds the XML text line by line. A byte-order mark is removed, and any line that does not
     * start with '<' gets a leading newline, so indented lines stay separated while lines starting
     * with a tag are joined directly. Any failure prints the stack trace and leaves projects
     * unchanged.
     */
    private void loadProjects() {
        BufferedReader reader;
        String line;
        StringBuilder builder;

        try (InputStream inputStream = getResources().openRawResource(R.raw.datasettings)) {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("\ufeff")) {
                    line = line.replace("\ufeff", "");
                }
                if (!line.startsWith("<"))
                    line = "\n" + line;
                builder.append(line);
            }
            // A non-strict read, so elements that Settings does not map are ignored.
            projects = new Persister().read(Settings.class, builder.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first page that lists the device's name. Otherwise it builds a fallback page
     * with the sensor's unit and caption and the last page's background, so projects.data must not
     * be empty.
     */
    public Settings.SettingsPage findProject(Sensor device) {
        for (Settings.SettingsPage project : projects.data) {
            for (Settings.SettingsPage.PageDeviceName deviceName : project.deviceNames) {
                if (deviceName.name.equals(device.getDeviceName())) {
                    return project;
                }
            }
        }
        Settings.SettingsPage project = new Settings.SettingsPage();
        project.si = device.getUnit();
        project.caption = device.getCaption();
        project.background = projects.data.get(projects.data.size() - 1).background;
        return project;
    }

    @Override
    public void connect(UUID address) {
        deviceManager.connectDevice(address);
    }

    /**
     * Picks the sensor through PageUtils from the page's names and description. The container
     * height is read at this moment and is 0 if the layout has not been measured yet.
     */
    public void showDataScreen(Settings.SettingsPage project) {
        Sensor device = PageUtils.findMatchingSensor(deviceManager, project.deviceNames, project.description);

        GraphFragment fragment = GraphFragment.newInstance(project, deviceManager,
                device, findViewById(R.id.main_container).getHeight(), false);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
        currentScreen = fragment;
    }

    /**
     * Uses the given sensor instead of matching one, and passes true where showDataScreen passes
     * false; onBackPressed later branches on the graph's isOverview().
     */
    public void showDataScreenFor(Settings.SettingsPage project, Sensor device) {

        GraphFragment fragment = GraphFragment.newInstance(project, deviceManager,
                device, findViewById(R.id.main_container).getHeight(), true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
        currentScreen = fragment;
    }

    /**
     * Copies channel, siIndex and resetToZero from the first matching device-name entry onto the
     * sensor. Zero or false values leave the sensor's own setting, and later matches are never
     * applied.
     */
    public void selectChannel(Sensor device) {
        for (Settings.SettingsPage project : projects.data) {
            for (Settings.SettingsPage.PageDeviceName deviceName : project.deviceNames) {
                if (deviceName.name.equals(device.getDeviceName())) {
                    if (deviceName.channel != 0) device.setChannel(deviceName.channel);
                    if (deviceName.siIndex != 0) device.setSiIndex(deviceName.siIndex);
                    if (deviceName.resetToZero) device.setResetToZero(true);
                    return;
                }
            }
        }
    }

    public void disconnect(UUID address) {

    }

    public void showConnectScreen(Settings.SettingsPage project) {
        Sensor device = PageUtils.findMatchingSensor(deviceManager, project.deviceNames, project.description);

        SecondPageFragment fragment = SecondPageFragment.newInstance(project, deviceManager, device);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
        currentScreen = fragment;
    }

    @Override
    public void stopScan() {
        deviceManager.resetBle();
    }

    @Override
    public void select(UUID address) {
        deviceManager.startDevice(address);
    }

    public void showControlScreen(Settings.SettingsPage project) {
        Sensor device = PageUtils.findMatchingSensor(deviceManager, project.deviceNames, project.description);
        PlaybackFragment fragment = PlaybackFragment.newInstance(project, deviceManager, device);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
        currentScreen = fragment;
    }

    /**
     * An unknown UUID is ignored; otherwise the device is sent its notify command.
     */
    @Override
    public void test(UUID address) {
        BleDevice dev = deviceManager.findBleByUuid(address);
        if (dev != null) dev.writeNotifyCommand();
    }

    @Override
    public void startScan() {
        deviceManager.startDiscovery();
    }

    @Override
    public void unselect(UUID address) {
        deviceManager.disconnectDevice(address);
    }

    public void showConfigScreen() {
        DeviceSearchFragment fragment = DeviceSearchFragment.newInstance(deviceManager);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
        currentScreen = fragment;
    }

    /**
     * Sets currentScreen to null, so listener callbacks ignore this screen and a back press falls
     * through to the default activity handling.
     */
    public void showProjectScreen() {
        FirstPageFragment fragment = FirstPageFragment.newInstance(projects);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
        currentScreen = null;
    }

    /**
     * Connect, sensor list and search screens return to the projects screen. Playback returns to
     * the connect screen of its page. A graph returns to the sensor list if it is an overview, and
     * to the control screen otherwise. Anything else, including null, uses the default handling.
     */
    @Override
    public void onBackPressed() {
        if (currentScreen instanceof SecondPageFragment || currentScreen instanceof SensorListFragment ||
                currentScreen instanceof DeviceSearchFragment) {
            showProjectScreen();
        } else if (currentScreen instanceof PlaybackFragment) {
            showConnectScreen(((DevicePageFragment) currentScreen).page);
        } else if (currentScreen instanceof GraphFragment) {
            if (((GraphFragment) currentScreen).isOverview()) {
                showHomeScreen();
            } else {
                showControlScreen(((DevicePageFragment) currentScreen).page);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().isEnabled();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // The manager is built with this activity, and its listener is added before any screen is
        // shown.
        deviceManager = new DeviceManager(this);
        deviceManager.addListener(new SensorListener() {
            // On a device page, only a sensor with the same id as the page's device is passed on.
            // Any other non-null screen receives every sensor, and both cases call
            // onDeviceRemoved.
            @Override
            public void onSensorConnected(Sensor device) {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (currentScreen instanceof DevicePageFragment) {
                                          if (((DevicePageFragment) currentScreen).device != null && ((DevicePageFragment) currentScreen).device.id == device.id) {
                                              currentScreen.onDeviceRemoved(device);
                                          }
                                      } else if (currentScreen != null) {
                                          currentScreen.onDeviceRemoved(device);
                                      }
                                  }
                              }
                );
            }

            // Only the search screen reacts: it gets the device when one is given, and the scan
            // flag in every case.
            @Override
            public void onStatusChanged(final boolean canScan, final BleDevice bleDevice) {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (currentScreen instanceof DeviceSearchFragment) {
                                          if (bleDevice != null) {
                                              ((DeviceSearchFragment) currentScreen).updateDevice(bleDevice);
                                          }
                                          ((DeviceSearchFragment) currentScreen).setScanEnabled(canScan);
                                      }

                                  }
                              }
                );
            }

            // Applies the configured channel settings first, then chooses what to forward. A page
            // without device names gets the reported sensor. A page with names gets the sensor
            // PageUtils now matches, but only when the page has no device or one with a different
            // name. Other screens get the reported sensor, and a null page or screen ends the
            // handling here.
            @Override
            public void onSensorDisconnected(final Sensor device) {
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      selectChannel(device);
                                      BaseDeviceFragment targetFragment;
                                      Sensor sensor;

                                      if (currentScreen instanceof DevicePageFragment) {
                                          DevicePageFragment fragment = (DevicePageFragment) currentScreen;
                                          if (fragment.page == null) return;
                                          if ((fragment.page.deviceNames == null) || (fragment.page.deviceNames.size() == 0)) {
                                              targetFragment = currentScreen;
                                              sensor = device;
                                          } else {
                                              sensor = PageUtils.findMatchingSensor(deviceManager, fragment.page.deviceNames, fragment.page.description);

                                              if (fragment.device == null || !fragment.device.getDeviceName().equals(sensor.getDeviceName())) {
                                                  targetFragment = currentScreen;
                                              } else {
                                                  return;
                                              }
                                          }
                                      } else {
                                          if (currentScreen == null) {
                                              return;
                                          }
                                          targetFragment = currentScreen;
                                          sensor = device;
                                      }

                                      targetFragment.onDeviceUpdated(sensor);
                                  }
                              }
                );
            }
        });

        deviceManager.setRemoveOnDisconnect(true);
        // loadProjects must run before normalizeProjects, which does nothing on null, and both
        // must run before showProjectScreen passes projects to the first fragment.
        loadProjects();

        normalizeProjects();

        showProjectScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent delivered to the running activity restarts device search, as onStart does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        deviceManager.restartSearch();
    }

    /**
     * USB receiver registration is paired: it is unregistered here and registered again in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        deviceManager.unregisterUsbReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled, and the manager is initialised only if it is still OFF.
        switch (requestCode) {
            case 1: {
                if (deviceManager.getState() == DeviceManager.ManagerState.OFF) {
                    deviceManager.init();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.registerUsbReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        deviceManager.restartSearch();
    }

    /**
     * A back press from this list returns to the project screen.
     */
    public void showHomeScreen() {
        SensorListFragment fragment = SensorListFragment.newInstance(deviceManager);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, fragment);
        transaction.commit();
        currentScreen = fragment;
    }
}
