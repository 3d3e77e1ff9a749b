package solutions.safecom.securemessenger.message.filter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This OutputStream does not write the data anywhere, it just counts the number of bytes written to it.
 */
public class CountingOutputStream extends OutputStream {
    private long mCount;


    /**
     * Total of the byte counts passed to the write methods. It is never reset.
     */
    public long getCount() {
        return mCount;
    }

    @Override
    public void write(int oneByte) throws IOException {
        mCount++;
    }

    @Override
    public void write(byte[] b, int offset, int len) throws IOException {
        // Adds len as given. b and offset are never read or bounds-checked.
        mCount += len;
    }

    @Override
    public void write(byte[] b) throws IOException {
        mCount += b.length;
    }
}
