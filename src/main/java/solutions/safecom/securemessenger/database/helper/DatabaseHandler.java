/*
 * Holds constants shared by the database code; the name is taken from AppConfiguration so it is
 * defined in one place.
 */
package solutions.safecom.securemessenger.database.helper;

import solutions.safecom.securemessenger.AppConfiguration;

/**
 * Name and shared column keys of the app database, which ships as assets/databases/SCMDB.
 */
public class DatabaseHandler {
    public static final String DATABASE_NAME = AppConfiguration.DATABASE_NAME;
    public static final String KEY_TEMP = "temp";
}
