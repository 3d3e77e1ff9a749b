/*
 * Runs AES/CBC encryption and decryption over byte arrays, using the bytes of a Key both as the
 * AES key and, through SHA-256, as the source of the IV.
 */
package solutions.safecom.securemessenger.enc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding. The IV is derived from the key, so one key and one clear text always
 * give the same cipher text: a stored profile row is found again by encrypting its id once more.
 */
public class Crypter {

	public static byte[] encrypt(Key key, byte[] clear) throws IOException {
		return run(Cipher.ENCRYPT_MODE, key, clear);
	}

	/**
	 * A wrong key fails with an IOException, or in rare cases gives other bytes.
	 */
	public static byte[] decrypt(Key key, byte[] cipherText) throws IOException {
		return run(Cipher.DECRYPT_MODE, key, cipherText);
	}

	private static byte[] run(int mode, Key key, byte[] data) throws IOException {
		try {
			// CBC needs a 16-byte IV while SHA-256 gives 32 bytes, so the IV is the first 16 bytes
			// of the digest of the key.
			byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getKey()), 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The length of the raw key bytes sets the AES key size, so a 32-byte MessageKey gives
			// AES-256.
			cipher.init(mode, new SecretKeySpec(key.getKey(), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
