/*
 * Shows how contact suggestions change as contact traffic arrives. Each suggestion is stored in
 * three tables: phone numbers, email ids and the suggestions themselves. Each test seeds rows
 * through suggest, and sometimes a pending request through receiveRequest. It then feeds a JSON
 * payload to ContactReceiver or FlagsContactStatusReceiver under a token and reads the acceptance
 * status back. The account stored before every test is alice, the local user to whom all requests
 * are addressed.
 */
package solutions.safecom.securemessenger.database;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solutions.safecom.securemessenger.contacts.ContactReceiver;
import solutions.safecom.securemessenger.contacts.FlagsContactStatusReceiver;
import solutions.safecom.securemessenger.contacts.FlagsStatusModel;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactMessageMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.ContactSuggestionsMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.EmailIdMapper;
import solutions.safecom.securemessenger.contacts.database.mapper.PhoneNumberMapper;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.contacts.model.ContactSuggestionsModel;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.model.AccountsModel;
import solutions.safecom.securemessenger.receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ContactSuggestionsTest {

    @Before
    public void storeAccount() {
        DBAccountsMapper.getInstance().deleteAll();
        AccountsModel account = new AccountsModel();
        account.setCashewnutId("alice");
        DBAccountsMapper.getInstance().insert(account);
    }

    /**
     * Writes one suggestion into all three tables with both statuses at -1. The string "req-" plus
     * the id is set as both request id and contact id, and acceptance looks the row up by that
     * string.
     */
    private static void suggest(String cashewId) {
        ContactSuggestionsModel model = new ContactSuggestionsModel();
        model.setCashewId(cashewId);
        model.setPhoneNumber("+1-" + cashewId);
        model.setEmailId(cashewId + "@example.com");
        model.setRequestId("req-" + cashewId);
        model.setContactId("req-" + cashewId);
        model.setIndividualStatus(-1);
        model.setAcceptanceStatus(-1);
        PhoneNumberMapper.getInstance().insert(model);
        EmailIdMapper.getInstance().insert(model);
        ContactSuggestionsMapper.getInstance().insert(model);
    }

    /**
     * Stores a request from the given sender to alice under a server id, so a later response
     * naming that id can be traced back to the sender.
     */
    private static void receiveRequest(String from, String serverId) {
        ContactMessageModel request = new ContactMessageModel();
        request.setServerId(serverId);
        request.setFrom(from);
        request.setTo("alice");
        ContactMessageMapper.getInstance().insert(request);
    }

    /**
     * Reads only the first match, and throws if no suggestion has that id.
     */
    private static int acceptance(String cashewId) {
        return ContactSuggestionsMapper.getInstance().getContactFromPhoneId("req-" + cashewId).get(0).getAcceptanceStatus();
    }

    @Test
    public void acceptingOneSuggestionLeavesTheOthers() {
        suggest("erin");
        suggest("frank");
        // Only erin's phone and email rows are marked accepted, and each update must report
        // exactly one changed row. Frank's rows must keep -1 and their own number, email and
        // request id.
        ContactSuggestionsModel phone = PhoneNumberMapper.getInstance().getContactFromCashewID("erin").get(0);
        phone.setIndividualStatus(1);
        assertEquals(1, PhoneNumberMapper.getInstance().update(phone));
        ContactSuggestionsModel email = EmailIdMapper.getInstance().getContactFromCashewID("erin").get(0);
        email.setIndividualStatus(1);
        assertEquals(1, EmailIdMapper.getInstance().update(email));

        ContactSuggestionsModel otherPhone = PhoneNumberMapper.getInstance().getContactFromCashewID("frank").get(0);
        // The fields are joined into one string, so a mismatch shows every value at once.
        assertEquals("+1-frank req-frank -1", otherPhone.getPhoneNumber() + " " + otherPhone.getRequestId() + " " + otherPhone.getIndividualStatus());
        ContactSuggestionsModel otherEmail = EmailIdMapper.getInstance().getContactFromCashewID("frank").get(0);
        assertEquals("frank@example.com -1", otherEmail.getEmailId() + " " + otherEmail.getIndividualStatus());
    }

    @Test
    public void acceptedRequestMarksTheSuggestionAccepted() {
        suggest("bob");
        receiveRequest("bob", "s-41");
        // A response naming the stored server id s-41 with status 1 must lead back to bob through
        // the stored request. Bob's suggestion then has acceptance 1.
        new ContactReceiver().listenForResponse(ContactReceiver.RECEIVED_CONTACT_HEADER_TOKEN_AMQP, "{\"id\":\"s-41\",\"status\":1}");
        assertEquals(1, acceptance("bob"));
    }

    @Test
    public void newRequestUpdatesTheSuggestionOfItsPhoneNumber() {
        suggest("carl");
        // A new request header from carl carries his phone number in client_params. The suggestion
        // with that number must take the header's status, 0.
        new ContactReceiver().listenForResponse(ContactReceiver.RECEIVED_CONTACT_HEADER_TOKEN_AMQP, "{\"header\":{\"id\":\"s-42\","
                + "\"from\":\"carl\",\"to\":[\"alice\"],\"type\":\"1\",\"folder\":\"inbox\",\"creation_timestamp\":\"2015-03-01 10:00:00\","
                + "\"status\":0,\"client_params\":{\"phone_number\":\"+1-carl\"}}}");
        assertEquals(0, acceptance("carl"));
    }

    @Test
    public void allowedFlagMarksTheSuggestionAccepted() {
        suggest("dora");
        receiveRequest("dora", "s-43");
        FlagsContactStatusReceiver flags = new FlagsContactStatusReceiver();
        FlagsStatusModel allow = new FlagsStatusModel();
        allow.setMessageId("s-43");
        allow.setStatus(1);
        // The token is read before sendContactMessage because the test expects that call to take
        // the receiver's next token, one past the current value. The response is then delivered
        // under that token.
        String token = "CONTACT_Flags-" + (Long.parseLong(Receiver.getInstance().getToken()) + 1);
        flags.sendContactMessage(allow);
        // A flags response listing s-43 in its data marks dora's pending request as allowed. Her
        // suggestion then gets the flag's status, 1, as its acceptance.
        flags.listenForResponse(token, "{\"status\":0,\"data\":{\"s-43\":\"\"}}");
        assertEquals(1, acceptance("dora"));
    }
}
