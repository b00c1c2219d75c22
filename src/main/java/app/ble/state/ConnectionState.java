/*
 * Names six connection states, from NOT_CONNECTED through DELETED.
 */
package app.ble.state;

public enum ConnectionState {
    NOT_CONNECTED, CONNECTED, CONNECTING, DISCONNECTING, WORKING, DELETED
}
