/*
 * A lazily made singleton whose get reads the stored login and passes it, with the wanted ID, to
 * AccountHandler and returns its answer.
 */
package solutions.safecom.securemessenger.connection;

import solutions.safecom.securemessenger.database.ProfileStore;
import solutions.safecom.securemessenger.model.LomentDataModel;
import solutions.safecom.securemessenger.sthithi.connection.AccountHandler;

/**
 * Looks up another user's profile on the account service and stores it as a contact, so names
 * appear in the lists. It runs on the caller's thread.
 */
public class ReceipientConnection {
    private static ReceipientConnection instance;

    /**
     * Synchronized so concurrent first calls still make one instance.
     */
    public static synchronized ReceipientConnection getInstance() {
        if (instance == null) {
            instance = new ReceipientConnection();
        }
        return instance;
    }

    /**
     * Returns true when the profile was found and stored.
     */
    public boolean get(String cashewnutId) {
        try {
            LomentDataModel lomentDataModel = ProfileStore.getInstance().getLomentData();
            // If getLomentData returns null, the call here throws and the catch returns false.
            return AccountHandler.getInstance().getNameFromSthithi(lomentDataModel.getLomentId(),
                    lomentDataModel.getPassword(), cashewnutId);
        } catch (Exception e) {
            // Any failure reads the same as a profile not found.
            e.printStackTrace();
            return false;
        }
    }
}
