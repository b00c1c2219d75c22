/*
 * Holds six public static final int constants in a final class, which cannot be subclassed or
 * instantiated into variants.
 */
package app.sensor;

public final class SensorResources {
	public final static int sensor_frequency = 0x7f030000;
    public final static int sensor_frequency_end_title = 0x7f030001;
    public final static int sensor_frequency_start_title = 0x7f030002;
    public final static int sensor_frequency_start_value = 0x7f030003;
    public final static int sensor_name = 0x7f030004;
    public final static int sensor_name_aliases = 0x7f030005;
}
