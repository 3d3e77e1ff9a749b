/*
 * Converts raw bytes to Base64 text and back with Bouncy Castle's Base64 codec, using UTF-8 to
 * turn the encoded bytes into a String and back.
 */
package solutions.safecom.securemessenger.enc;

import java.io.UnsupportedEncodingException;

public class EncoderDecoder {
    public static String encode(byte[] bytes) {
        String returnString = null;
        try {
            // UTF-8 is always supported, so this catch does not run in practice and the result is
            // not null.
            returnString = new String(org.bouncycastle.util.encoders.Base64.encode(bytes), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return returnString;
    }

    public static byte[] decode(String str) {
        byte[] returnBytes = null;
        try {
            // A null str throws NullPointerException here.
            returnBytes = org.bouncycastle.util.encoders.Base64.decode(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return returnBytes;
    }
}
