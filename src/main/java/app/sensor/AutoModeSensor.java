package app.sensor;

import app.ble.codec.ByteUtils;

import java.util.List;

public class AutoModeSensor extends Sensor
{
	Boolean highResolution = false;

	private AutoModeSensor(int id, Device device, String code, String description, String name, double interval)
	{
		super(id, device, description, code, name, interval);
		maxRate = 20000;
	}
	static AutoModeSensor create(int id, Device device, String code, String description, String name, double interval)
	{
		return new AutoModeSensor(id, device, code, description, name, interval);
	}
	@Override
	public boolean selectMode(int mode)
	{
		// Sensors of the same code take the mode, and the modes are sent, only when the base shift succeeds.
		boolean result = super.selectMode(mode);

		if (result)
		{
			if (!getCode().isEmpty())
				((BleDevice) device).setModeByCode(mode, getCode());

			((BleDevice) device).writeModes();
		}
		return result;
	}
	boolean adjustSamplingMode(int mode, int count, Boolean isHD)
	{
		if (!super.validate())
			return false;

		// Enables the first count modes; modes beyond count keep their current flag.
		for (int m = 0; m < config.modeArray.size(); m++)
		{
			if (m < count)
				config.modeArray.get(m).isEnabled = true;
		}
		highResolution = isHD;
		setResolution(mode);
		// Prepare special frequency divider for sampling < 0.1 hz
		int fastMode = 1;

		// Below 0.1 Hz the bandwidth divisor becomes 12 for high resolution or 9 otherwise. The
		// step is 0.05, and the divider is baseRate divided by the frequency.
		if (getFrequency() < 0.1)
		{
			fastMode = highResolution ? 12 : 9;
			setStep(0.05);
			setDivider((int) ByteUtils.roundValue(baseRate / getFrequency(), 0, false));
		}
		// Count the leading frequencies below the current bandwidth and discard them
		int num = 0;
 		// Counts leading elements below baseRate*sampleCount/fastMode and stops at the first that
 		// is not. The 1e-7 margin keeps values equal to the bandwidth.
 		for (int i = 0; i < config.bleSamplingFrequencyElements.size(); i++)
			if ((double) baseRate * getSampleCount() / fastMode > config.bleSamplingFrequencyElements.get(i)  + 0.0000001)
				num++;
			else break;

		if (num > 0)
		{
			config.bleSamplingFrequencyElements = config.bleSamplingFrequencyElements.subList(num, config.bleSamplingFrequencyElements.size());
			// If current frequency is below the bandwidth, then set it to the minimum available
			for (int i = 0; i < config.modeArray.size(); i++)
			{
				// Modes sampling below the bandwidth are raised to the lowest frequency still
				// listed.
				if (config.modeArray.get(i).samplingFrequency < (double) baseRate * getSampleCount() / fastMode)
					config.modeArray.get(i).samplingFrequency = config.bleSamplingFrequencyElements.get(0);
			}
		}
		return true;
	}

	@Override
	void applyValue(double value)
	{
		// Raw values outside 0..0xFFFF are left to the base class; others go to the device as two
		// bytes.
		if ((getRawValue() > 0xFFFF) || (getRawValue() < 0))
		{
			super.applyValue(value);
			return;
		}

		byte[] message = new byte[2];
		ByteUtils.writeBytes(message, 2, 0, getRawValue());
		((BleDevice)device).sendCommand(message, (byte) channelIndex);
		setPending(false);
		updated = true;
	}

	/**
	 * Selects the mode without remapping channel indexes or notifying disconnection.
	 */
	void reopen(int mode)
	{
		super.selectMode(mode);
	}
}
