/*
 * Names two screen modes: DEFAULT and COMPASS.
 */
package app.ble.state;

public enum ScreenMode {
    DEFAULT, COMPASS
}
