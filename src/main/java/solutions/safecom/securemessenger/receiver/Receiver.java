/*
 * Singleton that owns the AMQP connections of one account and turns every delivery into one call
 * to dispatch. start must run first: it closes any earlier connections, opens one for replies and
 * one for pushed items (a single shared one when both brokers are configured the same), and
 * consumes both queues with manual acknowledgement. Each delivery is acked only after every
 * Receiver and Sender listener has run, and dispatch holds a lock, so listeners never see two
 * items at once. getToken hands out increasing ids seeded from the clock.
 */
package solutions.safecom.securemessenger.receiver;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat;
import solutions.safecom.securemessenger.sender.SendServerRespListener;
import solutions.safecom.securemessenger.sender.Sender;

/**
 * Consumes the account's two queues (CashewHeartBeat.QUEUE_PREFIX + "resp.<id>" and +
 * "msg.<id>"): replies to its requests on the broker at AMQPRESPAPI
 * (the token is the correlation id) and items the server pushes on the broker at AMQPMSGAPI
 * (the token is the message type, for example "contact_header"). Each item goes to every
 * Receiver and Sender listener, one item at a time; each listener filters by token.
 */
public class Receiver {
    public static final String RESPONSE_QUEUE = "resp.";
    public static final String MESSAGE_QUEUE = "msg.";

    /**
     * Created lazily by the synchronized getInstance, so every thread gets the same object.
     */
    private static Receiver instance = null;

    private final Vector<ReceiveServerRespListener> listeners = new Vector<ReceiveServerRespListener>();
    /**
     * Seeded with the current time in milliseconds, so tokens from a new run do not repeat the
     * last run's. incrementAndGet keeps each token unique across threads: a seed of 1000 yields
     * "1001", then "1002".
     */
    private final AtomicLong tokens = new AtomicLong(System.currentTimeMillis());
    /**
     * A lock separate from the instance monitor, so a dispatch never waits on start or stop, and
     * both consumers' deliveries are still handed on one at a time.
     */
    private final Object dispatchLock = new Object();
    private String cashewnutId = null;
    private Connection responseConnection = null;
    private Connection messageConnection = null;

    public static synchronized Receiver getInstance() {
        if (instance == null) {
            instance = new Receiver();
        }
        return instance;
    }

    /**
     * An equal listener is not added twice, and no method here removes one.
     */
    public void addReceiverListener(ReceiveServerRespListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public String getToken() {
        return String.valueOf(tokens.incrementAndGet());
    }

    /**
     * Opens the connections and consumers for the account unless they are open for it already.
     */
    public synchronized void start(String cashewnutId) throws Exception {
        // Returns early only when the same account is already connected on both sides. A different
        // id or a closed connection leads to a full reconnect, and a null id throws a
        // NullPointerException here.
        if (cashewnutId.equals(this.cashewnutId) && responseConnection != null && responseConnection.isOpen()
                && messageConnection != null && messageConnection.isOpen()) {
            return;
        }
        // The old connections are closed first, so a new account never goes on consuming the
        // previous account's queues.
        stop();
        this.cashewnutId = cashewnutId;
        responseConnection = CashewHeartBeat.newConnection(AppConfiguration.AMQPRESPAPI);
        consume(responseConnection, CashewHeartBeat.QUEUE_PREFIX + RESPONSE_QUEUE + cashewnutId, true);
        // When both broker settings are equal, one connection carries both channels. stop then
        // closes it once, because the second isOpen check finds it already closed.
        messageConnection = AppConfiguration.AMQPMSGAPI.equals(AppConfiguration.AMQPRESPAPI) ? responseConnection
                : CashewHeartBeat.newConnection(AppConfiguration.AMQPMSGAPI);
        consume(messageConnection, CashewHeartBeat.QUEUE_PREFIX + MESSAGE_QUEUE + cashewnutId, false);
    }

    private void consume(Connection connection, String queue, final boolean isResponse) throws IOException {
        final Channel channel = connection.createChannel();
        // Declares the queue as durable, not exclusive and not auto-deleted, so it exists before
        // consuming starts and outlives this connection.
        channel.queueDeclare(queue, true, false, false, null);
        // autoAck is false, so the broker keeps each message until the basicAck below.
        channel.basicConsume(queue, false, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                                       byte[] body) throws IOException {
                // Replies are matched by correlation id and pushed items by the type property. A
                // missing value becomes "", so listeners that compare tokens with equals never get
                // a null.
                String token = isResponse ? properties.getCorrelationId() : properties.getType();
                dispatch(token == null ? "" : token, new String(body, "UTF-8"));
                // The ack comes after dispatch, so a message is not dropped before the listeners
                // have run. If anything before this throws, the delivery stays unacknowledged on
                // the broker.
                channel.basicAck(envelope.getDeliveryTag(), false);
            }
        });
    }

    public synchronized void stop() {
        for (Connection connection : new Connection[]{responseConnection, messageConnection}) {
            // A failed close is printed and skipped, so the other connection is still closed and
            // the fields below are always reset.
            try {
                if (connection != null && connection.isOpen()) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After these resets, the next start finds no account and reconnects fully.
        responseConnection = null;
        messageConnection = null;
        cashewnutId = null;
    }

    /**
     * Hands one reply or pushed item to every listener. Items are handed on one at a time, and a
     * listener that throws does not keep the item from the others.
     */
    public void dispatch(String token, String response) {
        synchronized (dispatchLock) {
            // Iterates over a copy, so a listener added during dispatch does not disturb the
            // running loop.
            for (ReceiveServerRespListener listener : new Vector<ReceiveServerRespListener>(listeners)) {
                try {
                    listener.listenForResponse(token, response);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            // Sender's listeners get the same item after the Receiver's own, so a handler
            // registered on either side sees every reply and push.
            for (SendServerRespListener listener : Sender.getInstance().getListeners()) {
                try {
                    listener.listenForResponse(token, response);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
