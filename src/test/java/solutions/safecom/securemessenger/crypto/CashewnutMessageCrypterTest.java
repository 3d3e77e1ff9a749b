/*
 * Checks that a message body survives the cipher. A key is derived from header fields with
 * getMessageKey, the body is encrypted to wire text with encryptContent, and the text is read back
 * with decryptFromBase64. The first test builds the recipient's key from the same recipients in
 * the opposite order, so it passes only if getMessageKey gives an equal key for either order. The
 * second test requires that a key built from a different last argument does not yield the body,
 * and that an unknown version gives no key.
 */
package solutions.safecom.securemessenger.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

import solutions.safecom.securemessenger.enc.Key;
import solutions.safecom.securemessenger.model.RecipientModel;

public class CashewnutMessageCrypterTest {

    /**
     * One crypter serves both directions. The second test encrypts with a separate instance, so
     * decryption must need nothing kept from encryption in the same object.
     */
    private final CashewnutMessageCrypter crypter = new CashewnutMessageCrypter();

    /**
     * Builds recipient models in the order given, with only the id set.
     */
    private static Vector<RecipientModel> recipients(String... ids) {
        Vector<RecipientModel> list = new Vector<RecipientModel>();
        for (String id : ids) {
            RecipientModel recipient = new RecipientModel();
            recipient.setRecepientCashewnutId(id);
            list.add(recipient);
        }
        return list;
    }

    @Test
    public void recipientDecryptsWithTheKeyBuiltFromTheStoredHeader() throws Exception {
        // The sender has the recipients in compose order, the recipient as stored from "to".
        Key senderKey = CashewnutMessageCrypter.getMessageKey("V2", "alice", "  ", recipients("bob", "carol"), "");
        String wire = crypter.encryptContent("Hello Bob, \u00e9t\u00e9", senderKey);
        // The wire text must carry no surrounding whitespace or line break, so trimming it on the
        // way cannot change it.
        assertEquals(wire.trim(), wire);
        // Same version, sender, whitespace-only third argument and last argument as the sender's
        // key, but bob and carol are swapped. Decryption succeeds only if the two keys are equal.
        Key recipientKey = CashewnutMessageCrypter.getMessageKey("V2", "alice", "  ", recipients("carol", "bob"), "");
        assertEquals("Hello Bob, \u00e9t\u00e9", crypter.decryptFromBase64(wire, recipientKey));
    }

    @Test
    public void aWrongKeyDoesNotGiveTheBody() {
        Key key = CashewnutMessageCrypter.getMessageKey("V2", "alice", "plans", null, "g42");
        Key other = CashewnutMessageCrypter.getMessageKey("V2", "alice", "plans", null, "g43");
        String clear;
        // A wrong key may either throw or return other text, and both pass. The catch turns a
        // throw into null, so the test fails only if the clear text equals the body.
        try {
            clear = crypter.decryptFromBase64(new CashewnutMessageCrypter().encryptContent("secret", key), other);
        } catch (Exception e) {
            clear = null;
        }
        assertNotEquals("secret", clear);
        // An unrecognised version yields null rather than a key.
        assertNull(CashewnutMessageCrypter.getMessageKey("V9", "alice", "plans", null, "g42"));
    }
}
