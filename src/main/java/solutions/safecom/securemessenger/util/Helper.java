/*
 * Static helpers used across the app: paths of folders under the app's private files directory, a
 * literal string replace that tolerates null or empty input, and a lookup of one stored group.
 * getCashewnutFolderPath builds on getAbsolutePath and also creates the folder, so a caller that
 * needs the folder to exist on disk should use it rather than getAbsolutePath.
 */
package solutions.safecom.securemessenger.util;

import java.io.File;

import solutions.safecom.securemessenger.AppConfiguration;
import solutions.safecom.securemessenger.CashewnutApplication;
import solutions.safecom.securemessenger.database.mappers.DBGroupsMapper;
import solutions.safecom.securemessenger.model.GroupModel;

public class Helper {

    /**
     * The app's folder for one kind of file, for example "body", under the app's files:
     * ".../SAFECOMMessenger/body/". It is created when missing and ends with a separator.
     */
    public static String getCashewnutFolderPath(String folderName) {
        File folder = new File(getAbsolutePath(folderName));
        if (!folder.exists()) {
            // mkdirs also creates any missing parents, such as the app folder itself on first use.
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator;
    }

    /**
     * The same folder as getCashewnutFolderPath, without the trailing separator.
     */
    public static String getAbsolutePath(String folderName) {
        File base = new File(CashewnutApplication.context.getFilesDir(), AppConfiguration.FOLDER_NAME);
        return new File(base, folderName).getAbsolutePath();
    }

    /**
     * Replaces every occurrence of find, taken literally.
     */
    public static String replace(String source, String find, String replacement) {
        // A null or empty find returns source unchanged; with an empty find, String.replace would
        // put the replacement between every character, so replace("ab", "", "-") would give
        // "-a-b-".
        if (source == null || find == null || find.length() == 0) {
            return source;
        }
        return source.replace(find, replacement);
    }

    /**
     * The stored group with this server group id, or null when it is not stored.
     */
    public static GroupModel getGroupDetails(String serverGroupId) {
        GroupModel groupModel = DBGroupsMapper.getInstance().getGroup(serverGroupId, true);
        // A negative group id is taken to mean that no group with this server id is stored.
        if (groupModel.getGroupId() < 0) {
            return null;
        }
        // A missing member list becomes an empty JSONArray, so callers can walk the members
        // without a null check.
        if (groupModel.getMembers() == null) {
            groupModel.setMembers(new org.json.JSONArray());
        }
        return groupModel;
    }
}
