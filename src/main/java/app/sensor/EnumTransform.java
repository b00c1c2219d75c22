/*
 * Converts enums to and from XML text for the Simple XML framework, writing each value with
 * toString.
 */
package app.sensor;

import org.simpleframework.xml.transform.Transform;

class EnumTransform implements Transform<Enum> {
    private final Class enumType;

    EnumTransform(Sensor sensor, Class enumType) {
        this.enumType = enumType;
    }

    @Override
    public String write(Enum value) {
        return value.toString();
    }

    @Override
    public Enum read(String value) {
        // A FastMode value is first matched by its divider written as a decimal string. If none
        // matches, the lookup falls through to the name match below.
        if (this.enumType == DeviceConfig.FastMode.class) {
            for (DeviceConfig.FastMode val : DeviceConfig.FastMode.values()) {
                if (Integer.toString(val.getDivider()).equals(value)) {
                    return val;
                }
            }
        }
        // Names match case-insensitively, and the first match wins. An unmatched string gives
        // null.
        for (Object val : this.enumType.getEnumConstants()) {
            if (val.toString().equalsIgnoreCase(value)) {
                return (Enum) val;
            }
        }
        return null;
    }
}
