/*
 * Declares a source of raw key bytes through getKey.
 */
package solutions.safecom.securemessenger.enc;

public interface Key {

	byte[] getKey();

}
