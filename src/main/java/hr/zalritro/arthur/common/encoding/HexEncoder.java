/*
 * decode undoes encode for any byte array. decode rejects odd lengths and non-hex characters with
 * a checked DecodeException, and an empty string decodes to an empty array.
 */
package hr.zalritro.arthur.common.encoding;

/**
 * Bytes to lower-case hex text and back.
 */
public final class HexEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits a negative byte keeps after the shift: 0xA5 is -91, -91
            // >> 4 is -6, and -6 & 0x0f is 10, giving 'a'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }

    public static byte[] decode(String text) throws DecodeException {
        if (text.length() % 2 != 0)
            throw new DecodeException("odd number of hex digits");
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new DecodeException("not a hex digit at " + (2 * i));
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
