/*
 * Maps a device configuration XML document onto fields with Simple XML and parses it from text.
 * Every element and attribute is optional, so any that are absent keep the defaults set here.
 * parseConfig turns any parse failure into a logged null result.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import app.log.Logger;

/**
 * strict = false makes the reader ignore elements and attributes in the document that have no
 * matching field, instead of rejecting them.
 */
@Root(strict = false)
public class DeviceConfig {
    @Element(name = "Caption", required = false)
    public String caption = "";
    @Element(name = "Period", required = false)
    public double period = 0.1;
    @Element(name = "Address", required = false)
    public byte address = 10;
    @ElementList(entry = "Element", name = "SensorArray", required = false)
    public List<SensorEntry> sensorArray = new ArrayList<>();

    /**
     * The false argument also makes this read non-strict. Callers must handle a null return, which
     * follows any exception once it has been passed to Logger.
     */
    public static DeviceConfig parseConfig(String xmlText) {
        Persister serializer = new Persister();
        DeviceConfig config;
        try {
            config = serializer.read(DeviceConfig.class, xmlText, false);
        } catch (Exception e) {
            Logger.logThrowable(e);
            config = null;
        }
        return config;
    }

    /**
     * One SensorArray entry, read entirely from attributes; the count and type fields stay -1 when
     * their attribute is absent.
     */
    public static class SensorEntry {
        /** Имя записи */
        @Attribute(name = "Code", required = false)
        public String code = "";
        /** Заголовок */
        @Attribute(name = "Caption", required = false)
        public String caption = "";
        /** Шаблон */
        @Attribute(name = "Template", required = false)
        public String template = "";
        /** Адрес */
        @Attribute(name = "Address", required = false)
        public int address = 0;
        /** Количество элементов */
        @Attribute(name = "NOS", required = false)
        public int nos = -1;
        /** Количество инф. эл-ов */
        @Attribute(name = "NIS", required = false)
        public int nis = -1;
        /** Количество служебных эл-ов */
        @Attribute(name = "NCS", required = false)
        public int ncs = -1;
        /** Тип данных инф. эл-ов */
        @Attribute(name = "NISType", required = false)
        public int nisType = -1;
    }
}
