/*
 * Counts every byte taken from the stream in filePointer, reads lines ended by CR, LF, CR LF or LF
 * CR, and can push the last line read back into the buffer. readLine records where the line began
 * and keeps its bytes; putBackLine compares filePointer with that start to learn the terminator's
 * length and writes the bytes back in front of the read position. While grabbing is on, each line
 * read is also collected, and a put-back line is removed again. Seeking needs the wrapped stream
 * to be a SeekableInputStream and drops the buffered data and line state.
 */
package beldetia.marvin.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream reader that supports backtracking by one line.
 */
public class PositionedInputStream extends BufferedInputStream {

    /**
     * Holds the bytes of the line being read; it doubles when full (128, 256, 512…) and is reused
     * by each readLine call.
     */
    protected byte[] lineBuf = new byte[128];

    /**
     * Number of valid bytes in lineBuf for the current line.
     */
    protected int lineCurrentColumn = 0;

    /**
     * Lines returned by readLine minus lines put back; seek overwrites it with the caller's count.
     */
    private int lineCount = 0;

    /**
     * Value of filePointer when the last readLine began; putBackLine measures the terminator from
     * it.
     */
    private long lastLinePointer = 0;

    private String lastLine = null;

    /** The bytes of lastLine as read, without its terminator. */
    private byte[] lastLineBytes = null;

    /**
     * Non-null only between startGrabLines and endGrabLines; each line is appended followed by
     * '\n'.
     */
    private StringBuffer grabLinesBuffer = null;

    private String grabbedLines = null;

    private String encoding = null;

    /**
     * When positive and smaller than buf, putBackLine may shrink buf to this size by dropping
     * consumed bytes at its front.
     */
    private int desiredBufsize = 0;

    /**
     * Bytes consumed since construction, the last seek or resetFilePointer.
     */
    private long filePointer = 0;

    public PositionedInputStream(InputStream is) {
        super(is);
    }

    public PositionedInputStream(InputStream is, int size) {
        super(is, size);
    }

    public PositionedInputStream(InputStream is, String enc) {
        super(is);
        encoding = enc;
    }

    public PositionedInputStream(InputStream is, int size, String enc) {
        super(is, size);
        encoding = enc;
    }

    public void setDesiredBufferSize(int size) {
        desiredBufsize = size;
    }

    /**
     * Only a real byte advances filePointer; -1 at end of stream does not.
     */
    public int read() throws IOException {
        int value = super.read();
        if (value != -1) {
            ++filePointer;
        }
        return value;
    }

    /**
     * When the buffer is drained, the already buffered bytes are saved, super.read refills buf,
     * and the old bytes are placed before the new ones so earlier data stays in memory. Example: 8
     * saved bytes and a refill of 8 give a 16-byte buf with pos 9, just after the byte returned.
     */
    protected final int bufincRead() throws IOException {
        if (pos == count) {
            byte[] saved = new byte[count];
            System.arraycopy(buf, 0, saved, 0, count);
            int value = super.read();

            byte[] tmp = new byte[saved.length+count];
            System.arraycopy(saved, 0, tmp, 0, saved.length);
            System.arraycopy(buf, 0, tmp, saved.length, count);
            buf = tmp;

            pos = count > 0 ? (saved.length+1) : saved.length;
            count = buf.length;
            return value;
        } else {
            return super.read();
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = super.read(b, off, len);
        if (bytesRead > 0) {
            filePointer += bytesRead;
        }
        return bytesRead;
    }

    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        if (skipped > 0) {
            filePointer += skipped;
        }
        return skipped;
    }

    /**
     * Moves filePointer back by the same distance that pos moved back to the mark.
     */
    public void reset() throws IOException {
        int oldPos = pos;
        super.reset();
        filePointer += pos - oldPos;
    }

    /**
     * Starts collecting the line strings that are read by {@link #readLine}.
     */
    public final void startGrabLines() {
        // Replaces any earlier collection.
        grabLinesBuffer = new StringBuffer();
    }

    /**
     * Stops collecting the line strings that are read by {@link #readLine}.
     * (see {@link #startGrabLines}). The collected strings are returned by
     * {@link #getGrabbedLines}.
     * @return the collected strings
     */
    public final String endGrabLines() {
        if (grabLinesBuffer != null) {
            grabbedLines = grabLinesBuffer.toString();
            grabLinesBuffer = null;
            return grabbedLines;
        }
        return null;
    }

    /**
     * Returns the collected strings from the last call of {@link #startGrabLines}.
     * @return the collected strings
     */
    public final String getGrabbedLines() {
        return grabbedLines;
    }

    /**
     * super.read is used so BufferedInputStream fills an empty buffer; the byte is then unread
     * with pos-- and counted inside the scanning loop. At end of stream lastLine becomes null, so
     * a following putBackLine throws.
     */
    public String readLine() throws IOException {
        lastLinePointer = filePointer;
        int next;
        if ((next = super.read()) == -1) {
            lastLine = null;
            return null;
        }
        pos--;
        lineCurrentColumn = 0;
        while (true) {
            int eol = 0;
            while (pos < count) {
                byte ch = buf[pos++];
                ++filePointer;
                if (ch == '\r' || ch == '\n') {
                    eol = ch;
                    break;
                }
                // Grows lineBuf before it would overflow, keeping the bytes read so far.
                if (lineCurrentColumn >= lineBuf.length) {
                    byte[] tmp = new byte[lineBuf.length << 1];
                    System.arraycopy(lineBuf, 0, tmp, 0, lineCurrentColumn);
                    lineBuf = tmp;
                }
                lineBuf[lineCurrentColumn++] = ch;
            }
            // Refills the buffer and peeks at the next byte, so the loop continues across buffer
            // boundaries until a terminator or end of stream.
            next = super.read();
            if (next != -1) {
                pos--;
            }
            if (eol != 0) {
                // A CR followed by LF, or LF followed by CR, is consumed as one terminator; a
                // repeated CR or LF is left for the next call as an empty line. Example: "a\r\nb"
                // yields "a" and advances filePointer by 3.
                if ((next == '\r' || next == '\n') && next != eol) {
                    ++pos;
                    ++filePointer;
                }
                break;
            } else if (next == -1) {
                break;
            }
        }
        ++lineCount;
        // Without an encoding the platform default charset decodes the bytes.
        String line = encoding == null ? new String(lineBuf, 0, lineCurrentColumn) : new String(lineBuf, 0, lineCurrentColumn, encoding);
        if (grabLinesBuffer != null) {
            grabLinesBuffer.append(line);
            grabLinesBuffer.append('\n');
        }
        lastLine = line;
        // Copied because lineBuf is overwritten by the next readLine.
        lastLineBytes = java.util.Arrays.copyOf(lineBuf, lineCurrentColumn);
        return line;
    }

    public final int getLineCount() {
        return lineCount;
    }

    /**
     * Puts back the previously read line.  Supported line
     * terminators are CR, LF and CR+LF.
     */
    public final void putBackLine() throws IOException {
        String pending = lastLine;
        if (pending == null) {
            throw new IOException("no line to put back");
        } else {
            // Bytes of the terminator: 0 for a last line without one, 1 for CR or LF, 2 for a
            // pair. Any other gap is rejected. The
            // terminator is restored as LF or CR LF, whatever it was.
            byte[] bytes = lastLineBytes;
            // Example: "ab\r\n" leaves 2 bytes in lastLineBytes while filePointer moved 4, so gap
            // is 2.
            int gap = (int) (filePointer - lastLinePointer) - bytes.length;
            if (gap == 1 || gap == 2) {
                bytes = java.util.Arrays.copyOf(bytes, bytes.length + gap);
                bytes[bytes.length - gap] = (byte) (gap == 2 ? '\r' : '\n');
                bytes[bytes.length - 1] = '\n';
            } else if (gap != 0) {
                throw new IOException("internal error (MolInputStream.putBackLine)");
            }
            // The whole line is still behind pos, so stepping pos back is enough; optionally the
            // buffer is then cut to desiredBufsize. Example: buf 16, desiredBufsize 8, pos 10 give
            // shift 8 and pos 2.
            if (bytes.length <= pos) {
                pos = pos - bytes.length;

                int shift = buf.length - desiredBufsize;
                if (0 < shift && shift <= pos) {
                    byte[] buf2 = new byte[desiredBufsize];
                    pos -= shift;
                    count -= shift;
                    System.arraycopy(buf, shift, buf2, 0, count);
                    buf = buf2;
                }
            } else {
                // Only the last pos bytes of the line remain in the buffer. The first shift bytes
                // are written in front.
                int shift = bytes.length - pos;
                count = count + shift;
                // The existing buf is reused when large enough; its remaining bytes move right by
                // shift to make room.
                byte[] buf2 = (count <= buf.length) ? buf : new byte[count];
                System.arraycopy(buf, 0, buf2, shift, count - shift);
                buf = buf2;
                pos = 0;
                for (int i = 0; i < shift; ++i) {
                    buf[i] = bytes[i];
                }
            }
            lineCurrentColumn = 0;
            // Restores filePointer to the line's start, since the gap was added to bytes.
            filePointer -= bytes.length;
            --lineCount;
            if (grabLinesBuffer != null) {
                // Drops the line and its '\n' from the grabbed text, never going below zero
                // length.
                int len = grabLinesBuffer.length() - lastLine.length() - 1;
                grabLinesBuffer.setLength(len >= 0 ? len : 0);
            }
        }
    }

    /**
     * Clears the counters only; buffer contents and pos stay as they are.
     */
    protected final void resetFilePointer() {
        filePointer = 0;
        lineCount = 0;
    }

    public final long getFilePointer() {
        return filePointer;
    }

    public boolean isSeekable() {
        return in instanceof SeekableInputStream;
    }

    public void seek(long pointer, int count) throws IOException {
        if (!(in instanceof SeekableInputStream)) {
            throw new IOException("internal error: input stream is not seekable");
        }
        SeekableInputStream sis = (SeekableInputStream) in;
        // Seeking to the current pointer is a no-op that keeps buffered data. Otherwise the buffer
        // is emptied so the next read comes from the new position, and lastLine is cleared so
        // putBackLine throws until a new line is read.
        if (pointer != getFilePointer()) {
            if (0 <= pointer && pointer < this.count) {
                this.pos = (int) pointer;
            } else {
                this.count = 0;
                this.pos = 0;
            }
            this.lineCount = count;
            this.lineCurrentColumn = 0;
            this.lastLinePointer = 0;
            this.lastLine = null;
            this.filePointer = pointer;
            sis.seek(pointer);
            this.count = 0;
            this.pos = 0;
        }
    }

    public long length() throws IOException {
        if (!(in instanceof SeekableInputStream)) {
            throw new IOException("input stream is not seekable");
        }
        SeekableInputStream sis = (SeekableInputStream) in;
        return sis.length();
    }

    public final String getEncoding() {
        return encoding;
    }

    public final void setEncoding(String enc) {
        encoding = enc;
    }
}
