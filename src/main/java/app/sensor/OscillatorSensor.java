/*
 * A BreathSensor fixed as an oscillator output: LINE scaling, a sample rate of 50, limits of -5 to
 * 5, no calibration, and empty unit and description. Calibration and offset setters do nothing,
 * and encodeConfig always stores a single value of 2.5 and returns "0".
 */
package app.sensor;

public class OscillatorSensor extends BreathSensor
{
	private OscillatorSensor(int id, Device device, String description, String code, String name, double interval)
	{
		// The factory takes description before code, and the arguments are passed in the order the
		// parent expects. The config set here replaces the one the parent built.
		super(id, device, code, description, name, interval);
		maxRate = 2000;
		config = new DeviceConfig();
	}

	static OscillatorSensor create(int id, Device device, String description, String code, String name, double interval)
	{
		return new OscillatorSensor(id, device, description, code, name, interval);
	}

	@Override DeviceConfig.FormulaType getScaleType() {
		return DeviceConfig.FormulaType.LINE;
	}

	@Override
	public double getSampleRate()
	{
		return 50;
	}
	@Override
	public double getUpperLimit()
	{
		return 5.0;
	}
	@Override
	public double getLowerLimit()
	{
		return -5.0;
	}

	@Override
	public String getUnit()
	{
		return "";
	}
	@Override
	public String getDescription()
	{
		return "";
	}
	@Override
	public String getTypeName()
	{
		return "OSC";
	}
	@Override
	public boolean hasCalibration()
	{
		return false;
	}
	@Override
	void setCalibrated(boolean value)
	{

	}
	@Override
	void setOffset(double value)
	{

	}
	@Override
	public String encodeConfig(CurveData data)
	{
		data.values = new double[]{2.5};
		return "0";
	}

}
