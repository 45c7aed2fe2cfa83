/*
 * Reads a file through a RandomAccessFile, so that besides the stream reads a caller can jump to
 * any position with seek and ask the file length; reads, skip and seek all work on the one file
 * pointer.
 */
package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * File input stream whose position can be set.
 */
public class SeekableInputStream extends InputStream {
    private final RandomAccessFile file;

    public SeekableInputStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        long pos = file.getFilePointer();
        // The target is clamped: a negative n skips nothing and the end is never passed, so at
        // position 90 of a 100-byte file n = 50 skips 10.
        long to = Math.min(pos + Math.max(n, 0), file.length());
        file.seek(to);
        return to - pos;
    }

    public int available() throws IOException {
        // The bytes left to the end, capped at Integer.MAX_VALUE because the file length is a
        // long.
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public long length() throws IOException {
        return file.length();
    }

    public void close() throws IOException {
        file.close();
    }
}
