/*
 * Names five initialization states, from DISABLED to DOWNLOADING.
 */
package app.ble.state;

public enum InitState {
    DISABLED, NOT_INIT, INIT, INITIALIZATION, DOWNLOADING
}
