/*
 * Holds a fixed 32-byte key made by hashing a text with SHA-256; Crypter reads it through getKey.
 */
package solutions.safecom.securemessenger.enc;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 256-bit key derived from any text by SHA-256, so the same text always gives the same key.
 */
public class MessageKey implements Key {

	private byte[] key;

	public MessageKey(String keyString) {
		try {
			// UTF-8 keeps the key the same on every device. A standard runtime always has SHA-256
			// and UTF-8, so both checked exceptions are rethrown unchecked.
			key = MessageDigest.getInstance("SHA-256").digest(keyString.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] getKey() {
		return key;
	}
}
