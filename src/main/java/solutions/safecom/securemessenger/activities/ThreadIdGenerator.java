/*
 * Builds one id string from a sender and a recipient list. TreeSet both drops duplicates and
 * sorts, so from "b" to ["a","b"] gives "a,b".
 */
package solutions.safecom.securemessenger.activities;

import android.text.TextUtils;

import java.util.TreeSet;
import java.util.Vector;

/**
 * Gives a conversation its thread id: the sorted set of the sender and recipient ids joined with
 * ",", so both sides compute the same id whatever the order. A comma never occurs in an id.
 */
public class ThreadIdGenerator {

    public static String getThreadId(String from, Vector<String> to) {
        TreeSet<String> ids = new TreeSet<String>();
        // Null or blank ids are skipped and the rest are trimmed, so " a " and "a" give the same
        // id.
        if (from != null && from.trim().length() > 0) {
            ids.add(from.trim());
        }
        for (int i = 0; to != null && i < to.size(); i++) {
            if (to.get(i) != null && to.get(i).trim().length() > 0) {
                ids.add(to.get(i).trim());
            }
        }
        return TextUtils.join(",", ids);
    }
}
