/*
 * Turns messages, contact requests, group operations, deletes and flags into requests and matches
 * the replies to them. A message goes through constructMessage, which parks its attachment list,
 * then send, which stores header, recipients, body and attachments and then calls publish or
 * leaves the message to the schedule. publish rebuilds the request from the database, so a stored
 * message can be sent again by local id. Each request that expects an answer puts its token in one
 * of three tables before it is queued, and listenForResponse, registered with Sender in the
 * constructor, takes the token out again and applies the reply to the matching rows.
 */
package solutions.safecom.securemessenger.sender;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solutions.safecom.securemessenger.CashewnutActivity;
import solutions.safecom.securemessenger.activities.ThreadIdGenerator;
import solutions.safecom.securemessenger.activities.list.ControlMessageOptions;
import solutions.safecom.securemessenger.contacts.ContactSender;
import solutions.safecom.securemessenger.contacts.model.ContactMessageModel;
import solutions.safecom.securemessenger.crypto.CashewnutMessageCrypter;
import solutions.safecom.securemessenger.database.AttachmentStore;
import solutions.safecom.securemessenger.database.BodyStore;
import solutions.safecom.securemessenger.database.mappers.DBAttachmentMapper;
import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.database.mappers.DBRecipientMapper;
import solutions.safecom.securemessenger.enc.EncoderDecoder;
import solutions.safecom.securemessenger.enc.Key;
import solutions.safecom.securemessenger.model.AttachmentModel;
import solutions.safecom.securemessenger.model.BodyModel;
import solutions.safecom.securemessenger.model.GroupModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageControlParameters;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.model.RecipientModel;
import solutions.safecom.securemessenger.receiver.ReceiverHandler;

/**
 * Builds, stores and sends messages, contact requests and group operations, and applies the
 * server's replies to them. Every request is {"cmd":"<n>","data":{...}}: 1 message, 2 contact
 * request (ContactSender), 3 contact flag (FlagsContactStatusReceiver), 4 group operation,
 * 5 sync and 6 single message (ReceiverHandler), 7 delete, 8 read or acknowledge flag.
 */
public class SenderHandler implements SendServerRespListener {
    public static final String CMD_MESSAGE = "1";
    public static final String CMD_GROUP = "4";
    public static final String CMD_DELETE = "7";
    public static final String CMD_FLAG = "8";

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static SenderHandler instance = null;

    /**
     * Contact requests are only passed on to this object.
     */
    private final ContactSender contactSender;
    /** Token of each request to its local header or group id. */
    private final Hashtable<String, Integer> messageTokens = new Hashtable<String, Integer>();
    /**
     * Token of each group request to the local group id, so the reply is saved to that group.
     */
    private final Hashtable<String, Integer> groupTokens = new Hashtable<String, Integer>();
    /**
     * Token of each delete request to the number of ids sent; listenForResponse only checks that
     * the token is present.
     */
    private final Hashtable<String, Integer> deleteTokens = new Hashtable<String, Integer>();
    /** Attachments (file path to MIME type) of messages built and not sent yet. */
    private final Map<MessageModel, HashMap<String, String>> attachments = new WeakHashMap<MessageModel, HashMap<String, String>>();

    private SenderHandler() {
        contactSender = new ContactSender();
        // Registering here means every reply that Sender's listeners receive reaches
        // listenForResponse.
        Sender.getInstance().addSenderListener(this);
    }

    public static synchronized SenderHandler getInstance() {
        if (instance == null) {
            instance = new SenderHandler();
        }
        return instance;
    }

    /**
     * A contact request from one account to another, carrying the phone number (isPhone) or
     * the email id that matched, with status 0 (sent).
     */
    public ContactMessageModel constructMessage(String from, String to, String phoneOrEmail, String name, boolean isPhone) {
        ContactMessageModel contactMessageModel = new ContactMessageModel();
        contactMessageModel.setFrom(from);
        contactMessageModel.setTo(to);
        // Only one of phone number and email id is set; the other is left as the model has it.
        if (isPhone) {
            contactMessageModel.setPhoneNumber(phoneOrEmail);
        } else {
            contactMessageModel.setEmailId(phoneOrEmail);
        }
        contactMessageModel.setServerName(name);
        contactMessageModel.setStatus(0);
        contactMessageModel.setComments("");
        contactMessageModel.setCreationTime(System.currentTimeMillis());
        contactMessageModel.setLastUpdateTime(System.currentTimeMillis());
        return contactMessageModel;
    }

    public void sendContact(ContactMessageModel contactMessageModel, int localId) {
        contactSender.sendContact(contactMessageModel, localId);
    }

    /**
     * A message from one account to the ids in to (one id, or ids joined with ","). A group
     * message gets its group and thread id set on the header before send. attachments maps
     * each file path to its MIME type.
     */
    public MessageModel constructMessage(String from, String to, String subject, String body,
                                         HashMap<String, String> attachmentsMap, MessageControlParameters parameters) {
        MessageModel messageModel = new MessageModel();
        Vector<String> ids = new Vector<String>();
        // Ids are trimmed, and blanks and repeats are skipped, e.g. "a, b,,a" gives the recipients
        // a and b in that order.
        for (String id : to.split(",")) {
            if (id.trim().length() > 0 && !ids.contains(id.trim())) {
                ids.add(id.trim());
                RecipientModel recipientModel = new RecipientModel(messageModel);
                recipientModel.setRecepientCashewnutId(id.trim());
                recipientModel.setReceipientReadStatus(MessageModel.RECIPIENT_STATUS_UNREAD);
                recipientModel.setReceipientAck(MessageModel.RECIPIENT_STATUS_UNACK);
                messageModel.getReceipient().add(recipientModel);
            }
        }
        // A null map counts as no attachments, so the part count and the parked entry still work.
        HashMap<String, String> files = attachmentsMap == null ? new HashMap<String, String>() : attachmentsMap;
        long now = System.currentTimeMillis();
        HeaderModel headerModel = messageModel.getHeaderModel();
        headerModel.setMessageFrom(from);
        headerModel.setMessageType(MessageModel.MESSAGE_TYPE_CASHEWNUT);
        headerModel.setMessageFolderType(MessageModel.MESSAGE_FOLDER_TYPE_SENTBOX);
        // Each control parameter goes through toInt, so a missing or non-numeric value is stored
        // as -1.
        headerModel.setPriority(toInt(parameters.getPriority()));
        headerModel.setMessageAck(toInt(parameters.getMessageAck()));
        headerModel.setRestricted(toInt(parameters.getRestricted()));
        headerModel.setExpiry(toInt(parameters.getExpiry()));
        headerModel.setExpiryStartTime(-1);
        headerModel.setSubject(subject);
        headerModel.setCreationTime(now);
        headerModel.setLastUpdateTime(now);
        // Two parts plus one per attachment, e.g. three files give 5.
        headerModel.setNumberOfBodyparts(2 + files.size());
        headerModel.setMessageFromThisDevice(1);
        // The thread id is built from the sender and the deduplicated recipient list.
        headerModel.setThreadId(ThreadIdGenerator.getThreadId(from, ids));
        headerModel.setGroupId("");
        BodyModel bodyModel = new BodyModel();
        bodyModel.setBodyContent(body);
        messageModel.setBodyModel(bodyModel);
        // Parked until send stores it; send must get this same model object to find it.
        attachments.put(messageModel, files);
        return messageModel;
    }

    /**
     * " 5 " gives 5; null or "abc" throws inside the try and gives -1.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Stores the message (header, recipients, encrypted body, attachments) and sends it, or
     * leaves it to the schedule when its schedule time is still ahead.
     */
    public void send(MessageModel messageModel) {
        HeaderModel headerModel = messageModel.getHeaderModel();
        // A non-blank group id makes it a group message, which selects the header version;
        // getMessageKey later passes that version on.
        boolean isGroup = headerModel.getGroupId() != null && headerModel.getGroupId().trim().length() > 0;
        headerModel.setHeaderVersion(isGroup ? CashewnutActivity.HEADER_VERSION_V2 : CashewnutActivity.HEADER_VERSION_V1);
        // A negative id stops here, before recipients, body or attachments are written; the parked
        // attachment entry stays.
        int localId = (int) DBHeaderMapper.getInstance().insert(headerModel);
        if (localId < 0) {
            return;
        }
        headerModel.setLocalHeaderId(localId);
        DBRecipientMapper.getInstance().bulkInsertFromRecipientStore(messageModel.getReceipient(), localId);
        new BodyStore().saveBody(messageModel, localId, false);
        // Removed, not read, so sending the same model twice does not insert its attachments
        // twice.
        HashMap<String, String> files = attachments.remove(messageModel);
        if (files != null) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                AttachmentModel attachmentModel = new AttachmentModel(messageModel);
                attachmentModel.setLocalHeaderId(localId);
                attachmentModel.setAttachmentName(new File(file.getKey()).getName());
                attachmentModel.setAttachmentFilePath(file.getKey());
                attachmentModel.setAttachmentOriginalFilePath(file.getKey());
                attachmentModel.setAttachmentType(file.getValue());
                // The size is taken from the file on disk and narrowed to int; File.length gives 0
                // for a file that does not exist.
                attachmentModel.setAttachmentSize((int) new File(file.getKey()).length());
                DBAttachmentMapper.getInstance().insert(attachmentModel);
            }
        }
        // The screen is told about the stored message before it is sent or scheduled.
        ReceiverHandler.notifyActivity(headerModel, ReceiverHandler.ACTION_UPDATED);
        // A schedule time still ahead hands the message to the schedule list; any other time,
        // including 0, sends it now.
        if (headerModel.getScheduleTime() > System.currentTimeMillis()) {
            ControlMessageOptions.getInstance().getScheduleMessagesFromHeaderStore();
        } else {
            publish(localId);
        }
    }

    /**
     * The key of a message's body and attachments, as BodyStore derives it.
     */
    public static Key getMessageKey(HeaderModel headerModel, Vector<RecipientModel> recipients) {
        // Only a null or exactly empty group id takes the recipient branch; a group key uses no
        // recipients and the trimmed group id.
        if (headerModel.getGroupId() == null || headerModel.getGroupId().equals("")) {
            return CashewnutMessageCrypter.getMessageKey(headerModel.getHeaderVersion(), headerModel.getMessageFrom(),
                    headerModel.getSubject(), recipients, "");
        }
        return CashewnutMessageCrypter.getMessageKey(headerModel.getHeaderVersion(), headerModel.getMessageFrom(),
                headerModel.getSubject(), null, headerModel.getGroupId().trim());
    }

    /**
     * Sends a stored message: its header, its body as stored (cipher text) and each attachment's
     * content encrypted with the body's key. The reply carries the message's server id.
     */
    public void publish(int localId) {
        try {
            // Everything is read back from the database, so the request shows what was stored, not
            // the model given to send.
            HeaderModel headerModel = DBHeaderMapper.getInstance().getMessageHeaderById(localId, true);
            Vector<RecipientModel> recipients = DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(localId);
            JSONArray to = new JSONArray();
            // Recipient ids go into "to" in the order the database returns them.
            for (RecipientModel recipientModel : recipients) {
                to.put(recipientModel.getRecepientCashewnutId());
            }
            JSONObject control = new JSONObject();
            control.put("priority", headerModel.getPriority());
            control.put("ack", headerModel.getMessageAck());
            control.put("restricted", headerModel.getRestricted());
            control.put("expiry", headerModel.getExpiry());
            JSONObject header = new JSONObject();
            header.put("from", headerModel.getMessageFrom());
            header.put("to", to);
            header.put("type", headerModel.getMessageType());
            // The subject is wrapped in an object under "content".
            header.put("subject", new JSONObject().put("content", headerModel.getSubject()));
            header.put("version", headerModel.getHeaderVersion());
            header.put("group_id", headerModel.getGroupId());
            header.put("number_of_body_parts", headerModel.getNumberOfBodyparts());
            header.put("control_parameters", control);

            JSONArray files = new JSONArray();
            // The same key the body was stored with, so body and attachments share one key.
            Key key = getMessageKey(headerModel, recipients);
            AttachmentStore attachmentStore = new AttachmentStore();
            Vector<?> attachmentIds = attachmentStore.getAttachmentsByHeaderLocalId(localId);
            // A null list counts as no attachments.
            for (int i = 0; attachmentIds != null && i < attachmentIds.size(); i++) {
                AttachmentModel attachmentModel = attachmentStore.getAttachmentByAttachmentLocalId((Integer) attachmentIds.get(i));
                File file = new File(attachmentModel.getAttachmentFilePath());
                // The whole file is read into memory; readFully throws if the file is shorter than
                // its length was a moment ago.
                byte[] content = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                // The stream is closed in finally, also when the read fails.
                try {
                    in.readFully(content);
                } finally {
                    in.close();
                }
                files.put(new JSONObject().put("name", attachmentModel.getAttachmentName())
                        .put("type", attachmentModel.getAttachmentType())
                        .put("content", new CashewnutMessageCrypter().encryptContent(EncoderDecoder.encode(content), key)));
            }
            JSONObject data = new JSONObject();
            data.put("header", header);
            // The body goes out as BodyStore returns it, not encrypted again here.
            data.put("body", new BodyStore().getBody(localId));
            data.put("attachments", files);

            // The prefix keeps message tokens apart from group, delete and flag tokens built from
            // the same counter.
            String token = "message-" + Sender.getInstance().getToken();
            // Registered before the request is queued, so a fast reply already finds its header
            // id.
            messageTokens.put(token, localId);
            Sender.getInstance().sendAmqp(request(CMD_MESSAGE, data), token, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String request(String command, JSONObject data) throws JSONException {
        // e.g. request("7", {"ids":{}}) gives {"cmd":"7","data":{"ids":{}}}.
        return new JSONObject().put("cmd", command).put("data", data).toString();
    }

    /**
     * Group operation 0 create, 1 details, 2 add members, 3 remove members or leave, 4 change
     * the admin, 5 rename. The reply is written to the group's row by its local id.
     */
    public void sendGroup(GroupModel groupModel) {
        try {
            JSONObject data = new JSONObject();
            data.put("op", groupModel.getOperation());
            // A group without a server id yet, as on create, sends "".
            data.put("group_id", groupModel.getServerGroupId() == null ? "" : groupModel.getServerGroupId());
            data.put("name", groupModel.getGroupName());
            data.put("owner", groupModel.getOwner());
            // Null members are sent as an empty array.
            data.put("members", groupModel.getMembers() == null ? new JSONArray() : groupModel.getMembers());
            String token = "group-" + Sender.getInstance().getToken();
            // Registered before the request is queued, as in publish.
            groupTokens.put(token, groupModel.getGroupId());
            Sender.getInstance().sendAmqp(request(CMD_GROUP, data), token, 0, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes messages on the server: each server id with its box (inbox or sentbox). Deleting
     * again is harmless. The reply names the ids the server holds deleted, whose rows marked
     * deleted here are then removed.
     */
    public void deleteOnServer(HashMap<Integer, String> serverIds) {
        try {
            JSONObject ids = new JSONObject();
            // Each server id becomes a string key with its box as the value, e.g. {5:"inbox"}
            // gives {"5":"inbox"}.
            for (Map.Entry<Integer, String> entry : serverIds.entrySet()) {
                ids.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            String token = "delete-" + Sender.getInstance().getToken();
            deleteTokens.put(token, serverIds.size());
            Sender.getInstance().sendAmqp(request(CMD_DELETE, new JSONObject().put("ids", ids)), token, 0, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the sender of a received message that it was read (flag 1) or acknowledged (flag 2).
     */
    public void sendFlag(HeaderModel headerModel, int flag) {
        try {
            JSONObject data = new JSONObject().put("id", headerModel.getServerMessageId()).put("flag", flag);
            // No table holds flag tokens, so listenForResponse returns at once for their replies.
            Sender.getInstance().sendAmqp(request(CMD_FLAG, data), "flag-" + Sender.getInstance().getToken(), 0, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void listenForResponse(String token, String response) {
        // The token is removed from all three tables before the checks, so a "-1" failure also
        // frees its entry; the prefixes keep at most one of the three from matching.
        Integer messageId = messageTokens.remove(token);
        Integer groupId = groupTokens.remove(token);
        Integer deletes = deleteTokens.remove(token);
        // Unknown tokens and the "-1" that Sender reports on a failed publish are ignored.
        if ((messageId == null && groupId == null && deletes == null) || "-1".equals(response)) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(response);
            // A missing or non-zero status leaves the rows unchanged; a message then keeps no
            // server id.
            if (reply.optInt("status", -1) != 0) {
                return;
            }
            if (messageId != null) {
                HeaderModel headerModel = DBHeaderMapper.getInstance().getMessageHeaderById(messageId, true);
                if (headerModel != null) {
                    // A missing "msg_id" throws, is caught below, and nothing is updated or
                    // notified.
                    headerModel.setServerMessageId(reply.getInt("msg_id"));
                    // Setting the sent parts to the number of parts marks every part of the
                    // message as sent.
                    headerModel.setSendParts(headerModel.getNumberOfBodyparts());
                    DBHeaderMapper.getInstance().update(headerModel, messageId);
                    ReceiverHandler.notifyActivity(headerModel, ReceiverHandler.ACTION_UPDATED);
                }
            } else if (groupId != null) {
                ReceiverHandler.getInstance().saveGroup(reply, groupId);
            } else {
                // Only rows already marked deleted here (delete status above 0) are removed; other
                // ids in the reply are skipped.
                JSONArray ids = reply.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    HeaderModel headerModel = DBHeaderMapper.getInstance().getMessageHeaderById(ids.getInt(i), false);
                    if (headerModel != null && headerModel.getDeleteStatus() > 0) {
                        ControlMessageOptions.deleteMessageLocal(headerModel);
                    }
                }
            }
            // Sent after every reply that was applied, with no header.
            ReceiverHandler.notifyActivity(null, MessageModel.ACTION_INPROGRESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
