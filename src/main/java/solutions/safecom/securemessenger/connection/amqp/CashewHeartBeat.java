/*
 * onStartCommand launches at most one named thread that calls connect, sleeps and repeats until
 * interrupted. connect, onStartCommand and onDestroy all hold the class lock, so a connect round
 * runs wholly before or after a stop. onDestroy interrupts and forgets the thread and stops
 * Receiver and Sender; because the field is static, a later start makes a new thread.
 */
package solutions.safecom.securemessenger.connection.amqp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import solutions.safecom.securemessenger.database.mappers.DBAccountsMapper;
import solutions.safecom.securemessenger.receiver.Receiver;
import solutions.safecom.securemessenger.receiver.ReceiverHandler;
import solutions.safecom.securemessenger.sender.Sender;
import solutions.safecom.securemessenger.sender.SenderHandler;

/**
 * Keeps the stored account connected to the message server. A background thread opens the
 * AMQP connections and consumers, and checks them again every HEARTBEAT_INTERVAL, so a lost
 * or refused connection is opened again. Starting the service again changes nothing.
 */
public class CashewHeartBeat extends Service {
    /**
     * The start of the message server's queue names: QUEUE_PREFIX + "req" for requests,
     * + "resp.<id>" and + "msg.<id>" for each account's replies and pushed items.
     */
    public static String QUEUE_PREFIX = "cashewnut.";
    /**
     * Seconds asked for as the AMQP heartbeat between broker and client, apart from the check
     * interval.
     */
    private static final int HEARTBEAT_SECONDS = 30;
    /**
     * Milliseconds between connect rounds: 10000 ms is 10 s.
     */
    private static final long HEARTBEAT_INTERVAL = 10000;

    /**
     * Read and written only under the class lock; null when no heart beat runs.
     */
    private static Thread heartBeat = null;

    /**
     * Opens a connection to the broker on host (the settings name the hosts). The client
     * recovers the connection, its channels and consumers by itself after a network failure.
     */
    public static Connection newConnection(String host) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setRequestedHeartbeat(HEARTBEAT_SECONDS);
        // Both values are milliseconds: 10 s to open a connection, 5 s between recovery tries.
        factory.setConnectionTimeout(10000);
        factory.setAutomaticRecoveryEnabled(true);
        factory.setNetworkRecoveryInterval(5000);
        return factory.newConnection();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (CashewHeartBeat.class) {
            // A thread that has ended is replaced; a live one is kept.
            if (heartBeat == null || !heartBeat.isAlive()) {
                heartBeat = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.currentThread().isInterrupted()) {
                            connect();
                            try {
                                Thread.sleep(HEARTBEAT_INTERVAL);
                            } catch (InterruptedException e) {
                                // sleep clears the interrupt flag when it throws, so the loop has
                                // to leave here rather than rely on the while test.
                                break;
                            }
                        }
                    }
                }, "CashewHeartBeat");
                heartBeat.start();
            }
        }
        // START_STICKY asks the system to recreate the service after its process is killed;
        // onStartCommand then runs again and starts a new thread.
        return START_STICKY;
    }

    /**
     * The listeners are created before the consumers start, so nothing pushed is delivered to
     * no one. Without a stored account nothing is opened. A heart beat the service no longer
     * runs opens nothing: onDestroy waits for one that is connecting.
     */
    private static void connect() {
        synchronized (CashewHeartBeat.class) {
            // Compared by identity, so only the thread stored in heartBeat gets past.
            if (heartBeat != Thread.currentThread()) {
                return;
            }
            try {
                String cashewnutId = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
                if (cashewnutId != null && cashewnutId.trim().length() > 0) {
                    SenderHandler.getInstance();
                    ReceiverHandler.getInstance();
                    // Called on every round, whether or not already connected.
                    Receiver.getInstance().start(cashewnutId.trim());
                }
            } catch (Exception e) {
                // A failure is only printed; the loop goes on and the next round tries again.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (CashewHeartBeat.class) {
            if (heartBeat != null) {
                heartBeat.interrupt();
                heartBeat = null;
            }
            // Done under the lock, so no connect round can start between the interrupt and these
            // stops.
            Receiver.getInstance().stop();
            Sender.getInstance().stop();
        }
        super.onDestroy();
    }
}
