/*
 * Maps a device description from XML onto public fields using the Simple XML framework: captions
 * and texts, colours, flags, the per-mode settings in ModeArray, message and extra-data lists, and
 * two lists of sampling values. Almost every top-level element is optional, so a field the file
 * leaves out keeps its initializer; ModeArray is the only top-level element that must be present.
 * Nested static classes map child entries such as Mode, SIelement, param, message and extradata,
 * and the enums give the constant names accepted for typed elements. As the root is not strict,
 * unmatched content under it is ignored rather than failing the load.
 */
package app.sensor;

import app.ble.state.ScreenMode;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/** Описание устройства, загружаемое из XML. */
@Root(strict=false)
public class DeviceConfig {

    /**
     * One SIelement of a mode. Only the name attribute is required; every other member keeps its
     * initializer when absent, so an entry with just a name gives Add 0.0, Mult 1.0, ResultLen 2
     * and GraphResultLen -1.
     */
    public static class SiElement {
        @Attribute
        public String name = "";
        @Attribute(required=false)
        public String sensorName = "";
        @Element(name="Add", required=false)
        public double add = 0.0f;
        @Element(name="Mult", required=false)
        public double mult = 1.0f;
        /**
         * Read as one of the FormulaType constants; LINE when Formula is absent.
         */
        @Element(name="Formula", required=false)
        public FormulaType formula = FormulaType.LINE;
        @Element(name = "SensorFormula", required = false)
        public SensorFormula sensorFormula = SensorFormula.LAST;
        @Element(name="isSensorGraphValue", required=false)
        public boolean isSensorGraphValue = false;
        @Element(name="FreqLinePeriod", required=false)
        public double freqLinePeriod = 1.0f;
        @Element(name="MinY", required=false)
        public double minY = 0.0f;
        @Element(name="MaxY", required=false)
        public double maxY = 0.0f;
        @Element(name="LinkMinY", required=false)
        public double linkMinY = 0.0f;
        @Element(name="LinkMaxY", required=false)
        public double linkMaxY = 0.0f;
        @Element(name="ResultLen", required=false)
        public int resultLen = 2;
        @Element(name="GraphResultLen", required=false)
        public int graphResultLen = -1;
        @Element(name="SignificantRound", required=false)
        public boolean significantRound = false;
        @Element(name="DeltaMax", required=false)
        public double deltaMax = 0.0f;
        @Element(name="SlideCount", required=false)
        public int slideCount = 0;
        /**
         * Float.NaN widens to a double NaN, so an absent MinValue or MaxValue reads as NaN; check
         * it with Double.isNaN, since NaN compares unequal even to itself.
         */
        @Element(name="MinValue", required=false)
        public double minValue = Float.NaN;
        @Element(name="MaxValue", required=false)
        public double maxValue = Float.NaN;//Undefined
    }

    /** Настройки одного режима (канала) устройства. */
    public static class ModeConfig {
        @Attribute
        public String name = "";
        /**
         * An attribute, not a child element, and true when absent, so a Mode is enabled unless it
         * says otherwise.
         */
        @Attribute(name="IsEnabled",required=false)
        public boolean isEnabled = true;

        @Element(name="Caption", required=false)
        public String caption = "";
        @Element(name="GeneralText", required=false)
        public String generalText = "";
        @Element(name="WarningText", required=false)
        public String warningText = "";
        @Element(name="AdditionalText", required=false)
        public String additionalText = "";
        @Element(name="Icon", required=false)
        public String icon = "";
        /**
         * An absent ZeroSetting reads as NaN, through the same widening as in SiElement, which
         * tells it apart from a real 0.0.
         */
        @Element(name="ZeroSetting", required=false)
        public double zeroSetting = Float.NaN;//Not a Number

        @Element(name="CalcZeroOnStart", required=false)
        public boolean calcZeroOnStart = false;
        /**
         * Has no Simple XML annotation, so loading never sets it and it stays false until code in
         * this package or a subclass changes it.
         */
        protected boolean flag = false;
        @Element(name="ZeroSettingAdd", required=false)
        public double zeroSettingAdd = 0.0f;
        /**
         * A boxed Boolean initialised to false, so it is not null after a load whether or not
         * IsResetToValue is present.
         */
        @Element(name="IsResetToValue", required=false)
        public Boolean isResetToValue = false;

        /**
         * Each Element entry needs both x and y; when ConversionTable is absent the field keeps
         * this empty list rather than null.
         */
        @ElementList(entry="Element", name="ConversionTable", required=false)
        public List<ConversionPoint> conversionTable = new ArrayList<>();

        @ElementList(entry="SIelement", name="SIelements", required=false)
        public List<SiElement> siElements = new ArrayList<>();

        /**
         * Given by constant name, e.g. FAST, whose getDivider returns 2; NORMAL when absent.
         */
        @Element(name="FastMode", required=false)
        public FastMode fastMode = FastMode.NORMAL;
        @Element(name="GraphDisplayType", required=false)
        public GraphDisplayType graphDisplayType = GraphDisplayType.NORMAL;
        @Element(name="IsFixedY", required=false)
        public boolean isFixedY = false;
        @Element(name="IsLinkFixedY", required=false)
        public boolean isLinkFixedY = false;
        @Element(name="siCurrent", required=false)
        public int siCurrent = 0;
        @Element(name="VisibleInterval", required=false)
        public double visibleInterval = 50;

        @Element(name="CalibrateStageCount", required=false)
        public int calibrateStageCount = 0;
        @Element(name="CalibratePointCount", required=false)
        public int calibratePointCount = 16;
        @Element(name="IsEachStageCalibrateVisible", required=false)
        public boolean isEachStageCalibrateVisible = false;
        @Element(name="CalibrateCommand", required=false)
        public int calibrateCommand = 65536;
        /**
         * Each coefficient is its own Element entry under FilterACoef or FilterBCoef; absent lists
         * stay empty.
         */
        @ElementList(entry="Element", name="FilterACoef", required=false)
        public List<Double> filterACoef = new ArrayList<>();
        @ElementList(entry="Element", name="FilterBCoef", required=false)
        public List<Double> filterBCoef = new ArrayList<>();
        @Element(name="Algorithm", required=false)
        public String algorithm = "";
        @Element(name="HighFilter", required=false)
        public boolean highFilter = false;

        /**
         * Each param needs both name and value attributes, because NamedValue marks neither
         * optional.
         */
        @ElementList(entry="param", name="CalibrationData", required=false)
        public List<NamedValue> calibrationData = new ArrayList<>();
        /**
         * There is no initializer, so this stays null when absent from the file, unlike the list
         * fields above. The same holds for preResetToValueCalibData. Both are arrays, so their
         * element carries the count, e.g. <CalibData length="2"><param>2</param><param>0.5</param>.
         */
        @ElementArray(entry="param", name="CalibData", required=false)
        public double[] calibData;
        @ElementArray(entry="param", name="PreResetToValueCalibData", required=false)
        public double[] preResetToValueCalibData;

        @Element(name="SamplingFrequency", required=false)
        public double samplingFrequency = 0.5;//период опроса
        @Element(name="BLESamplingFrequency", required=false)
        public double bleSamplingFrequency = 0.1;//период опроса BLE
        /**
         * Parsed as a byte, so a DataBytes value outside -128 to 127 cannot be read into it.
         */
        @Element(name="DataBytes", required=false)
        public byte dataBytes = 2;
        @Element(name="IsPhotoGate", required=false)
        public boolean isPhotoGate = false;

    }

    /**
     * One param of CalibrationData; the NaN initializer only shows on instances built in code,
     * since a read always needs a value attribute.
     */
    public static class NamedValue {
        @Attribute
        public String name = "";
        @Attribute
        public double value = Float.NaN;
    }

    /**
     * One point of a ConversionTable; x and y are both required, so an entry lacking either cannot
     * be read.
     */
    public static class ConversionPoint {
        @Attribute
        public double x;
        @Attribute
        public double y;
    }

    @Element(name="Caption", required=false)
    public String caption = "Неизвестное устройство";

    @Element(name="ChartType", required=false)
    public String chartType = "Линия";

    @Element(name="GeneralText", required=false)
    public String generalText = "";

    @Element(name="WarningText", required=false)
    @Text
    public String warningText = "";

    @Element(name="AdditionalText", required=false)
    public String additionalText = "";

    @Element(name="DescriptionText", required=false)
    public String descriptionText = "";

    /**
     * Double-brace initialisation: an anonymous ArrayList subclass adds 17 values at construction,
     * rising from 0.000125 to 3600.0, and the ModeConfig default SamplingFrequency of 0.5 is among
     * them.
     */
    @ElementList(entry="cell", name="SamplingFrequencyElements", required=false)
    public List<Double> samplingFrequencyElements = new ArrayList<Double>() {
        {
            add(0.000125);
            add(0.001);
            add(0.002);
            add(0.005);
            add(0.01);
            add(0.02);
            add(0.05);
            add(0.1);
            add(0.2);
            add(0.25);
            add(0.5);
            add(1.0);
            add(60.0);
            add(600.0);
            add(900.0);
            add(1800.0);
            add(3600.0);
        }
    };
    /**
     * Built the same way with 22 values rising from about 0.00417 to 3600.0; the ModeConfig
     * default BLESamplingFrequency of 0.1 is among them.
     */
    @ElementList(entry="cell", name="BLESamplingFrequencyElements", required=false)
    public List<Double> bleSamplingFrequencyElements = new ArrayList<Double>() {
        {
            add(0.004166666666666667);
            add(0.0045454545454545);
            add(0.005);
            add(0.005555555555555);
            add(0.00625);
            add(0.007142857142857);
            add(0.008333333333333);
            add(0.01);
            add(0.0125);
            add(0.016666666666666);
            add(0.025);
            add(0.05);
            add(0.1);
            add(0.2);
            add(0.25);
            add(0.5);
            add(1.0);
            add(60.0);
            add(600.0);
            add(900.0);
            add(1800.0);
            add(3600.0);
        }
    };

    /**
     * One message entry: both attributes are optional, so a bare entry gives Code 0 and an empty
     * Value; Code must fit in a byte.
     */
    public static class MessageConfig {
        @Attribute(name="Code", required=false)
        public byte code = 0;
        @Attribute(name="Value", required=false)
        public String value = "";
    }

    @Element(name="Icon", required=false)
    public String icon = "";

    @ElementList(entry="extradata", name="ExtraDataArray", required=false)
    public List<ExtraData> extraDataArray = new ArrayList<>();

    /**
     * One extradata entry with four optional attributes; DataType is read as a ScreenMode constant
     * name and falls back to ScreenMode.DEFAULT.
     */
    public static class ExtraData {
        @Attribute(name="Code", required=false)
        public String code = "";
        @Attribute(name="Label", required=false)
        public String label = "";
        @Attribute(name="DataType", required=false)
        public ScreenMode dataType = ScreenMode.DEFAULT;
        @Attribute(name="Value", required=false)
        public String value = "";
        /**
         * Carries no annotation, so it is not read from XML and stays null after a load; being
         * package-private, only app.sensor code can fill it.
         */
        Sensor sensor = null;
    }

    @ElementList(entry="message", name="MessageArray", required=false)
    public List<MessageConfig> messageArray = new ArrayList<>();

    /**
     * Given by constant name, NONE, X, Y or Z; NONE when absent.
     */
    @Element(name="CompassAxis", required=false)
    public CompassAxis compassAxis = CompassAxis.NONE;

    @Element(name="IsVisible", required=false)
    public boolean isVisible = true;
    @Element(name="IsHidden", required=false)
    public boolean isHidden = false;
    @Element(name="IsLinkDevice", required=false)
    public boolean isLinkDevice = false;
    @Element(name="IsActivateLinkDevice", required=false)
    public boolean isActivateLinkDevice = false;

    /**
     * Colours are kept as the text from the file, with #FFFFFF when absent; nothing here parses
     * them.
     */
    @Element(name="LineColor", required=false)
    public String lineColor = "#FFFFFF";
    @Element(name="LineThickness", required=false)
    public int lineThickness = 2;
    @Element(name="PointColor", required=false)
    public String pointColor = "#FFFFFF";
    @Element(name="PointSize", required=false)
    public int pointSize = 7;
    @Element(name="RangeGraphClearing", required=false)
    public boolean rangeGraphClearing = true;

    @Element(name="MuxEnable", required=false)
    public boolean muxEnable = false;
    @Element(name="MuxConnect", required=false)
    public String muxConnect = "";
    @Element(name="VisibleGroup", required=false)
    public String visibleGroup = "";
    @Element(name="SensorMode", required=false)
    public boolean sensorMode = false;

    /**
     * NaN when absent, through the same float-to-double widening as the NaN defaults above.
     */
    @Element(name = "ControlData", required=false)
    public double controlData = Float.NaN;
    @Element(name = "PeriodDiv", required=false)
    public int periodDiv = 1;
    //Списки настроек режимов
    @ElementList(entry = "Mode", name = "ModeArray")
    public List<ModeConfig> modeArray = new ArrayList<>();

    @Element(name = "IsSlave", required=false)
    public boolean isSlave = false;

    public enum CompassAxis {
        NONE,
        X,
        Y,
        Z
    }

    /**
     * NORMAL is what a ModeConfig gets when GraphDisplayType is absent.
     */
    public enum GraphDisplayType {
        NORMAL,
        FRAME,
        FIT_TO_VIEW;
    }

    /**
     * Each constant stores a divider returned by getDivider, and in this order it equals
     * ordinal(): NORMAL 0, SUPERFAST 1, FAST 2, ULTRAFAST 3.
     */
    public enum FastMode {
        NORMAL(0),
        SUPERFAST(1),
        FAST(2),
        ULTRAFAST(3);

        private final int dividerValue;

        FastMode(int dividerValue) {
            this.dividerValue = dividerValue;
        }

        public int getDivider() {
            return dividerValue;
        }
    }

    public enum FormulaType {
        @Element(name="line")
        LINE,
        @Element(name="log10")
        LOG10,
        @Element(name="exp")
        EXP,
        @Element(name="power10")
        POWER10,
        @Element(name="fraction")
        FRACTION,
        @Element(name="freqline")
        FREQLINE,
        @Element(name="counter")
        COUNTER,
        @Element(name="soil")
        SOIL,
        @Element(name="percent")
        PERCENT,
        @Element(name="local")
        LOCAL,
        @Element(name="signsqrt")
        SIGNSQRT
    }

    /**
     * Constant names accepted for SensorFormula; an SIelement without one gets LAST.
     */
    public enum SensorFormula {
        RMS,
        MIDDLE,
        LGRMS,
        LOCAL,
        NOIZE,
        LAST
    }
}
