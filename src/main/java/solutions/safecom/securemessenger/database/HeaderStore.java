/*
 * Passes header updates straight to the header mapper singleton, keyed by the local header id
 * given as an argument, so the caller chooses which row changes.
 */
package solutions.safecom.securemessenger.database;

import solutions.safecom.securemessenger.database.mappers.DBHeaderMapper;
import solutions.safecom.securemessenger.model.HeaderModel;

/**
 * Writes message headers through DBHeaderMapper.
 */
public class HeaderStore {

    /**
     * Returns the number of rows changed.
     */
    public int updateHeaderById(HeaderModel headerModel, int localHeaderId) {
        return DBHeaderMapper.getInstance().update(headerModel, localHeaderId);
    }
}
