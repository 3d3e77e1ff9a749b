/*
 * Turns what Receiver dispatches into database rows and screen updates. Pushed tokens are handled
 * at once. A reply is accepted only if send recorded its token, and the token is removed on
 * arrival, so each reply is processed at most once. Sync and single-message replies feed the same
 * saveMessage and saveGroup paths as pushes, and the contacts in a sync reply are dispatched again
 * so the contact listener stores them. Each stored header or group is handed to the current screen
 * through notifyActivity, which posts to its UI thread itself.
 */
package solutions.safecom.securemessenger.receiver;

import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.contacts.ContactReceiver;
import solutions.safecom.securemessenger.contacts.FlagsContactStatusReceiver;
import solutions.safecom.securemessenger.contacts.jsonModel.ContactReceiverJson;
import solutions.safecom.securemessenger.crypto.CashewnutMessageCrypter;
import solutions.safecom.securemessenger.database.BodyStore;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.database.mappers.DBAttachmentMapper;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.database.mappers.DBRecipientMapper;
import solutions.safecom.securemessenger.enc.EncoderDecoder;
import solutions.safecom.securemessenger.model.AttachmentModel;
import solutions.safecom.securemessenger.model.BodyModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.RecipientModel;
import solutions.safecom.securemessenger.sender.Sender;
import solutions.safecom.securemessenger.sender.SenderHandler;
import solutions.safecom.securemessenger.util.Helper;

/**
 * Stores what the server pushes and what syncs bring: messages ("cashew_header"), read and
 * acknowledge flags of sent messages ("cashew_flags") and group changes ("cashew_group"). It
 * creates the contact listeners once, and sends the sync (cmd 5) and single message (cmd 6)
 * requests.
 */
public class ReceiverHandler implements ReceiveServerRespListener {
    public static final String RECEIVED_HEADER_TOKEN_AMQP = "cashew_header";
    public static final String RECEIVED_FLAGS_TOKEN_AMQP = "cashew_flags";
    public static final String RECEIVED_GROUP_TOKEN_AMQP = "cashew_group";
    public static final String CMD_SYNC = "5";
    public static final String CMD_SINGLE_MESSAGE = "6";
    /** Passed to processMessage with a header or group that was stored or changed. */
    public static final int ACTION_UPDATED = -1;

    private static ReceiverHandler instance = null;

    /**
     * Kept so that other classes can reach it through getFlagContact; the other two receivers made
     * in the constructor are not stored here.
     */
    private final FlagsContactStatusReceiver flagContact;
    /** Token of each sync (0) or single message request (its server id). */
    private final Hashtable<String, Integer> requestTokens = new Hashtable<String, Integer>();

    private ReceiverHandler() {
        new ContactReceiver();
        new BodyReceiver();
        flagContact = new FlagsContactStatusReceiver();
        // Registered after the receivers above are created, so any listener those constructors
        // register comes earlier in Receiver's list.
        Receiver.getInstance().addReceiverListener(this);
    }

    public static synchronized ReceiverHandler getInstance() {
        if (instance == null) {
            instance = new ReceiverHandler();
        }
        return instance;
    }

    public FlagsContactStatusReceiver getFlagContact() {
        return flagContact;
    }

    /**
     * Tells the open screen, if any; processMessage posts to its UI thread itself.
     */
    public static void notifyActivity(Object object, int action) {
        // The static field is read once into a local, so a screen closing between the check and
        // the call cannot cause a null dereference here. Exceptions from the screen are printed
        // and swallowed.
        CashewnutActivity activity = CashewnutActivity.currentActivity;
        if (activity != null) {
            try {
                activity.processMessage(object, action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String getCashewnutId() {
        return DBAccountsMapper.getInstance().getAccount().getCashewnutId();
    }

    /**
     * full asks for everything the server holds for the account; otherwise only the messages
     * newer than the newest one received here. Contact requests and groups come with both.
     */
    public void requestMsgSync(boolean full) {
        try {
            // An incremental sync asks for ids above the largest stored server id. Math.max turns
            // a negative result, such as -1, into 0, so the server is never sent a negative id.
            long after = full ? 0 : Math.max(0, DBHeaderMapper.getInstance().getMaxServerMessageId(getCashewnutId()));
            // A sync is recorded under id 0, so getSingleMessage's duplicate check matches it only
            // if message 0 is requested while a sync is pending.
            send(CMD_SYNC, new JSONObject().put("full", full).put("after", after), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void syncMessages() {
        requestMsgSync(false);
    }

    /**
     * Fetches one message by its server id; a fetch already under way is not sent again.
     */
    public void getSingleMessage(int serverMessageId) {
        // containsValue scans every pending token. A request stays pending until its reply
        // arrives, and until then a fetch of the same id is not sent again.
        if (requestTokens.containsValue(serverMessageId)) {
            return;
        }
        try {
            send(CMD_SINGLE_MESSAGE, new JSONObject().put("id", serverMessageId), serverMessageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void send(String command, JSONObject data, int id) throws JSONException {
        // The "sync-" prefix marks these tokens, and a reply's correlation id must equal one of
        // them to be accepted below.
        String token = "sync-" + Sender.getInstance().getToken();
        // The token is recorded before sending, so even a very quick reply finds it.
        requestTokens.put(token, id);
        Sender.getInstance().sendAmqp(SenderHandler.request(command, data), token, 0, null);
    }

    @Override
    public void listenForResponse(String token, String response) {
        try {
            // Pushed item types are checked first, so a request token equal to one of these names
            // would never reach the token lookup.
            if (token.equals(RECEIVED_HEADER_TOKEN_AMQP)) {
                saveMessage(new JSONObject(response), true);
            } else if (token.equals(RECEIVED_FLAGS_TOKEN_AMQP)) {
                saveFlag(new JSONObject(response));
            } else if (token.equals(RECEIVED_GROUP_TOKEN_AMQP)) {
                saveGroup(new JSONObject(response), -1);
            } else if (token.equals(ContactReceiver.RECEIVED_CONTACT_HEADER_TOKEN_AMQP)) {
                // ContactReceiver, told first, stored it; only the progress shown for it ends here.
            } else if (requestTokens.remove(token) == null) {
                return;
            } else if (!"-1".equals(response)) {
                JSONObject reply = new JSONObject(response);
                // A single-message reply carries status 0 and one message, while a sync reply
                // carries arrays. Any key that is missing is skipped, so both shapes go through
                // the same code.
                if (reply.optInt("status", -1) == 0 && reply.has("message")) {
                    saveMessage(reply.getJSONObject("message"), false);
                }
                JSONArray messages = reply.optJSONArray("messages");
                // Sync results are stored with isNew false, so they never raise a notification.
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    saveMessage(messages.getJSONObject(i), false);
                }
                JSONArray groups = reply.optJSONArray("groups");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    // Each group is wrapped as an op 1 (details) event, so saveGroup updates the
                    // group row without adding an event header.
                    saveGroup(new JSONObject().put("op", 1).put("group", groups.getJSONObject(i)), -1);
                }
                JSONArray contacts = reply.optJSONArray("contacts");
                for (int i = 0; contacts != null && i < contacts.length(); i++) {
                    // Contacts go back through Receiver.dispatch under the contact token, so every
                    // listener sees them as a push. This thread already holds dispatchLock, and
                    // Java monitors are reentrant, so the nested call does not block.
                    Receiver.getInstance().dispatch(ContactReceiver.RECEIVED_CONTACT_HEADER_TOKEN_AMQP,
                            contacts.getJSONObject(i).toString());
                }
            }
            // Runs for pushes and for accepted replies alike, so the screen can end its progress
            // display. A JSON error skips it.
            notifyActivity(null, MessageModel.ACTION_INPROGRESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a message once: a server id stored already only gets a missing group id filled in.
     * The thread id is the group id, or the one ThreadIdGenerator gives sender and recipients.
     * A new message from someone else (isNew) is announced.
     */
    private void saveMessage(JSONObject message, boolean isNew) throws JSONException {
        JSONObject header = message.getJSONObject("header");
        // getInt throws a JSONException for a missing or non-numeric id. listenForResponse catches
        // it, and the message is dropped.
        int serverId = header.getInt("id");
        String groupId = header.optString("group_id", "");
        HeaderModel stored = DBHeaderMapper.getInstance().getMessageHeaderById(serverId, false);
        // A message delivered twice, for example by a push and then by a sync, keeps its stored
        // row. Only a newly learned group id is written, and nothing is announced.
        if (stored != null) {
            if (groupId.length() > 0 && !groupId.equals(stored.getGroupId())) {
                DBHeaderMapper.getInstance().updateForGroupId(groupId, String.valueOf(serverId));
            }
            return;
        }
        String cashewnutId = getCashewnutId();
        MessageModel messageModel = new MessageModel();
        JSONArray to = header.getJSONArray("to");
        Vector<String> ids = new Vector<String>();
        // The "to" list fills both the id vector used for the thread id and the in-memory
        // recipients that saveAttachments needs for the message key.
        for (int i = 0; i < to.length(); i++) {
            ids.add(to.getString(i));
            RecipientModel recipientModel = new RecipientModel(messageModel);
            recipientModel.setRecepientCashewnutId(to.getString(i));
            messageModel.getReceipient().add(recipientModel);
        }
        String from = header.getString("from");
        JSONObject control = header.optJSONObject("control_parameters");
        // Missing control parameters become an empty object, so each option below falls back to
        // -1.
        if (control == null) {
            control = new JSONObject();
        }
        long time = ContactReceiverJson.getTimeStampCurrentTimeZone(header.getString("creation_timestamp"));
        HeaderModel headerModel = messageModel.getHeaderModel();
        headerModel.setServerMessageId(serverId);
        headerModel.setMessageFrom(from);
        headerModel.setMessageType(header.optInt("type", MessageModel.MESSAGE_TYPE_CASHEWNUT));
        // A message whose sender is this account's own id is filed in the sentbox, and it gets no
        // expiry timer and no notification.
        boolean isInbox = !from.equals(cashewnutId);
        headerModel.setMessageFolderType(isInbox ? MessageModel.MESSAGE_FOLDER_TYPE_INBOX : MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX);
        headerModel.setPriority(control.optInt("priority", -1));
        headerModel.setMessageAck(control.optInt("ack", -1));
        headerModel.setRestricted(control.optInt("restricted", -1));
        headerModel.setExpiry(control.optInt("expiry", -1));
        // For a received message with an expiry, the time it expires: its expiry minutes after
        // it arrived here.
        headerModel.setExpiryStartTime(isInbox && headerModel.getExpiry() > -1
                ? System.currentTimeMillis() + headerModel.getExpiry() * 60000L : -1);
        // getJSONObject makes the subject required; a header without one throws, and the message
        // is dropped.
        headerModel.setSubject(header.getJSONObject("subject").optString("content", ""));
        headerModel.setCreationTime(time);
        headerModel.setLastUpdateTime(time);
        // Defaults to 2 body parts when the count is absent, and every part is counted as sent.
        headerModel.setNumberOfBodyparts(header.optInt("number_of_body_parts", 2));
        headerModel.setSendParts(headerModel.getNumberOfBodyparts());
        headerModel.setHeaderVersion(header.optString("version", CashewnutActivity.HEADER_VERSION_V1));
        headerModel.setGroupId(groupId);
        headerModel.setThreadId(groupId.length() > 0 ? groupId : ThreadIdGenerator.getThreadId(from, ids));

        // A negative id means the insert failed. Nothing else is written and nothing is announced.
        int localId = (int) DBHeaderMapper.getInstance().insert(headerModel);
        if (localId < 0) {
            return;
        }
        headerModel.setLocalHeaderId(localId);
        // Recipient rows are built from the raw "to" array, not from the RecipientModels above,
        // and are tied to the new local id.
        DBRecipientMapper.getInstance().bulkInsertFromHeaderSender(to, localId);
        BodyModel bodyModel = new BodyModel();
        bodyModel.setBodyContent(message.optString("body", ""));
        messageModel.setBodyModel(bodyModel);
        new BodyStore().saveBody(messageModel, localId, true);
        saveAttachments(message.optJSONArray("attachments"), messageModel, localId);

        // Only inbox messages with an expiry have a start time above -1, so only they get an
        // expiry timer.
        if (headerModel.getExpiryStartTime() > -1) {
            ControlMessageOptions.setExpiry(localId, headerModel.getExpiryStartTime());
        }
        notifyActivity(headerModel, ACTION_UPDATED);
        // Sync results and own messages are stored silently; only pushed messages from others
        // raise a notification.
        if (isNew && isInbox) {
            CashewnutApplication.createNotification(messageModel, 1);
        }
    }

    /**
     * Writes each attachment, decrypted with the body's key, under the "attachments" folder as
     * "<local header id>_<name>".
     */
    private void saveAttachments(JSONArray files, MessageModel messageModel, int localId) {
        // A null array, as for a message without attachments, skips the loop.
        for (int i = 0; files != null && i < files.length(); i++) {
            try {
                JSONObject file = files.getJSONObject(i);
                // The content is base64 ciphertext. It decrypts to another base64 string, which is
                // then decoded to the file's bytes.
                String base64 = new CashewnutMessageCrypter().decryptFromBase64(file.getString("content"),
                        SenderHandler.getMessageKey(messageModel.getHeaderModel(), messageModel.getReceipient()));
                byte[] content = EncoderDecoder.decode(base64);
                // Slashes in the name become underscores, so the name adds no folder level. The
                // local id prefix keeps same-named files of different messages apart.
                String path = Helper.getCashewnutFolderPath("attachments") + localId + "_"
                        + file.getString("name").replace('/', '_');
                FileOutputStream out = new FileOutputStream(path);
                // The finally closes the file even when the write fails; the failure is then
                // caught below.
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
                AttachmentModel attachmentModel = new AttachmentModel(messageModel);
                attachmentModel.setLocalHeaderId(localId);
                attachmentModel.setAttachmentName(file.getString("name"));
                attachmentModel.setAttachmentFilePath(path);
                attachmentModel.setAttachmentOriginalFilePath(path);
                attachmentModel.setAttachmentType(file.getString("type"));
                attachmentModel.setAttachmentSize(content.length);
                DBAttachmentMapper.getInstance().insert(attachmentModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A recipient of a message sent from here read it (flag 1) or acknowledged it (flag 2,
     * which also marks it read).
     */
    private void saveFlag(JSONObject flag) throws JSONException {
        // Flags for messages not stored here are ignored.
        HeaderModel headerModel = DBHeaderMapper.getInstance().getMessageHeaderById(flag.getInt("id"), false);
        if (headerModel == null) {
            return;
        }
        DBRecipientMapper recipientMapper = DBRecipientMapper.getInstance();
        Vector<Integer> recipientIds = recipientMapper.getReceipientIdsByHeaderLocalId(headerModel.getLocalHeaderId());
        // Each recipient row is loaded and compared with the flag's sender. A flag from someone
        // who is not a recipient changes no row but still notifies the screen.
        for (int i = 0; recipientIds != null && i < recipientIds.size(); i++) {
            RecipientModel recipientModel = recipientMapper.getReceipientByRecepientId(recipientIds.get(i));
            if (flag.getString("from").equals(recipientModel.getRecepientCashewnutId())) {
                recipientModel.setReceipientReadStatus(1);
                // Flag 2 sets both read and acknowledged; flag 1, or any other value, sets read
                // only.
                if (flag.getInt("flag") == 2) {
                    recipientModel.setReceipientAck(1);
                }
                recipientMapper.update(recipientModel, recipientIds.get(i));
            }
        }
        notifyActivity(headerModel, ACTION_UPDATED);
    }

    /**
     * Writes a group as the server holds it: to the row with local id localId when the reply is
     * to this account's own request, otherwise to the row with its server id (a new row when
     * there is none). Every operation but 1 (details) also stores the group-event header the
     * list shows: priority is the operation and subject its data.
     */
    public void saveGroup(JSONObject event, int localId) throws JSONException {
        JSONObject group = event.getJSONObject("group");
        String serverGroupId = group.getString("group_id");
        DBGroupsMapper groupsMapper = DBGroupsMapper.getInstance();
        GroupModel groupModel = localId > -1 ? groupsMapper.getGroup(String.valueOf(localId), false)
                : groupsMapper.getGroup(serverGroupId, true);
        groupModel.setServerGroupId(serverGroupId);
        groupModel.setGroupName(group.optString("name", ""));
        groupModel.setOwner(group.optString("owner", ""));
        groupModel.setMembers(group.getJSONArray("members"));
        // A negative group id marks a group that is not stored yet, so it is inserted and takes
        // the new row id; otherwise the existing row is updated.
        if (groupModel.getGroupId() < 0) {
            groupModel.setGroupId((int) groupsMapper.insert(groupModel));
        } else {
            groupsMapper.updateGroup(groupModel, false);
        }

        // A missing op counts as 1, details only, which adds no event header.
        int operation = event.optInt("op", 1);
        if (operation != 1) {
            // A time of 0 or less is replaced by the current time below.
            long time = ContactReceiverJson.getTimeStampCurrentTimeZone(event.optString("time"));
            HeaderModel headerModel = new HeaderModel();
            headerModel.setMessageFrom(event.optString("by", ""));
            headerModel.setMessageType(MessageModel.LOCAL_MESSAGE_TYPE_GROUP);
            headerModel.setMessageFolderType(MessageModel.MESSAGE_FOLDER_TYPE_INBOX);
            headerModel.setPriority(operation);
            headerModel.setRestricted(-1);
            headerModel.setMessageAck(-1);
            headerModel.setExpiry(-1);
            headerModel.setExpiryStartTime(-1);
            headerModel.setSubject(event.optString("data", ""));
            headerModel.setCreationTime(time > 0 ? time : System.currentTimeMillis());
            headerModel.setLastUpdateTime(headerModel.getCreationTime());
            headerModel.setHeaderVersion(CashewnutActivity.HEADER_VERSION_V2);
            // Thread id and group id are both the server group id, so the event appears in the
            // group's thread.
            headerModel.setThreadId(serverGroupId);
            headerModel.setGroupId(serverGroupId);
            headerModel.setLocalHeaderId((int) DBHeaderMapper.getInstance().insert(headerModel));
            notifyActivity(headerModel, ACTION_UPDATED);
        }
        // The group itself is always announced, after any event header.
        notifyActivity(groupModel, ACTION_UPDATED);
    }
}
