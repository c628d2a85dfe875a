/*
 * Checks that HexEncoder writes lowercase hex, two digits a byte, reads either case back, and
 * throws DecodeException for an odd length, a non-hex digit or a space.
 */
package hr.zalritro.arthur.common.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexEncoderTest {

    @Test
    public void encodesAndDecodesAndRefusesTextThatIsNotHex() throws Exception {
        byte[] bytes = {0x00, 0x7f, (byte) 0x80, (byte) 0xff, 0x10};
        assertEquals("007f80ff10", HexEncoder.encode(bytes));
        assertArrayEquals(bytes, HexEncoder.decode("007f80ff10"));
        assertArrayEquals(bytes, HexEncoder.decode("007F80FF10"));
        for (String bad : new String[] {"abc", "0g", "7b 2"}) {
            try {
                HexEncoder.decode(bad);
                // fail throws AssertionError, which the catch does not take.
                fail(bad);
            } catch (DecodeException expected) {
            }
        }
    }
}
