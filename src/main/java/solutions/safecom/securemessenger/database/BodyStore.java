/*
 * Stores each message body as a text file named by its local header id, and reads or deletes it by
 * that id. saveBody picks a message key from the header and writes either encrypted content or a
 * received payload stripped of line breaks and backslashes. getBody returns the file text
 * unchanged. Failures are printed and swallowed, so callers see no error: getBody yields an empty
 * string and the other methods just return.
 */
package solutions.safecom.securemessenger.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import solutions.safecom.securemessenger.crypto.CashewnutMessageCrypter;
import solutions.safecom.securemessenger.enc.Key;
import solutions.safecom.securemessenger.model.BodyModel;
import solutions.safecom.securemessenger.model.HeaderModel;
import solutions.safecom.securemessenger.model.MessageModel;
import solutions.safecom.securemessenger.util.Helper;

public class BodyStore {

    /**
     * Replaces any existing body file for localHeaderId. When isFromReceiver is false the body is
     * encrypted with the message key. When true the content is written as given apart from the
     * stripping below, so the key is used only for a blank body.
     */
    public void saveBody(MessageModel messageModel, int localHeaderId, boolean isFromReceiver) {
        Key key = null;
        HeaderModel headerModel = messageModel.getHeaderModel();
        BodyModel bodyModel = messageModel.getBodyModel();
		
		/*if group id is empty then it is a single recipient message and the key uses the receipient
		otherwise the key is derived from the group id */
        if (headerModel.getGroupId() == null || headerModel.getGroupId().equals("")) {
            key = CashewnutMessageCrypter.getMessageKey(headerModel.getHeaderVersion(), headerModel.getMessageFrom(), headerModel.getSubject(), messageModel.getReceipient(), "");
        } else {
            key = CashewnutMessageCrypter.getMessageKey(headerModel.getHeaderVersion(), headerModel.getMessageFrom(), headerModel.getSubject(), null, headerModel.getGroupId().trim());
        }

        FileOutputStream fos = null;

        String filePath = Helper.getCashewnutFolderPath("body");

        // The id is appended directly to the folder path with no separator added, so one must
        // already end what getCashewnutFolderPath returns; id 42 gives that path followed by
        // 42.txt.
        String fileName = filePath + localHeaderId + ".txt";

        CashewnutMessageCrypter cashewnutMessageCrypter = new CashewnutMessageCrypter();
        try {
            File bodyFile = new File(fileName);
            if (bodyFile.exists()) {
                bodyFile.delete();
            }

            // The file was just deleted, so opening in append mode still starts from an empty
            // file.
            fos = new FileOutputStream(bodyFile, true);

            if (bodyModel != null && bodyModel.getBodyContent() != null && bodyModel.getBodyContent().trim().length() > 0) {
                if (!isFromReceiver) {
                    fos.write(cashewnutMessageCrypter.encryptContent(bodyModel.getBodyContent(), key).getBytes());
                } else {
                    String msg = bodyModel.getBodyContent();

                    // Order matters: the two-character sequences backslash-r and backslash-n are
                    // removed before lone backslashes, or removing the backslash first would leave
                    // a stray r or n; for example a, backslash, r, b becomes ab. Real CR and LF
                    // are removed last.
                    try {
                        msg = Helper.replace(msg, "\\r", "");
                        msg = Helper.replace(msg, "\\n", "");
                        msg = Helper.replace(msg, "\\", "");
                        msg = Helper.replace(msg, "\r", "");
                        msg = Helper.replace(msg, "\n", "");
                    } catch (Exception eInner) {
                        eInner.printStackTrace();
                    }

                    fos.write(msg.getBytes());
                }
            } else {
                // A null or blank body is stored as three encrypted spaces, so even an empty
                // message leaves ciphertext in the file.
                fos.write(cashewnutMessageCrypter.encryptContent("   ", key).getBytes());
            }
        }catch (FileNotFoundException fileEx){
            fileEx.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the stored text with no decryption, or an empty string when the file is missing or
     * reading fails. Unlike saveBody, it builds the path from getAbsolutePath and appends // when
     * that is missing.
     */
    public String getBody(int localFileName) {
        String fileContent = "";
        String filePath = Helper.getAbsolutePath("body");
        if (!filePath.endsWith("//")) {
            filePath += "//";
        }

        String fileName = filePath + localFileName + ".txt";

        FileInputStream fis = null;

        try {
            File bodyFile = new File(fileName);
            if (!bodyFile.exists()) {
                return "";
            }

            fis = new FileInputStream(bodyFile);
            StringBuilder content = new StringBuilder();

            Reader in = new InputStreamReader(fis);
            char[] buffer = new char[1024];
            int read = in.read(buffer);

            // read returns -1 at end of stream, which ends the loop; each pass appends only the
            // chars actually read.
            while (read > 0) {
                content.append(buffer, 0, read);
                read = in.read(buffer);
            }

            return content.toString();

        } catch (FileNotFoundException fileEx) {
            fileEx.printStackTrace();
        } catch (UnsupportedEncodingException encodingEx) {
            encodingEx.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * Builds the path the same way as getBody; a missing file is ignored and any exception is
     * printed.
     */
    public void deleteBody(int localFileName) {
        try {
            String filePath = Helper.getAbsolutePath("body");
            if (!filePath.endsWith("//")) {
                filePath += "//";
            }

            String fileName = filePath + localFileName + ".txt";

            File deleteFile = new File(fileName);
            if(deleteFile.exists()) {
                deleteFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
