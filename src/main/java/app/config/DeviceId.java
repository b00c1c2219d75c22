/*
 * Four constructors take one to five identity strings; their bodies are empty, and the class
 * declares no fields.
 */
package app.config;

public class DeviceId {
    public DeviceId(String address) {
    }

    public DeviceId(String number, String type, String value) {
    }

    public DeviceId(String number, String id, String type, String value) {
    }

    public DeviceId(String number, String unit, String precision, String type, String value) {
    }
}
