/*
 * Starts the stand-ins in stubs/ on this machine for the tests and the start, and points
 * AppConfiguration at them: the account service (AccountServer) on a free loopback port, and the
 * message server (MessageServer) on the RabbitMQ broker at 127.0.0.1.
 */
package solutions.safecom.securemessenger.stubs;

import java.io.IOException;
import java.util.UUID;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.connection.amqp.CashewHeartBeat;

public class LocalServers {

    public static AccountServer accounts;
    public static MessageServer messages;

    /**
     * Starts each server once per class loader; every call points AppConfiguration at them again.
     */
    public static synchronized void start() throws IOException {
        if (accounts == null) {
            accounts = new AccountServer().start();
        }
        AppConfiguration.STHITHIAPI = accounts.getUrl();
        AppConfiguration.PAYMENT_URL = accounts.getUrl() + "/payment";
        AppConfiguration.UPLOADDOWNLOADAPI = accounts.getUrl();
        AppConfiguration.AMQPREQAPI = AppConfiguration.AMQPRESPAPI = AppConfiguration.AMQPMSGAPI = "127.0.0.1";
        if (messages == null) {
            // Queues of their own, so servers started by other runs on the broker take none of them.
            CashewHeartBeat.QUEUE_PREFIX = "cashewnut." + UUID.randomUUID() + ".";
            messages = new MessageServer(CashewHeartBeat.QUEUE_PREFIX).start(AppConfiguration.AMQPREQAPI);
            final MessageServer server = messages;
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
