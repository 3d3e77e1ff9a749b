/*
 * Abstract source of the storage directory for a named album.
 */
package solutions.safecom.securemessenger.attachments;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
