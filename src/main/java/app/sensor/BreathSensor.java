/*
 * Drives an output level on an HID device through 32-byte reports, in which byte 0 is a command
 * and channel n owns bytes n*2+1 and n*2+2. Report 0x0D carries a 16-bit little-endian level, and
 * report 0x0B selects a multiplexer channel. Selecting a mode shifts channelIndex and, when
 * muxEnable is set, pushes the new mux channel. The breathing flag has two paths: enabling it
 * writes a level computed from control data, and disabling it writes level 0. The flag is turned
 * off by an FF01 packet with a payload, and by a reset or stop while the last value is finite.
 */
package app.sensor;

import app.log.Logger;
import app.ble.codec.ByteUtils;

public class BreathSensor extends Sensor
{
	private boolean breathing = false;
	BreathSensor(int id, Device device, String code, String description, String name, double interval)
	{
		super(id, device, description, code, name, interval);
		maxRate = 2000;
	}
	static BreathSensor create(int id, Device device, String code, String description, String name, double interval)
	{
		return new BreathSensor(id, device, code, description, name, interval);
	}
	/*  Send channel index to the multiplexer  */
	private void sendMuxConfig(Device device, int channelIndex)
	{
		// channelIndex must be at most 14 so that byte channelIndex*2+2 stays inside the 32-byte
		// report.
		byte[] channels = new byte[32];
		channels[0] = 0x0B;
		// For channel 2 this sets byte 5 to 0 and byte 6 to 1; every other channel slot stays 0.
		channels[channelIndex * 2 + 1] = 0;
		channels[channelIndex * 2 + 2] = 1;
		((HidDevice) device).sendData(channels);
	}
	private void updateFromControl()
	{
		// The scale formula is inverted to get a raw level. FRACTION solves temp = (scale*data +
		// offset) / (L*data + M). LINE solves temp = scale*data + offset; for example, offset 1,
		// scale 0.5 and temp 3 give data 4. Any other formula type sends nothing. The int cast
		// truncates toward zero.
		double temp = computeControlValue(config.controlData);
		int data;
		if (getScaleType() == DeviceConfig.FormulaType.FRACTION)
			data = (int) ((readM() * temp - getOffset()) / (getScale() - readL() * temp));
		else if (getScaleType() == DeviceConfig.FormulaType.LINE)
			data = (int) ((temp - getOffset()) / getScale());
		else
			return;
		writeLevel(data);
	}

	private void writeLevel(int data)
	{
		try
		{
			byte[] temp = new byte[32];
			temp[0] = 0x0D;
			// Little-endian: data 0x1234 gives bytes 0x34 then 0x12. Bits above 16 are not sent.
			temp[channelIndex * 2 + 1] = (byte) (data & 0xff);
			temp[channelIndex * 2 + 2] = (byte) ((data & 0xff00) >> 8);
			((HidDevice) device).sendData(temp);
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
		}
	}

	@Override
	void onPacket(byte[] data, int dataLength)
	{
		super.onPacket(data, dataLength);

		// Only packets from service FF01 that carry a non-empty payload stop breathing.
		if (!getServiceId().equals("FF01"))
			return;

		if ((getPayload() == null) || getPayload().isEmpty())
			return;
		if (isBreathing())
			enableBreathing(false);
	}

	@Override
	public boolean selectMode(int num)
	{
		// The index moves by the mode difference before the base call, so a mux config sent after
		// it uses the new channel. For example, going from mode 1 to mode 3 adds 2.
		channelIndex += num - getCurrentIndex();

		boolean result = super.selectMode(num);
		if (result && config.muxEnable)
			sendMuxConfig(device, channelIndex);

		return result;
	}

	@Override
	void checkReset()
	{
		super.checkReset();
		if (ByteUtils.isFinite(getLastValue()))
			enableBreathing(false);
	}

	@Override
	public void applyScaling(int mode)
	{
		// For 0A20 the targets are taken back to raw units with the saved offset and scale and
		// brought into the new units with the offset and scale of the new scaling. A zero scale
		// gives infinities.
		double offsetSave = getBaseOffset();
		double scaleSave = getScaleFactor();
		// Undo offset and scale of the targets before scaling
		if (code.equals("0A20"))
		{
			targetA = (targetA - offsetSave) / scaleSave;
			targetB = (targetB - offsetSave) / scaleSave;
			targetC = (targetC - offsetSave) / scaleSave;
			targetD = (targetD - offsetSave) / scaleSave;
			targetE = (targetE - offsetSave) / scaleSave;
		}
		super.applyScaling(mode);

		if (code.equals("0A20"))
		{
			targetA = targetA * getScaleFactor() + getBaseOffset();
			targetB = targetB * getScaleFactor() + getBaseOffset();
			targetC = targetC * getScaleFactor() + getBaseOffset();
			targetD = targetD * getScaleFactor() + getBaseOffset();
			targetE = targetE * getScaleFactor() + getBaseOffset();
		}
	}
	boolean loadValues(double[] values)
	{
		if (!super.validate())
			return false;

		readValues(getCurrentIndex(), values);

		// The code branches and the label branches are independent, so one call can fill fields
		// from both.
		if (code.equals("0A21"))
		{
			valueU = readL();
			valueV = readM();
			countZ = (int) readN();
		}
		else if (code.equals("0A20") || code.equals("0A22"))
		{
			targetA = readL();
		}
		if (getLabel().equals("BreathRateA"))
		{
			rateA = readL();
			countA = (int) readN();
		}
		else if (getLabel().equals("BreathRateB"))
		{
			rateA = readL();
			rateB = readM();
			countB = readN();
		}
		else if (getLabel().equals("BreathRateC"))
		{
			rateA = readL();
			rateB = readM();
			countA = (int) readN();
		}

		// The mux channel is sent again here so the device matches the channelIndex of the current
		// mode.
		if (isSyncNeeded())
			sendMuxConfig(device, channelIndex);

		return true;
	}

	@Override
	void applyValue(double value)
	{
		// Raw values outside 0..0xFFFF go through the base handling. The three BreathRate labels
		// then also reset offsetCounter to 0.
		if ((getRawValue() > 0xFFFF) || (getRawValue() < 0))
		{
			super.applyValue(value);
			if (getLabel().equals("BreathRateA") || getLabel().equals("BreathRateB") || getLabel().equals("BreathRateC"))
				offsetCounter = 0;

			return;
		}
		// An in-range raw value is sent directly as a 0x0D level report, after which the pending
		// flag is cleared and the sensor is marked updated.
		int data = getRawValue();
		byte[] temp = new byte[32];
		temp[0] = 0x0D;
		temp[channelIndex * 2 + 1] = (byte) (data & 0xff);
		temp[channelIndex * 2 + 2] = (byte) ((data & 0xff00) >> 8);
		((HidDevice) device).sendData(temp);
		setPending(false);
		updated = true;
	}


	/**
	 * Sets the flag first, so that isBreathing already reflects the new state while the level is
	 * being written.
	 */
	public void enableBreathing(boolean value)
	{
		setBreathing(value);
		if (value)
			updateFromControl();
		else
			writeLevel(0);
	}

	@Override
	void onStop()
	{
		super.onStop();
		if (ByteUtils.isFinite(getLastValue()))
			enableBreathing(false);
	}
	void setBreathing(boolean value)
	{
		breathing = value;
	}
	public boolean isBreathing()
	{
		return breathing;
	}
	void pushMux()
	{
		sendMuxConfig(device, channelIndex);
	}
}
