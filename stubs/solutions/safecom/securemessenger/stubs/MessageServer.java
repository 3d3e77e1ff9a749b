/*
 * STAND-IN for the product's message server behind the AMQP queues (AppConfiguration.AMQPREQAPI,
 * AMQPRESPAPI, AMQPMSGAPI), which can't be had. A small Java program on the real RabbitMQ broker
 * (amqp-client) that keeps in memory what the accounts send and serves the app's engine
 * (sender.SenderHandler, receiver.ReceiverHandler, contacts.ContactSender,
 * contacts.FlagsContactStatusReceiver):
 * - its queues start with a prefix, the app's CashewHeartBeat.QUEUE_PREFIX ("cashewnut." unless
 *   a run gives each server its own);
 * - it consumes the request queue "<prefix>req"; each request is {"cmd":"<n>","data":{...}}
 *   from the account named in the "cashewnut_id" header, and its reply goes to the reply-to queue
 *   under the request's correlation id;
 * - it pushes to the account's queue "<prefix>msg.<id>", with the token as the message type:
 *   "cashew_header" (a message), "cashew_flags" (read or acknowledged), "cashew_group" (a group
 *   change) and "contact_header" (a contact request, or the bare status of one).
 * Commands: 1 message, 2 contact request, 3 contact flag, 4 group operation, 5 sync, 6 single
 * message, 7 delete, 8 read or acknowledge flag.
 * Run alone: java ... MessageServer [broker host [queue prefix]].
 */
package solutions.safecom.securemessenger.stubs;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageServer {
    static final int OK = 0, FORBIDDEN = 403, NOT_FOUND = 404;

    /** A stored message: what is pushed, its sender and recipients, and who deleted it ("id:box"). */
    static class Message {
        JSONObject item;
        String from;
        Set<String> recipients = new LinkedHashSet<String>();
        Set<String> deleted = new HashSet<String>();
    }

    static class Group {
        String id, name, owner;
        List<String> members = new ArrayList<String>();

        JSONObject toJson() throws Exception {
            return new JSONObject().put("group_id", id).put("name", name).put("owner", owner)
                    .put("members", new JSONArray(members));
        }
    }

    private final List<Message> messages = new ArrayList<Message>();
    private final Map<String, JSONObject> contacts = new HashMap<String, JSONObject>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Set<String> accounts = new HashSet<String>();
    private final String prefix;
    private Connection connection;
    private Channel channel;

    public MessageServer(String prefix) {
        this.prefix = prefix;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        new MessageServer(args.length > 1 ? args[1] : "cashewnut.").start(host);
        System.out.println("message server on the broker at " + host);
    }

    public synchronized MessageServer start(String host) throws IOException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        try {
            connection = factory.newConnection();
        } catch (java.util.concurrent.TimeoutException e) {
            throw new IOException(e);
        }
        channel = connection.createChannel();
        channel.queueDeclare(prefix + "req", true, false, false, null);
        channel.basicConsume(prefix + "req", true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                    throws IOException {
                String reply;
                try {
                    Object account = properties.getHeaders() == null ? null : properties.getHeaders().get("cashewnut_id");
                    accounts.add(String.valueOf(account));
                    JSONObject request = new JSONObject(new String(body, "UTF-8"));
                    reply = handle(String.valueOf(account), request.getString("cmd"), request.getJSONObject("data")).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = "-1";
                }
                if (properties.getReplyTo() != null) {
                    channel.basicPublish("", properties.getReplyTo(), new AMQP.BasicProperties.Builder()
                            .correlationId(properties.getCorrelationId()).deliveryMode(2).build(), reply.getBytes("UTF-8"));
                }
            }
        });
        return this;
    }

    /**
     * Deletes the queues of the accounts it served and stops.
     */
    public synchronized void stop() throws Exception {
        if (connection != null && connection.isOpen()) {
            Channel cleaner = connection.createChannel();
            for (String account : accounts) {
                cleaner.queueDelete(prefix + "msg." + account);
                cleaner.queueDelete(prefix + "resp." + account);
            }
            cleaner.queueDelete(prefix + "req");
            connection.close();
        }
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static JSONObject status(int status) throws Exception {
        return new JSONObject().put("status", status);
    }

    private void push(String account, String token, JSONObject item) throws IOException {
        accounts.add(account);
        channel.queueDeclare(prefix + "msg." + account, true, false, false, null);
        channel.basicPublish("", prefix + "msg." + account, new AMQP.BasicProperties.Builder().type(token)
                .deliveryMode(2).contentType("application/json").build(), item.toString().getBytes("UTF-8"));
    }

    JSONObject handle(String account, String command, JSONObject data) throws Exception {
        if (command.equals("1")) {
            return sendMessage(account, data);
        } else if (command.equals("2")) {
            return contactRequest(account, data.getJSONObject("header"));
        } else if (command.equals("3")) {
            return contactFlag(account, data.getJSONObject("header"));
        } else if (command.equals("4")) {
            return group(account, data);
        } else if (command.equals("5")) {
            return sync(account, data.getBoolean("full") ? 0 : data.getLong("after"));
        } else if (command.equals("6")) {
            Message message = message(data.getInt("id"));
            return message != null && isVisible(message, account)
                    ? status(OK).put("message", message.item) : status(NOT_FOUND);
        } else if (command.equals("7")) {
            return delete(account, data.getJSONObject("ids"));
        } else if (command.equals("8")) {
            return messageFlag(account, data.getInt("id"), data.getInt("flag"));
        }
        throw new IllegalArgumentException("unknown command " + command);
    }

    /**
     * Gives the message the next id and its time, and pushes it to each recipient; a group
     * message goes to the group's members but the sender.
     */
    JSONObject sendMessage(String account, JSONObject data) throws Exception {
        JSONObject header = data.getJSONObject("header");
        Message message = new Message();
        message.from = account;
        String groupId = header.optString("group_id", "");
        if (groupId.length() > 0) {
            Group group = groups.get(groupId);
            if (group == null || !group.members.contains(account)) {
                return status(FORBIDDEN);
            }
            message.recipients.addAll(group.members);
            message.recipients.remove(account);
            header.put("to", new JSONArray(message.recipients));
        } else {
            JSONArray to = header.getJSONArray("to");
            for (int i = 0; i < to.length(); i++) {
                message.recipients.add(to.getString(i));
            }
        }
        int id = messages.size() + 1;
        header.put("id", id).put("from", account).put("folder", "inbox").put("creation_timestamp", now());
        message.item = new JSONObject().put("header", header).put("body", data.optString("body", ""))
                .put("attachments", data.optJSONArray("attachments") == null ? new JSONArray() : data.getJSONArray("attachments"));
        messages.add(message);
        for (String recipient : message.recipients) {
            if (!recipient.equals(account)) {
                push(recipient, "cashew_header", message.item);
            }
        }
        return status(OK).put("msg_id", id);
    }

    Message message(int id) {
        return id >= 1 && id <= messages.size() ? messages.get(id - 1) : null;
    }

    boolean isVisible(Message message, String account) {
        return (message.from.equals(account) && !message.deleted.contains(account + ":sentbox"))
                || (message.recipients.contains(account) && !message.deleted.contains(account + ":inbox"));
    }

    /**
     * Stores the request with its comments as the subject, and pushes it to the one it is for.
     */
    JSONObject contactRequest(String account, JSONObject request) throws Exception {
        String id = String.valueOf(contacts.size() + 1);
        JSONObject control = request.optJSONObject("control_parameters");
        JSONObject header = new JSONObject().put("id", id).put("from", account)
                .put("to", new JSONArray().put(request.getJSONArray("to").getString(0)))
                .put("type", String.valueOf(request.optInt("type", 0))).put("folder", "inbox")
                .put("creation_timestamp", now()).put("status", control == null ? 0 : control.optInt("status", 0))
                .put("subject", new JSONObject().put("content", request.optString("comments", "")))
                .put("client_params", request.optJSONObject("client_params") == null ? new JSONObject()
                        : request.getJSONObject("client_params"));
        contacts.put(id, header);
        push(header.getJSONArray("to").getString(0), "contact_header", new JSONObject().put("header", header));
        return new JSONObject().put("msg_id", id);
    }

    /**
     * The one a request is for allows (1) or ignores (2) it; the requester gets the new status.
     */
    JSONObject contactFlag(String account, JSONObject flag) throws Exception {
        String id = flag.getString("id");
        JSONObject header = contacts.get(id);
        if (header == null || !header.getJSONArray("to").getString(0).equals(account)) {
            return status(NOT_FOUND);
        }
        int status = flag.getInt("status");
        header.put("status", status);
        push(header.getString("from"), "contact_header", new JSONObject().put("id", id).put("status", status));
        return status(OK).put("data", new JSONObject().put(id, status));
    }

    /**
     * Operations 0 create, 1 details, 2 add members, 3 remove members or leave, 4 change the
     * admin, 5 rename. Only the owner adds, renames or changes the admin; a member may remove
     * only itself. Each change goes to all old and new members but the one who made it.
     */
    JSONObject group(String account, JSONObject request) throws Exception {
        int op = request.getInt("op");
        Group group;
        Set<String> told = new LinkedHashSet<String>();
        String data = "";
        if (op == 0) {
            group = new Group();
            group.id = "G:" + (groups.size() + 1);
            group.name = request.optString("name", "");
            group.owner = account;
            group.members.add(account);
            JSONArray members = request.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                if (!group.members.contains(members.getString(i))) {
                    group.members.add(members.getString(i));
                }
            }
            groups.put(group.id, group);
        } else {
            group = groups.get(request.optString("group_id"));
            if (group == null) {
                return status(NOT_FOUND);
            }
            if (!group.members.contains(account) || (op != 1 && op != 3 && !account.equals(group.owner))) {
                return status(FORBIDDEN);
            }
            told.addAll(group.members);
            JSONArray members = request.optJSONArray("members");
            JSONArray changed = new JSONArray();
            for (int i = 0; members != null && i < members.length(); i++) {
                String member = members.getString(i);
                if (op == 2 && !group.members.contains(member)) {
                    changed.put(member);
                } else if (op == 3 && group.members.contains(member)) {
                    if (!account.equals(group.owner) && !account.equals(member)) {
                        return status(FORBIDDEN);
                    }
                    changed.put(member);
                }
            }
            for (int i = 0; i < changed.length(); i++) {
                if (op == 2) {
                    group.members.add(changed.getString(i));
                } else {
                    group.members.remove(changed.getString(i));
                }
            }
            data = changed.toString();
            if (op == 3 && !group.members.contains(group.owner)) {
                group.owner = group.members.isEmpty() ? "" : group.members.get(0);
            } else if (op == 4) {
                if (!group.members.contains(request.optString("owner"))) {
                    return status(FORBIDDEN);
                }
                group.owner = data = request.getString("owner");
            } else if (op == 5) {
                group.name = data = request.getString("name");
            }
        }
        told.addAll(group.members);
        told.remove(account);
        JSONObject event = status(OK).put("op", op).put("by", account).put("data", data).put("time", now())
                .put("group", group.toJson());
        if (op != 1) {
            for (String member : told) {
                push(member, "cashew_group", event);
            }
        }
        return event;
    }

    /**
     * The account's messages with an id above after (all for a full sync) that it has not
     * deleted, and all its contact requests and groups.
     */
    JSONObject sync(String account, long after) throws Exception {
        JSONArray list = new JSONArray();
        for (Message message : messages) {
            if (message.item.getJSONObject("header").getInt("id") > after && isVisible(message, account)) {
                list.put(message.item);
            }
        }
        JSONArray requests = new JSONArray();
        for (JSONObject header : contacts.values()) {
            if (header.getString("from").equals(account) || header.getJSONArray("to").getString(0).equals(account)) {
                requests.put(new JSONObject().put("header", header));
            }
        }
        JSONArray memberOf = new JSONArray();
        for (Group group : groups.values()) {
            if (group.members.contains(account)) {
                memberOf.put(group.toJson());
            }
        }
        return status(OK).put("messages", list).put("contacts", requests).put("groups", memberOf)
                .put("last_message_sync_time", now());
    }

    /**
     * Hides each message from the account's inbox or sentbox. The reply names every id the
     * account no longer sees, so deleting again is harmless.
     */
    JSONObject delete(String account, JSONObject ids) throws Exception {
        JSONArray deleted = new JSONArray();
        JSONArray names = ids.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            int id = Integer.parseInt(names.getString(i));
            Message message = message(id);
            if (message != null) {
                message.deleted.add(account + ":" + ("sentbox".equals(ids.getString(names.getString(i))) ? "sentbox" : "inbox"));
            }
            if (message == null || !isVisible(message, account)) {
                deleted.put(id);
            }
        }
        return status(OK).put("ids", deleted);
    }

    /**
     * A recipient read (1) or acknowledged (2) a message; its sender is told.
     */
    JSONObject messageFlag(String account, int id, int flag) throws Exception {
        Message message = message(id);
        if (message == null || !message.recipients.contains(account)) {
            return status(NOT_FOUND);
        }
        push(message.from, "cashew_flags", new JSONObject().put("id", id).put("from", account).put("flag", flag));
        return status(OK);
    }
}
