package app.sensor;

public class GlassHouseSensor extends Sensor
{
	protected GlassHouseSensor(int id, Device device, String name, String label, String serviceId, double servicePort)
	{
		super(id, device, label, name, serviceId, servicePort);
		maxRate = 30000;
	}
	public static GlassHouseSensor create(int id, Device device, String name, String label, String serviceId, double servicePort)
	{
		return new GlassHouseSensor(id, device, name, label, serviceId, servicePort);
	}

	@Override
	boolean validate()
	{
		if (!super.validate())
			return false;
		// Only a device named exactly GlassHouse1 is made active; other names pass without
		// changing the active state.
		if (device.getName().equals("GlassHouse1"))
			setActive(true);
		return true;
	}
}
