/*
 * Robolectric tests of two narrow behaviours, each checked directly without an activity:
 * ContactsDataReceiver collecting every number and every address of a contact that has several of
 * each, and LineWrapOutputStream writing a full line only once when it is flushed twice.
 */
package solutions.safecom.securemessenger;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solutions.safecom.securemessenger.contacts.ContactsDataReceiver;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.message.filter.LineWrapOutputStream;
import solutions.safecom.securemessenger.stubs.DeviceContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    /** Find friends sends the server every number and address of every device contact. */
    @Test
    public void everyNumberAndAddressOfAContactIsCollected() {
        // The contacts table is emptied so the test starts from no stored contacts.
        DBContactsMapper.getInstance().deleteAll();
        DeviceContactsProvider.register().addContact("Dora", new String[] {"+1 555 0101", "+1 555 0102", "+1 555 0103"},
                new String[] {"dora@home.org", "dora@work.org", "dora@club.org"});
        ContentResolver cr = CashewnutApplication.app.getContentResolver();
        ContactsDataReceiver receiver = new ContactsDataReceiver();
        // Each of the two calls is given its own fresh cursor over all device contacts.
        HashMap<String, String> phones = receiver.getContactPhoneNumbers(cr,
                cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null));
        HashMap<String, String> emails = receiver.getContactsEmailIds(cr,
                cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null));
        // Three entries of each from a single contact shows the maps hold one entry per number or
        // address, not one per contact.
        assertEquals(3, phones.size());
        assertEquals(3, emails.size());
    }

    /** A line flushed just as it fills is sent once, then broken before the next byte. */
    @Test
    public void aLineFlushedWhenFullIsSentOnce() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // With a width of 6, the expected output breaks after the four bytes written before the
        // first flush; abcd appears only once although flush is called twice, and the break comes
        // before e.
        LineWrapOutputStream wrap = new LineWrapOutputStream(sent, 6);
        wrap.write("abcd".getBytes());
        wrap.flush();
        wrap.write("e".getBytes());
        wrap.flush();
        assertEquals("abcd\r\ne", sent.toString());
    }
}
