/*
 * Wraps another MDocSource so callers can move back to records it already produced. Recent
 * documents sit in a circular array of bufSize; once more records than that have been read, each
 * is also serialized to a temporary file whose byte offsets are kept in tempRecordPos, so older
 * records are reread from disk. nextRecord is the caller's position while the wrapped source's
 * count marks how far input has really been read. Moving past that point reads from the wrapped
 * source; moving back only sets nextRecord.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

public class RewindableMDocSource extends MDocSource {
    private MDocSource docSource;
    /**
     * Circular store: record r lives in slot (bufferStartIndex + r - bufferStartRecord) %
     * buffer.length, for bufferLength records from bufferStartRecord.
     */
    private MDocument[] buffer;
    private int bufferStartRecord;
    private int bufferStartIndex;
    private int bufferLength;

    /* next record to read */
    private int nextRecord;

    /**
     * Wrapped source's count at construction; temp file entries are numbered relative to it.
     */
    private int initialRecordCount;

    /**
     * Entry k is the byte offset where record initialRecordCount+k starts in the temp file, entry
     * k+1 where it ends.
     */
    private long[] tempRecordPos;
    private RandomAccessFile tempFile;
    /**
     * Advanced on each temp read and write; readTemp skips the seek when the requested record
     * follows this position.
     */
    private int tempCurrentPos;
    private int tempRecord;
    private int tempRecordMax;
    private long tempFileLength;

    /**
     * The buffer starts empty at the wrapped source's current record count.
     */
    public RewindableMDocSource(MDocSource ds, int bufSize) {
        docSource = ds;

        int cnt = ds.getRecordCount();
        bufferStartIndex = 0;
        initialRecordCount = cnt;
        nextRecord = cnt;
        bufferStartRecord = cnt;
        bufferLength = 0;

        buffer = new MDocument[bufSize];
    }

    public MDocument nextDoc() throws IOException {
        MDocument doc = null;
        if (nextRecord >= bufferStartRecord && nextRecord < bufferStartRecord+bufferLength) {
            // record is in buffer
            int i = nextRecord++;
            // Example: 4 slots, bufferStartIndex 2, bufferStartRecord 10, nextRecord 11 give slot
            // 3.
            doc = buffer[(bufferStartIndex + (i-bufferStartRecord)) % buffer.length];
        } else if (nextRecord < docSource.getRecordCount()) {
            // record is in temp file
            doc = readTemp();
            nextRecord++;
        } else if (nextRecord >= docSource.getRecordCount()) {
            // read from original reader
            int skipCount = nextRecord-docSource.getRecordCount()+1;
            for (int i=0; i<skipCount; i++) {
                doc = readDocSource();
                if (doc == null) {
                    break;
                }
                nextRecord++;
            }
        }

        return doc;
    }

    public boolean skipRecord() throws IOException {
        // Visited records only advance the counter; only the record at the frontier is actually
        // read.
        if (nextRecord >= bufferStartRecord && nextRecord < bufferStartRecord + bufferLength) {
            // record is in buffer
            // just increments the counter
            nextRecord++;
            return true;
        } else if (nextRecord < docSource.getRecordCount()) {
            // record is in temp file
            // just increments the counter
            nextRecord++;
            return true;
        } else if (nextRecord == docSource.getRecordCount()) {
            // read from original reader
            if (readDocSource() == null) {
                return false;
            }
            nextRecord++;
            return true;
        }
        return false;
    }

    /**
     * Success is judged by the wrapped count growing by exactly one; otherwise null is returned
     * and nothing is stored.
     */
    private MDocument readDocSource() throws IOException {
        int cnt = docSource.getRecordCount();
        MDocument doc = docSource.nextDoc();
        if (docSource.getRecordCount() != cnt+1) {
            // end of file or framework error
            return null;
        }
        int i;
        // append to buffer
        if (cnt == (bufferStartRecord+bufferLength)) {
            // expands buffer
            if (bufferLength < buffer.length) {
                i = (bufferStartIndex + bufferLength) % buffer.length;
                bufferLength++;
            }
            // overwrites existing
            else {
                // can only create temp. if we have
                // so many records that overwrite the buffer
                if (tempFile == null) {
                    createTemp();
                }

                bufferStartRecord++;
                i = bufferStartIndex;
                bufferStartIndex = (bufferStartIndex+1) % buffer.length;
            }
        } else {
            // clears existing buffer
            for (i=bufferStartIndex; i<bufferLength; i++) {
                buffer[(bufferStartIndex+i) % buffer.length] = null;
            }
            // A record not following the buffered run restarts the buffer at slot 0.
            bufferStartIndex = 0;
            bufferStartRecord = cnt;
            bufferLength = 1;

            i = 0;
        }

        buffer[i] = doc;
        // write to temp. in order to be able to reread records
        // if buffer is too small.
        if ((docSource.getRecordCount()-initialRecordCount) > buffer.length) {
            writeTemp(i);
        }

        return doc;
    }

    /**
     * Reads record nextRecord from its stored offsets, deserializes it and puts it into the buffer
     * the same way readDocSource does.
     */
    private MDocument readTemp()  throws IOException {
        int i = nextRecord;
        long start = tempRecordPos[i-initialRecordCount];
        long end = tempRecordPos[i+1-initialRecordCount];

        if (i != tempCurrentPos+initialRecordCount) {
            tempFile.seek(start);
        }

        int len = (int)(end-start);
        byte[] b = new byte[len];
        tempFile.readFully(b);
        tempCurrentPos++;

        InputStream bis = new ByteArrayInputStream(b);
        ObjectInputStream ois = new ObjectInputStream(bis);
        MDocument doc;
        try {
            doc = (MDocument)ois.readObject();
        } catch (ClassNotFoundException ex) {
            throw new IOException("Invalid temporary file");
        }

        // append to buffer
        int j;
        if (i == (bufferStartRecord+bufferLength)) {
            // expand buffer
            if (bufferLength < buffer.length) {
                j = (bufferStartIndex + bufferLength) % buffer.length;
                bufferLength++;
            } else {
                // overwrite existing
                bufferStartRecord++;
                j = bufferStartIndex;
                bufferStartIndex = (bufferStartIndex+1) % buffer.length;
            }
        } else {
            // restart the buffer at this record
            resetBuffer(i);
            j = 0;
        }
        buffer[j] = doc;

        return doc;
    }

    private void createTemp() throws IOException {
        // The file is removed when the JVM exits.
        File tf = File.createTempFile("marvin", null);
        tf.deleteOnExit();
        tempFile = new RandomAccessFile(tf, "rw");
        tempCurrentPos = 0;
        tempRecordMax = 0;
        tempFileLength = 0;

        // Sized for the buffered records plus one end offset; writeTemp grows it.
        tempRecordPos = new long[bufferLength+1];
        tempRecordPos[0] = 0;
        for (int i=0; i<bufferLength; i++) {
            int j = (bufferStartIndex + i) % buffer.length;
            writeTemp(j);
        }
    }

    /**
     * Serializes one buffer slot, appends it to the temp file and stores the new end offset at
     * tempRecordMax. The offset array grows to (tempRecordMax+2)*3/2 entries, for example 5 to 10.
     */
    private void writeTemp(int pos) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        MDocument doc = buffer[pos];
        oos.writeObject(doc);
        oos.flush();
        byte[] b = baos.toByteArray();

        if (tempRecord < tempRecordMax) {
            tempFile.seek(tempFile.length());
            tempCurrentPos = tempRecordMax;
        }
        tempFile.write(b);
        tempCurrentPos++;
        tempRecordMax++;

        if (tempRecordMax >= tempRecordPos.length) {
            long[] tmp = new long[(tempRecordMax+2) * 3 / 2];
            System.arraycopy(tempRecordPos, 0, tmp, 0, tempRecordPos.length);
            tempRecordPos = tmp;
        }

        tempFileLength += b.length;
        tempRecordPos[tempRecordMax] = tempFileLength;
    }

    private void resetBuffer(int startRecord) {
        // clears existing buffer
        for (int i=bufferStartIndex; i<bufferLength; i++) {
            buffer[(bufferStartIndex+i) % buffer.length] = null;
        }
        bufferStartIndex = 0;
        bufferStartRecord = startRecord;
        bufferLength = 1;
    }

    public boolean isRewindable() {
        return true;
    }

    /**
     * Forward moves read every record in between through seekForward and throw EOFException if
     * input ends first; backward moves only set nextRecord.
     */
    public void seekRecord(int recordPos, MProgressMonitor progressMonitor) throws EOFException, IOException {
        if (recordPos == nextRecord) {
            return;
        }
        // moving forward reads the records in between,
        // moving backward only sets the counter
        if (recordPos > nextRecord) {
            int result = seekForward(recordPos, progressMonitor);
            if (result != recordPos) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        }
        nextRecord = recordPos;
    }

    /**
     * Only the counter moves; the records are fetched later from the buffer or temp file.
     */
    protected void seekVisitedRecord(int recordPos) throws IOException {
        nextRecord = recordPos;
    }

    public boolean isEndReached() {
        return docSource.isEndReached();
    }

    public int getRecordCount() {
        return nextRecord;
    }

    /**
     * The wrapped source's count is the number of records read so far.
     */
    public int getRecordCountMax() {
        return docSource.getRecordCount();
    }

    public int estimateNumRecords() {
        return docSource.estimateNumRecords();
    }
}
