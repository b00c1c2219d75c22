package app.sensor;

import app.ble.codec.ByteUtils;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Двухканальный датчик, у которого калибровочная кривая каждого канала выбирается по текущему режиму канала. */
public class CalibratedDevice extends Sensor {
    private final Object lock = new Object();
    // Соответствие режима канала индексу калибровочной кривой
    private List<ModeEntry> modeEntries = new ArrayList<>();
    int channelIndex = 0;
    int stageCount = 0;
    double zeroValue = 0;
    int sampleRate = 0;
    int filterOrder = 0;
    /**
     * Both modes start at 5, the value resetCalibration passes. So applyConfig with mode 5 leaves
     * calibData untouched until applyCalibration runs.
     */
    byte modeA = 5;
    byte modeB = 5;
    // Кривые хранятся парами: [кривая * 2] - канал A, [кривая * 2 + 1] - канал B
    double[][] calibCurves = new double[2][];

    protected CalibratedDevice(int id, Device device, String description, String code, String name, double interval) {
        super(id, device, description, code, name, interval);

        // Modes 0 to 10 are added in order, so list position equals mode. Every entry starts at
        // curveIndex 0, so all modes share curve 0 until setEntryValues is called.
        modeEntries.add(new ModeEntry(0, 100000));
        modeEntries.add(new ModeEntry(1, 50000));
        modeEntries.add(new ModeEntry(2, 20000));
        modeEntries.add(new ModeEntry(3, 10000));
        modeEntries.add(new ModeEntry(4, 5000));
        modeEntries.add(new ModeEntry(5, 2000));
        modeEntries.add(new ModeEntry(6, 1000));
        modeEntries.add(new ModeEntry(7, 500));
        modeEntries.add(new ModeEntry(8, 200));
        modeEntries.add(new ModeEntry(9, 100));
        modeEntries.add(new ModeEntry(10, 50));
    }

    /** Назначает индекс кривой всем режимам, начиная с n0. */
    void setEntryValues(int n0, int i) {
        // Entries are addressed by list position. Example: setEntryValues(6, 1) moves modes 6 to
        // 10 to curve 1. An n0 past the end changes nothing.
        for (int n = n0; n < modeEntries.size(); ++n) {
            modeEntries.get(n).curveIndex = i;
        }
    }

    /**
     Применяет параметры и при смене режима канала подставляет его калибровочную кривую.
     */
    void applyConfig(int channel, int stages, double zero, int samplingRate, int order, byte newModeA, byte newModeB) {
        channelIndex = channel;
        stageCount = stages;
        zeroValue = zero;
        sampleRate = samplingRate;
        filterOrder = order;

        // A curve is chosen only when the mode changes. Mode 3 with curveIndex 2 reads slot 4. A
        // mode outside 0 to 10 is stored but keeps the old curve.
        if(modeA != newModeA) {
            modeA = newModeA;
            for (ModeEntry mp : modeEntries) {
                if (mp.mode == modeA) {
                    config.modeArray.get(/*CHANNEL_A*/0).calibData = calibCurves[mp.curveIndex * 2 + 0/*CHANNEL_A*/];
                    break;
                }
            }
        }
        if(modeB != newModeB) {
            modeB = newModeB;
            for(ModeEntry mp : modeEntries) {
                if (mp.mode == modeB) {
                    config.modeArray.get(/*CHANNEL_B*/1).calibData = calibCurves[mp.curveIndex * 2 + 1/*CHANNEL_B*/];
                    break;
                }
            }
        }
    }

    /**
     * Сохраняет калибровочную кривую канала.
     */
    void addCalibrationCurve(int channel, int storedCurve, double[] scale, int sourceRate) {
        //Keep the first 5 entries, pad with NaN if necessary
        double source[] = new double[5];
        // A curve always holds exactly five coefficients. {2.0, 0.1} is stored as {2.0, 0.1, NaN,
        // NaN, NaN}, and values past the fifth are dropped.
        for (int i = 0; i < 5; i++)
            source[i] = (scale.length > i) ? scale[i] : Double.NaN;
        int idx = storedCurve * 2 + channel;
        // The array grows by one slot per call, so curves must be added in ascending slot order.
        if(idx + 1 > calibCurves.length) {
            calibCurves = Arrays.copyOf(calibCurves, calibCurves.length+1);
        }
        calibCurves[idx] = source;
    }

    // Каждые 4 байта - два 16-битных беззнаковых отсчёта (little-endian): канал A, затем канал B
    public void parseSamples(byte[] rawBytes) {
        try {
            // A length not divisible by 4 makes the last pass read past the end. That exception is
            // caught and logged below.
            double[] samplesA = new double[rawBytes.length / 4];
            double[] samplesB = new double[rawBytes.length / 4];
            for (int idx = 0; idx < rawBytes.length; idx += 4) {
                // Bytes 0x34, 0x12 give raw 4660. With calibData {2.0, 0.5} this step yields
                // 9320.5.
                samplesA[idx / 4] = config.modeArray.get(0).calibData[0] * ((ByteUtils.unsigned(rawBytes[idx + 1]) << 8) | ByteUtils.unsigned(rawBytes[idx]))
                        + config.modeArray.get(0).calibData[1];
                //канал А - расчёт
                samplesA[idx / 4] *= getScaleFactor();
                samplesA[idx / 4] += getBaseOffset();
                //аналогично - канал В
                samplesB[idx / 4] = config.modeArray.get(1).calibData[0] * ((ByteUtils.unsigned(rawBytes[idx + 3]) << 8) | ByteUtils.unsigned(rawBytes[idx + 2])) + config.modeArray.get(1).calibData[1];
                //канал В - расчёт
                samplesB[idx / 4] *= getScaleFactor();
                samplesB[idx / 4] += getBaseOffset();
            }
            synchronized (lock) {
                addSamples(getChannel() == 2 ? samplesB : samplesA);
            }
        } catch (Exception ex) {
            Logger.logThrowable(ex);
        }
    }

    /** Сбрасывает калибровку и возвращает параметры к значениям по умолчанию. */
    @Override
    boolean resetCalibration() {
        boolean res = super.resetCalibration();
        setCalibrated(false);
        // A channel whose mode was not 5 switches to mode 5's curve. A channel already at 5 keeps
        // its calibData.
        applyConfig(0, 0, 3.0e+03f, 0, 0, (byte)5, (byte)5);
        return res;
    }

    public int getStageCount() {
        return stageCount;
    }

    /** Подставляет калибровочные кривые для текущих режимов каналов. */
    void applyCalibration() {
        // This assigns unconditionally, unlike applyConfig, so it picks up curves stored after the
        // mode was set.
        for(ModeEntry mp : modeEntries) {
            if(mp.mode == modeA) {
                config.modeArray.get(/*MODE_A*/0).calibData = calibCurves[mp.curveIndex * 2 + 0];
                break;
            }
        }
        for(ModeEntry mp : modeEntries) {
            if(mp.mode == modeB) {
                config.modeArray.get(/*MODE_B*/1).calibData = calibCurves[mp.curveIndex * 2 + 1];
                break;
            }
        }
    }

    /** Режим канала и индекс его калибровочной кривой. */
    class ModeEntry {
        int mode = 0;
        int curveIndex = 0;

        public ModeEntry(int n, int s) {
            mode = n;
        }
    }

}
