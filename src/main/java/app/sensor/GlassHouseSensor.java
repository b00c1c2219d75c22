/*
 * Sensor with a maximum rate of 30000 that becomes active on validation when its device is named
 * GlassHouse1.
 */
package app.sensor;

public class GlassHouseSensor extends Sensor
{
	protected GlassHouseSensor(int id, Device device, String code, String description, String name, double interval)
	{
		super(id, device, description, code, name, interval);
		maxRate = 30000;
	}
	public static GlassHouseSensor create(int id, Device device, String code, String description, String name, double interval)
	{
		return new GlassHouseSensor(id, device, code, description, name, interval);
	}

	@Override
	boolean validate()
	{
		if (!super.validate())
			return false;
		// Only an exact, case-sensitive name match activates the sensor; other devices still pass
		// validation.
		if (device.getName().equals("GlassHouse1"))
			setActive(true);
		return true;
	}
}
