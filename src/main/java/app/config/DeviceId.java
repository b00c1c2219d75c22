package app.config;

/**
 * Constructors take one, three, four or five string parts; instances hold no fields.
 */
public class DeviceId {
    public DeviceId(String s) {
    }

    public DeviceId(String s, String s1, String s2) {
    }

    public DeviceId(String s, String s1, String s2, String s3) {
    }

    public DeviceId(String s, String s1, String s2, String s3, String s4) {
    }
}
