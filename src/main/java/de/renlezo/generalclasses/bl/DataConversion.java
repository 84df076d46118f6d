/*
 * Static, stateless helpers that render bytes as hex or bit text and split an int into its four
 * bytes.
 */
package de.renlezo.generalclasses.bl;

/**
 * Conversions between numbers, bytes and their text forms.
 */
public class DataConversion {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, e.g. {0x0F, 0xA0} gives "0FA0".
     */
    public static String convertToHexString(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift drops the sign bits a negative byte brings in, e.g. (byte)
            // 0xA0 >> 4 is -6, which masks to 10, 'A'.
            result.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Big-endian: the most significant byte first.
     */
    public static byte[] convertTo4ByteArray(int value) {
        // Unsigned shifts and the casts keep the low eight bits of each part, e.g. 258 gives {0,
        // 0, 1, 2}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Eight characters '0' or '1', the most significant bit first.
     */
    public static String convertToBitsString(byte value) {
        StringBuilder result = new StringBuilder(8);
        for (int bit = 7; bit >= 0; bit--) {
            // Shifting the bit down and masking with 1 works for negative bytes too, e.g. -1 gives
            // "11111111".
            result.append(((value >> bit) & 1) == 1 ? '1' : '0');
        }
        return result.toString();
    }
}
