/*
 * Thin read layer over the attachment mapper singleton: callers first list the attachment ids of a
 * header, then load each attachment by its id.
 */
package solutions.safecom.securemessenger.database;

import java.util.Vector;

import solutions.safecom.securemessenger.database.mappers.DBAttachmentMapper;
import solutions.safecom.securemessenger.model.AttachmentModel;

/**
 * Reads attachments through DBAttachmentMapper.
 */
public class AttachmentStore {

    /**
     * The local attachment ids (Integer) of one header.
     */
    public Vector getAttachmentsByHeaderLocalId(int headerId) {
        return DBAttachmentMapper.getInstance().getAttachmentIdsByHeaderId(headerId);
    }

    /**
     * Fetches one attachment row from the mapper by its local id.
     */
    public AttachmentModel getAttachmentByAttachmentLocalId(int localId) {
        return DBAttachmentMapper.getInstance().getAttachmentByAttachmentId(localId);
    }
}
