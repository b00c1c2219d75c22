/*
 * Maps a settings XML document through Simple XML. The settings root holds a Data list of DataItem
 * pages, and each page lists DeviceName and DataString entries. Root matching is not strict, so
 * unknown content is skipped. Every element and attribute is optional, and a field keeps its
 * default when its attribute or element is absent.
 */
package ru.rl.kidslabandroid;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root (name = "settings", strict = false)
public class Settings {

    @ElementList (name = "Data", entry = "DataItem", required = false)
    public List<SettingsPage> data;

    public static class SettingsPage {

        @ElementList (name = "DeviceNames", entry = "DeviceName", required = false)
        public List<PageDeviceName> deviceNames;

        @ElementList (name = "DataStrings", entry = "DataString", required = false)
        public List<PageDataString> dataString;

        @Attribute (required = false)
        public String caption            = "";

        @Attribute (required = false)
        public String description  = "";

        /**
         * page1Icon and page1Image name drawables after the pic_page1_ prefix, and background is
         * passed to Color.parseColor.
         */
        @Attribute (required = false)
        public String page1Icon          = "";

        @Attribute (required = false)
        public String page1Image         = "";

        @Attribute (required = false)
        public String background        = "";

        @Attribute (required = false)
        public String si              = "";

        /**
         * FirstPageFragment opens the home screen for ListWindow and the config screen for
         * BLEWindow; this default and any other value open the connect screen.
         */
        @Attribute (required = false)
        public String secondForm               = "SecondPage";

        public static class PageDataString {

            @Attribute (required = false)
            public String smallPicture  = "";

            @Attribute (required = false)
            public String  picture      = "";

            /**
             * NaN when the attribute is absent.
             */
            @Attribute (required = false)
            public double value         = Double.NaN;

            @Attribute (required = false)
            public String presentValue  = "";

            @Attribute (required = false)
            public String caption       = "";
        }

        public static class PageDeviceName {

            @Attribute (required = false)
            public String name          = "";

            @Attribute (required = false)
            public int channel          = 0;

            @Attribute (required = false)
            public int siIndex          = 0;

            @Attribute (required = false)
            public boolean resetToZero  = false;
        }
    }
}
