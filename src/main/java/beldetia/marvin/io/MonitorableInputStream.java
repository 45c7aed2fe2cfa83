package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of known length that counts the bytes read, so that the
 * progress of reading can be followed.
 */
public class MonitorableInputStream extends FilterInputStream {
    private final int length;
    private long count = 0;

    public MonitorableInputStream(InputStream in, int length) {
        super(in);
        this.length = length;
    }

    public int read() throws IOException {
        int c = super.read();
        // The -1 at the end of the stream is not counted.
        if (c >= 0) {
            ++count;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // n is -1 at the end of the stream and 0 when len is 0; neither changes the count.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public int available() throws IOException {
        int a = super.available();
        // When the wrapped stream reports nothing, the rest of the declared length is given, e.g.
        // length 1000 and 400 read give 600; never below 0.
        return a > 0 ? a : (int) Math.max(0, length - count);
    }
}
