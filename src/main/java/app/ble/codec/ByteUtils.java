/*
 * Static helpers for a byte-level protocol: XOR checksums, reads of shorts, ints, floats and
 * doubles from byte arrays in little- or big-endian order, little-endian writes, and rounding plus
 * text formatting of measured values. The rounding methods feed format, which prints through one
 * shared DecimalFormat.
 */
package app.ble.codec;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ByteUtils {
    /**
     * Shared by every format call; the pattern "0" prints no grouping separators, and the decimal
     * separator comes from the default locale when the class loads.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));

    static {
        // The pattern "0" allows no fraction digits, so this raises the limit and the rounded
        // value is printed in full rather than cut to an integer.
        decimalFormat.setMaximumFractionDigits(340); //340 = DecimalFormat.DOUBLE_FRACTION_DIGITS
    }

    /**
     * XORs length bytes beginning at start; length 0 yields 0. Example: {0x01, 0x03} gives 0x02.
     */
    public static byte checksum(byte[] data, int start, int length) {
        byte result = 0;
        for (int i = start; i < start + length; i++) {
            result = (byte) (result ^ data[i]);
        }
        return result;
    }

    /**
     * Keeps decimals significant digits of the fractional part, counting from its first non-zero
     * digit; a zero fraction leaves just the integer part. Example 12.0456 with 2: fraction
     * 0.0456, norm 10^(floor(-1.34)+1) = 0.1, 0.456 rounds to 0.46, giving 0.046 + 12 = 12.046,
     * and the sign is restored at the end.
     */
    private static double roundFraction(double value, int decimals) {
        boolean neg = (value < 0);
        double absoluteValue = Math.abs(value);
        double fractionPart = absoluteValue - Math.floor(absoluteValue);
        double result = 0;

        if (fractionPart != 0) {
            double norm = Math.pow(10, Math.floor(Math.log10(fractionPart)) + 1);
            result = norm * roundValue(fractionPart / norm, decimals, false);
        }
        result = result + Math.floor(absoluteValue);
        return neg ? (-1) * result : result;
    }



    /**
     * With digitsAfterPoint false it rounds to decimals places by scaling: 3.14159 with 2 gives
     * round(314.159) = 314, then 3.14. NaN and infinities pass through unchanged.
     */
    public static double roundValue(double value, int decimals, boolean digitsAfterPoint) {
        double factor;

        if (!isFinite(value)) {
            return value;  // i.e. Infinite, -Infinite, or NaN (isn't a number)
        }

        if (digitsAfterPoint)
            return roundFraction(value, decimals);

        factor = Math.pow(10, decimals);
        value = Math.round((value * factor));
        return (value / factor);
    }

    /**
     * Little-endian: bytes[0] is the lowest byte of the IEEE 754 bit pattern, and at least 8 bytes
     * are required.
     */
    public static double toDouble(byte[] bytes) {
        return Double.longBitsToDouble(((long) bytes[7] & 0xff) << 56 |
                ((long) bytes[6] & 0xff) << 48 |
                ((long) bytes[5] & 0xff) << 40 |
                ((long) bytes[4] & 0xff) << 32 |
                ((long) bytes[3] & 0xff) << 24 |
                ((long) bytes[2] & 0xff) << 16 |
                ((long) bytes[1] & 0xff) << 8 |
                ((long) bytes[0] & 0xff) << 0);
    }

    public static int unsigned(byte b) {
        return (int) b & 0xff;
    }

    public static int readUnsignedByte(byte[] b, int offset) {
        return (char) unsigned(b[offset]);
    }

    /**
     * LSB true reads b[offset] as the low byte, so {0x34, 0x12} gives 0x1234, while false gives
     * 0x3412; the char cast keeps the result in 0..65535.
     */
    public static int readUnsignedShort(byte[] b, int offset, boolean LSB) {
        int msb = unsigned(b[offset + 1]);
        int lsb = unsigned(b[offset + 0]);

        return (char) (LSB ? ((msb << 8) | lsb) : ((lsb << 8) | msb));
    }


    /**
     * Writes the low len bytes of value little-endian, starting at index offset.
     */
    public static void writeBytes(byte[] data, int len, int offset, int value) {
        // offset is a local copy, so the caller's index does not advance.
        for (int i = 0; i < len; i++) {
            int b = (value >> (i * 8)) & 0xFF;
            data[offset] = (byte) b;
            offset++;
        }
    }

    public static boolean isFinite(double v) {
        return (!(Double.isNaN(v) || Double.isInfinite(v)));
    }

    /**
     * Takes the two lowest bytes of the big-endian buffer in reverse, which gives little-endian
     * order: 0x1234 becomes {0x34, 0x12}. Higher bits are dropped.
     */
    public static byte[] intToShortBytes(int a) {
        byte[] intBytes = ByteBuffer.allocate(4).putInt(a).array();
        return new byte[]{intBytes[3], intBytes[2]};
    }

    public static float toFloat(byte[] bytes){
        return Float.intBitsToFloat(((int) bytes[3] & 0xff) << 24 |
                ((int) bytes[2] & 0xff) << 16 |
                ((int) bytes[1] & 0xff) << 8 |
                ((int) bytes[0] & 0xff) << 0);
    }

    /**
     * The byte shifted by 24 sets the sign, so four 0xFF bytes return -1. += acts like OR here
     * because the shifted bytes never overlap.
     */
    public static int readInt(byte[] d, int offset, boolean modeLE) {
        int val = 0;
        if (modeLE) {
            for (int i = 0; i < 4; i++) {
                val += unsigned(d[i + offset]) << (i * 8);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                val += unsigned(d[i + offset]) << ((3 - i) * 8);
            }
        }
        return val;
    }

    public static String format(double value, int decimals, boolean digitsAfterPoint){
        return decimalFormat.format(roundValue(value, decimals, digitsAfterPoint));
    }

    public static void writeShort(byte data[], int offset, int value) {
        for (int i = 0; i <= 1; i++) {
            int b = (value >> (i * 8)) & 0xFF;
            data[offset] = (byte) b;
            offset++;
        }
    }

    public static int bytesToInt(final byte[] bytes) {
        int i = 0;
        for (int j = 0; j < bytes.length; j++) {
            i |= ((int) bytes[j] & 0xff) << (8 * j);
        }
        return i;
    }

    public static long bytesToLong(final byte[] bytes) {
        long i = 0;
        for (int j = 0; j < bytes.length; j++) {
            i |= ((long) bytes[j] & 0xff) << (8 * j);
        }
        return i;
    }
}
