/*
 * Reads and writes the single settings row through DBSettingsMapper, mapping cursor columns to
 * SettingsModel by position. saveSettingsData inserts when no row exists and updates otherwise.
 */
package solutions.safecom.securemessenger.database;

import android.database.Cursor;

import solutions.safecom.securemessenger.database.mappers.DBSettingsMapper;
import solutions.safecom.securemessenger.model.SettingsModel;

public class SettingsStore {

    /**
     * Uses only the first row. Returns null when there is no row or when any step throws, and
     * closes the cursor whenever one was returned.
     */
    public SettingsModel getSettingsData(){
        SettingsModel settingsModel = null;
        Cursor result = null;
        try {
            DBSettingsMapper settingsMapper = DBSettingsMapper.getInstance();
            result = settingsMapper.getMainSettingData();
            if(result != null && result.getCount() > 0) {
                result.moveToFirst();
                settingsModel = new SettingsModel();
                // Columns are read by index 0 to 11, so the query in getMainSettingData must
                // return them in exactly this order; a reordered query would put values into the
                // wrong fields without any error.
                settingsModel.setPriority(result.getInt(0));
                settingsModel.setRestricted(result.getInt(1));
                settingsModel.setExpiryMinuts(result.getInt(2));
                settingsModel.setExpiryStatus(result.getInt(3));
                settingsModel.setAcknowledge(result.getInt(4));
                settingsModel.setLanguage(result.getString(5));
                settingsModel.setHibernationTime(result.getInt(6));
                settingsModel.setRememberStatus(result.getInt(7));
                settingsModel.setPlaySound(result.getInt(8));
                settingsModel.setSignature(result.getString(9));
                settingsModel.setAutoResponseMessage(result.getString(10));
                settingsModel.setAutoResponseStatus(result.getInt(11));
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if(result != null){
                result.close();
            }
        }

        return settingsModel;
    }

    public void saveSettingsData(SettingsModel settingsModel){
        boolean insertNeeded = false;

        DBSettingsMapper settingsMapper = DBSettingsMapper.getInstance();

        try {

            // A null cursor makes getCount throw, and the catch turns that into an insert, as it
            // does for an empty result or a failed query.
            Cursor result = settingsMapper.getMainSettingData();

            if (result == null) {
                insertNeeded = true;
            }

            if (result.getCount() < 1) {
                insertNeeded = true;
            }
            result.close();
        }
        catch(Exception e){
            insertNeeded = true;
            e.printStackTrace();
        }

        if(insertNeeded){
            settingsMapper.insert(settingsModel);
        }
        else{
            settingsMapper.update(settingsModel);
        }		
    }
}
