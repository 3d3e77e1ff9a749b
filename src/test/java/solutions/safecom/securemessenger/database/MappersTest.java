/*
 * Checks that the database mappers and stores write and read back every field of each model:
 * account, settings, header with recipients, body, group and contact. Every value is written and
 * read through the same singleton mapper or store, so a column lost or misplaced in either
 * direction shows as a mismatch. Only the account and settings tests clear their tables. The other
 * tests read only by ids that no other test here writes.
 */
package solutions.safecom.securemessenger.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.database.mappers.DBRecipientMapper;
import solutions.safecom.securemessenger.database.mappers.DBSettingsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.model.BodyModel;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.RecipientModel;
import solutions.safecom.securemessenger.model.SettingsModel;

@RunWith(RobolectricTestRunner.class)
public class MappersTest {

    @Test
    public void accountIsStoredAndUpdated() {
        DBAccountsMapper mapper = DBAccountsMapper.getInstance();
        // Cleared first, so getAccount, which takes no key, reads this account.
        mapper.deleteAll();
        AccountsModel account = new AccountsModel();
        account.setCashewnutId("alice");
        account.setCreationDate("2015-03-01");
        account.setStatus("active");
        account.setStartMsgId(5);
        mapper.insert(account);
        // Set only after insert, so the 9 can come back only through updateAccount, which must
        // report one changed row.
        account.setLastMsgId(9);
        assertEquals(1, mapper.updateAccount(account));

        AccountsModel read = mapper.getAccount();
        assertEquals("alice", read.getCashewnutId());
        assertEquals("2015-03-01", read.getCreationDate());
        assertEquals("active", read.getStatus());
        assertEquals(5, read.getStartMsgId());
        assertEquals(9, read.getLastMsgId());
    }

    @Test
    public void settingsAreSavedOnceAndOverwritten() {
        // Cleared so that the row count below reflects only this test's saves.
        DBSettingsMapper.getInstance().deleteAll();
        SettingsStore store = new SettingsStore();
        SettingsModel settings = new SettingsModel();
        // The first save, with defaults, creates the row. The second save, after every field has a
        // distinct value, must overwrite that row rather than add one, as the count of 1 checks.
        store.saveSettingsData(settings);
        settings.setPriority(1);
        settings.setRestricted(2);
        settings.setExpiryMinuts(3);
        settings.setExpiryStatus(4);
        settings.setAcknowledge(5);
        settings.setLanguage("de");
        settings.setHibernationTime(6);
        settings.setRememberStatus(7);
        settings.setPlaySound(8);
        settings.setSignature("sig");
        settings.setAutoResponseMessage("away");
        settings.setAutoResponseStatus(9);
        store.saveSettingsData(settings);

        assertEquals(1, DBSettingsMapper.getInstance().getMainSettingData().getCount());
        SettingsModel read = store.getSettingsData();
        // Each field holds a different value, 1 to 9 or a distinct string, so two columns swapped
        // on write or read would change the joined string.
        assertEquals("1 2 3 4 5 de 6 7 8 sig away 9", read.getPriority() + " " + read.getRestricted() + " "
                + read.getExpiryMinuts() + " " + read.getExpiryStatus() + " " + read.getAcknowledge() + " "
                + read.getLanguage() + " " + read.getHibernationTime() + " " + read.getRememberStatus() + " "
                + read.getPlaySound() + " " + read.getSignature() + " " + read.getAutoResponseMessage() + " "
                + read.getAutoResponseStatus());
    }

    @Test
    public void headerIsStoredWithItsRecipients() {
        MessageModel message = new MessageModel();
        // The header belongs to the message, and the recipients are built with that message. The
        // recipients' insert takes the header's local id returned by insert.
        HeaderModel header = message.getHeaderModel();
        header.setServerMessageId(77);
        header.setMessageFrom("alice");
        header.setSubject("lunch");
        header.setCreationTime(1000L);
        header.setHeaderVersion("V2");
        header.setThreadId("thread-headers");
        header.setGroupId("g1");
        for (String id : new String[]{"bob", "carol"}) {
            RecipientModel recipient = new RecipientModel(message);
            recipient.setRecepientCashewnutId(id);
            message.getReceipient().add(recipient);
        }
        // insert returns the new row id as a long, which is narrowed to the int id used by the
        // recipient rows and the reads.
        int localId = (int) DBHeaderMapper.getInstance().insert(header);
        DBRecipientMapper.getInstance().bulkInsertFromRecipientStore(message.getReceipient(), localId);

        List<HeaderModel> thread = DBHeaderMapper.getInstance().getConversationViewHeaders("thread-headers");
        assertEquals(1, thread.size());
        HeaderModel read = thread.get(0);
        assertEquals(localId, read.getLocalHeaderId());
        assertEquals(77, read.getServerMessageId());
        assertEquals("alice lunch V2 g1", read.getMessageFrom() + " " + read.getSubject() + " "
                + read.getHeaderVersion() + " " + read.getGroupId());
        Vector<RecipientModel> recipients = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(localId);
        assertEquals(2, recipients.size());
        // Recipients come back in insertion order, so carol is second.
        assertEquals("carol", recipients.get(1).getRecepientCashewnutId());
        // Bob must count this one header as unread in the thread.
        assertEquals(1, DBHeaderMapper.getInstance().getUnreadCountByGroupId("bob", "thread-headers"));

        // Once a recipient has deleted the header and it is saved through HeaderStore, the thread
        // must no longer count as existing.
        read.setDeleteStatus(MessageModel.RECIPIENT_DELETED_STATUS);
        new HeaderStore().updateHeaderById(read, localId);
        assertEquals(false, DBHeaderMapper.getInstance().isGroupExists("thread-headers"));
    }

    @Test
    public void aFailedRecipientsInsertEndsItsTransaction() throws Exception {
        // A separate mapper instance, closed at the end of the test, whose database can be asked
        // directly whether a transaction is open.
        DBRecipientMapper mapper = new DBRecipientMapper(CashewnutApplication.context);
        Vector<RecipientModel> noId = new Vector<RecipientModel>();
        // This recipient has no cashewnut id. The insert may throw IllegalArgumentException, which
        // is ignored, but either way no transaction may stay open.
        noId.add(new RecipientModel());
        try {
            mapper.bulkInsertFromRecipientStore(noId, 1);
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(mapper.getWritableDatabase().inTransaction());
        // An array with a null entry after a valid id is not caught here. The call must return
        // without throwing and leave no transaction open.
        mapper.bulkInsertFromHeaderSender(new JSONArray().put("bob").put((Object) null), 2);
        assertFalse(mapper.getWritableDatabase().inTransaction());
        mapper.close();
    }

    @Test
    public void receivedBodyDropsEscapedLineBreaksWhole() {
        MessageModel message = new MessageModel();
        BodyModel body = new BodyModel();
        // The content holds escaped line breaks as literal backslash pairs. Saving it must drop
        // each pair whole and leave the two text pieces joined.
        body.setBodyContent("SGkg\\r\\nQm9i\\n");
        message.setBodyModel(body);
        // 9001 is the key the body is saved under and read back by.
        new BodyStore().saveBody(message, 9001, true);
        assertEquals("SGkgQm9i", new BodyStore().getBody(9001));
    }

    @Test
    public void groupWithoutMembersIsUpdated() {
        GroupModel group = new GroupModel();
        group.setServerGroupId("g-empty");
        // The row id from insert is set on the model so that updateGroup can find the row. The
        // group has no members, yet updateGroup must still report one changed row.
        group.setGroupId((int) DBGroupsMapper.getInstance().insert(group));
        group.setGroupName("Team");
        assertEquals(1, DBGroupsMapper.getInstance().updateGroup(group, false));
        // Read back by server group id, and the name set after insert must be there.
        assertEquals("Team", DBGroupsMapper.getInstance().getGroup("g-empty", true).getGroupName());
    }

    @Test
    public void contactIsStoredAndUpdatedByCashewnutId() {
        DBContactsMapper mapper = DBContactsMapper.getInstance();
        mapper.insert("dave", "Dave", "+100", "dave@example.com");
        // update finds the row by cashewnut id and must change exactly one row. The reads below
        // check each field it replaced.
        assertEquals(1, mapper.update("dave", "David", "+200", "david@example.com"));

        ContactsModel read = mapper.getContact("dave");
        assertEquals("David", read.getFirstName());
        assertEquals("+200", read.getPhone());
        assertEquals("david@example.com", read.getEmailId());
    }
}
