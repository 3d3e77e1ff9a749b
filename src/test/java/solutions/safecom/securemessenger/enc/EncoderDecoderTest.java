package solutions.safecom.securemessenger.enc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncoderDecoderTest {

    @Test
    public void base64RoundTripKeepsEveryByte() {
        byte[] body = new byte[256];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        String text = EncoderDecoder.encode(body);
        assertEquals(text.trim(), text);
        assertArrayEquals(body, EncoderDecoder.decode(text));
    }
}
