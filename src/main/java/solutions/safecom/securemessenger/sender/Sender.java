/*
 * Sends every request of the app to the broker through one shared Sender and one worker thread.
 * sendAmqp queues a task that calls publish, which opens the connection and channel when none is
 * open, declares the request and response queues and publishes. connection and channel are shared
 * by publish and stop and are guarded by the instance lock. When a task fails, stop drops the
 * connection so the next task reconnects, and the request's token gets "-1". Listeners are only
 * kept here; getListeners hands out a copy of them.
 */
package solutions.safecom.securemessenger.sender;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat;
import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.receiver.Receiver;

/**
 * Publishes requests to the message server's request queue (CashewHeartBeat.QUEUE_PREFIX +
 * "req") on the broker at AMQPREQAPI. Each
 * request carries its token as the correlation id, the account's response queue as reply-to and
 * the account id in the "cashewnut_id" header; the Receiver hands the reply to the listeners
 * under that token. Requests are published in order from one background thread.
 */
public class Sender {
    /**
     * Set on every request to the trimmed account id; a caller's header of the same name is
     * overwritten.
     */
    public static final String ACCOUNT_HEADER = "cashewnut_id";

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static Sender instance = null;

    /**
     * addSenderListener checks contains before add, so each listener is held once.
     */
    private final Vector<SendServerRespListener> listeners = new Vector<SendServerRespListener>();
    /**
     * Seeded with the clock in milliseconds, so with seed T the tokens are T+1, T+2 and so on;
     * incrementAndGet keeps them distinct across threads.
     */
    private final AtomicLong tokens = new AtomicLong(System.currentTimeMillis());
    /**
     * One worker thread, so requests are published one after another in the order sendAmqp was
     * called.
     */
    private final ExecutorService sendQueue = Executors.newSingleThreadExecutor();
    /**
     * Opened lazily by publish and set to null by stop; both methods hold the instance lock when
     * they touch it.
     */
    private Connection connection = null;
    private Channel channel = null;

    public static synchronized Sender getInstance() {
        if (instance == null) {
            instance = new Sender();
        }
        return instance;
    }

    public void addSenderListener(SendServerRespListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public Vector<SendServerRespListener> getListeners() {
        // A copy, so a caller can iterate while another thread adds a listener.
        return new Vector<SendServerRespListener>(listeners);
    }

    /**
     * A new token on every call; it starts from the clock, so a reply left over from an earlier
     * run matches no new request.
     */
    public String getToken() {
        return String.valueOf(tokens.incrementAndGet());
    }

    /**
     * Returns at once; the request is published afterwards. When it cannot be published the
     * listeners get "-1" under its token. priority is the AMQP priority (0 normal) and headers
     * are added to the message's headers (null for none).
     */
    public void sendAmqp(final String data, final String token, final int priority, final Map<String, Object> headers) {
        // The task runs later on the worker thread, so the caller never sees a publish failure.
        sendQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    publish(data, token, priority, headers);
                } catch (Exception e) {
                    e.printStackTrace();
                    stop();
                    Receiver.getInstance().dispatch(token, "-1");
                }
            }
        });
    }

    private synchronized void publish(String data, String token, int priority, Map<String, Object> headers) throws Exception {
        // Read on every publish, so a change of account applies from the next request on.
        String cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        // A null or blank id throws, which the worker task turns into "-1" for the token.
        if (cashewnutId == null || cashewnutId.trim().length() == 0) {
            throw new IllegalStateException("no account");
        }
        cashewnutId = cashewnutId.trim();
        // A missing or closed channel rebuilds both objects; stop first aborts any connection that
        // is left.
        if (channel == null || !channel.isOpen()) {
            stop();
            connection = CashewHeartBeat.newConnection(AppConfiguration.AMQPREQAPI);
            channel = connection.createChannel();
            // Durable, not exclusive, not auto-deleted; declaring an existing queue again with the
            // same arguments has no effect.
            channel.queueDeclare(CashewHeartBeat.QUEUE_PREFIX + "req", true, false, false, null);
        }
        // The response queue is declared before the request goes out, so the reply is kept even
        // while the Receiver is not consuming yet.
        String replyTo = CashewHeartBeat.QUEUE_PREFIX + Receiver.RESPONSE_QUEUE + cashewnutId;
        channel.queueDeclare(replyTo, true, false, false, null);

        Map<String, Object> properties = new HashMap<String, Object>();
        if (headers != null) {
            properties.putAll(headers);
        }
        properties.put(ACCOUNT_HEADER, cashewnutId);
        // deliveryMode 2 marks the message persistent, so a durable queue keeps it across a broker
        // restart.
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(token).replyTo(replyTo)
                .priority(priority).headers(properties).deliveryMode(2).contentType("application/json").build();
        // The default exchange "" routes by queue name straight to the request queue.
        channel.basicPublish("", CashewHeartBeat.QUEUE_PREFIX + "req", props, data.getBytes("UTF-8"));
    }

    /**
     * Closes the connection; the next request opens it again.
     */
    public synchronized void stop() {
        try {
            if (connection != null) {
                // abort closes the connection without throwing on I/O errors during the close.
                connection.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both fields are cleared even when the abort failed, so publish always rebuilds them.
        connection = null;
        channel = null;
    }
}
