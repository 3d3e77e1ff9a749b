/*
 * Breaks long lines in text written byte by byte. Bytes collect in a buffer sized for the line
 * without its CRLF. When the buffer fills, the line is cut at the last space seen, or at the
 * buffer end if there was none, and CRLF is written. A CR or LF in the input passes through and
 * starts a new line, and flush writes pending bytes without ending the line.
 */
package solutions.safecom.securemessenger.message.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This filter wraps a given output stream adding the CRLF marker at the end of line sequence when
 * the line size exceeds max allowed line length.
 *
 */
public class LineWrapOutputStream extends FilterOutputStream {
    private static final byte[] CRLF = new byte[] { '\r', '\n' };

    /**
     * Index of the first buffered byte not yet written out; flush advances it so the same bytes
     * are not written twice.
     */
    private int bufferStart = 0;
    private int lineLength = 0;
    /**
     * Index of the latest space on the current line; 0 means there is no break point, so a space
     * at index 0 never becomes a wrap point.
     */
    private int endOfLastWord = 0;
    private byte[] buffer;

    /**
     * maxLineLength includes the two CRLF bytes, so it must be at least 3 for the buffer to hold
     * any byte.
     */
    public LineWrapOutputStream(OutputStream out, int maxLineLength) {
        super(out);
        // Take into account CRLF at the end of the line
        buffer = new byte[maxLineLength - 2];
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (lineLength == buffer.length) {
            // With a 10-byte buffer holding "hello worl", writing 'd' emits "hello" and CRLF,
            // drops the space at index 5 and moves "worl" to the front before 'd' is stored.
            if (endOfLastWord > 0) {
                out.write(buffer, bufferStart, endOfLastWord - bufferStart);
                out.write(CRLF);
                bufferStart = 0;
                endOfLastWord++;
                lineLength = buffer.length - endOfLastWord;
                if (lineLength > 0) {
                    System.arraycopy(buffer, endOfLastWord, buffer, 0, lineLength);
                }
                endOfLastWord = 0;
            } else {
                out.write(buffer, bufferStart, buffer.length - bufferStart);
                out.write(CRLF);
                lineLength = 0;
                bufferStart = 0;
            }
        }
        // An input line break ends the current line, so all wrap counters start over.
        if (oneByte == '\n' || oneByte == '\r') {
            if (lineLength - bufferStart > 0) {
                out.write(buffer, bufferStart, lineLength - bufferStart);
            }
            out.write(oneByte);
            // reset
            lineLength = 0;
            bufferStart = 0;
            endOfLastWord = 0;
        } else {
           if (oneByte == ' ') {
               endOfLastWord = lineLength;
           }
           buffer[lineLength] = (byte) oneByte;
           lineLength++;
        }
    }

    @Override
    public void flush() throws IOException {
        if (lineLength > bufferStart) {
            out.write(buffer, bufferStart, lineLength - bufferStart);
            bufferStart = lineLength;
            endOfLastWord = 0;
        }
        out.flush();
    }

}
