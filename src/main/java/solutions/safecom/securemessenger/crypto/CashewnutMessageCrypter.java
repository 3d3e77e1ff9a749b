/*
 * Turns a message header into a symmetric key and uses that key to encrypt message text into one
 * line of Base64 and back. getMessageKey joins the normalised header fields into one string, which
 * MessageKey hashes. encryptContent and decryptFromBase64 pass that key to Crypter and
 * EncoderDecoder. Sender and recipients must therefore build the key from the same header values.
 */
package solutions.safecom.securemessenger.crypto;

import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;

import solutions.safecom.securemessenger.enc.Crypter;
import solutions.safecom.securemessenger.enc.EncoderDecoder;
import solutions.safecom.securemessenger.enc.Key;
import solutions.safecom.securemessenger.enc.MessageKey;
import solutions.safecom.securemessenger.model.RecipientModel;

/**
 * Encrypts and decrypts message bodies with a key built from the message header alone.
 */
public class CashewnutMessageCrypter {

	/**
	 * The key of one message: its header version, sender, subject, and either its group id or the
	 * set of its recipients. The recipients are sorted and the sender is left out of them, so the
	 * sender (recipients in compose order) and each recipient (recipients as stored) build the same
	 * key. Returns null for a header version this release does not know.
	 */
	public static Key getMessageKey(String headerVersion, String from, String subject,
			Vector<RecipientModel> recipients, String groupId) {
		// The versions of CashewnutActivity.HEADER_VERSION_V1 and V2.
		if (!"V1".equals(headerVersion) && !"V2".equals(headerVersion)) {
			// An unknown version gives no key, so callers must check for null before they encrypt
			// or decrypt.
			return null;
		}
		// A TreeSet sorts the ids and drops duplicates, so neither recipient order nor repeats
		// change the key; for example [b, a, a] and [a, b] both print as [a, b].
		TreeSet<String> ids = new TreeSet<String>();
		if (recipients != null) {
			for (RecipientModel recipient : recipients) {
				ids.add(text(recipient.getRecepientCashewnutId()));
			}
		}
		// The sender is removed after trimming, so a sender listed among its own recipients, even
		// with stray spaces, still drops out.
		ids.remove(text(from));
		// Fields are joined with newlines and the set prints in its toString form. Any change to
		// this layout gives a different key, and messages stored earlier would no longer decrypt.
		return new MessageKey(headerVersion + "\n" + text(from) + "\n" + text(subject) + "\n"
				+ ids + "\n" + text(groupId));
	}

	private static String text(String value) {
		// Trimming makes ids and subjects that differ only by surrounding spaces map to the same
		// key.
		return value == null ? "" : value.trim();
	}

	/**
	 * Returns the cipher text as Base64 on one line, as it is stored and sent.
	 */
	public String encryptContent(String clearText, Key key) throws IOException {
		return EncoderDecoder.encode(Crypter.encrypt(key, clearText.getBytes("UTF-8")));
	}

	public String decryptFromBase64(String base64Text, Key key) throws IOException {
		// The Base64 text is trimmed first, so a trailing newline picked up in storage or
		// transport does not break decoding; a wrong key surfaces as an IOException from Crypter.
		return new String(Crypter.decrypt(key, EncoderDecoder.decode(base64Text.trim())), "UTF-8");
	}
}
