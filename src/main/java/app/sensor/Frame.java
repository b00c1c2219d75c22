/*
 * Holds the parts of one device frame: a length, a command code, a payload and single-byte sensor,
 * range, mode, state and status codes, written and read through plain setters and getters with no
 * checks. The payload array is kept by reference, so later changes to the caller's array show
 * through getPayload.
 */
package app.sensor;

public class Frame {

    /**
     * Whatever setLength stored; it is not derived from the payload's size.
     */
    private int length;
    private byte commandCode;
    private byte[] payload;
    private byte sensorFlag;
    private byte rangeCode;
    private byte modeCode;
    private byte stateCode;
    private byte statusFlag;

    public Frame() {
    }

    public byte getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    public void setCounter(int index) {
    }

    public void setPayload(byte[] data) {
        payload = data;
    }

    public void setStatusFlag(byte b) {
        this.statusFlag = b;
    }

    public void setOffset(int length) {
    }


    public byte[] getPayload() {
        return payload;
    }

    public byte getStatusFlag() {
        return statusFlag;
    }

    public void setRangeCode(byte b) {
        this.rangeCode = b;
    }

    public void setLength(int i) {
        length = i;
    }

    public int getLength() {
        return length;
    }
    public void setSensorFlag(byte b) {
        this.sensorFlag = b;
    }

    public byte getRangeCode() {
        return rangeCode;
    }

    public void setStateCode(byte b) {
        this.stateCode = b;
    }

    public byte getSensorFlag() {
        return sensorFlag;
    }

    public void setModeCode(byte b) {
        this.modeCode = b;
    }

    public byte getStateCode() {
        return stateCode;
    }

    public byte getModeCode() {
        return modeCode;
    }
}
