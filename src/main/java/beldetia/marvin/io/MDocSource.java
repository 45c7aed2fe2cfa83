package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * Source of documents read one record at a time. In seekRecordAtFraction, records below
 * getRecordCountMax are reached with seekRecord directly, and records beyond it are read one by
 * one.
 */
public abstract class MDocSource {

    public abstract MDocument nextDoc() throws IOException;

    /**
     * Position the reader at the next record.
     */
    public abstract boolean skipRecord() throws IOException;

    public abstract boolean isRewindable();

    public abstract void seekRecord(int recordPos, MProgressMonitor progressMonitor) throws EOFException, IOException;

    /**
     * Position the reader at a position described by a fraction, a start position and a column count.
     * @param fraction the requested relative position between 0 (beginning) and 1 (end)
     * @param start the index of first record to take into account
     * @param numRecords number of records to take into account (to exclude records after selected area), 0 means all
     * @param columns the column count if the records are stored in a grid
     * @param progressMonitor the progress monitor or null
     * @exception IOException if an I/O error occurs
     */
    public final void seekRecordAtFraction(double fraction, int start, int numRecords, int columns, MProgressMonitor progressMonitor) throws IOException {
        int target, max;
        if (isEndReached()) {
            max = numRecords == 0 ? getRecordCountMax() : Math.min(getRecordCountMax(), start + numRecords);
            // The end is known, so the target is rounded down to the start of a grid row. Example:
            // fraction 0.5, start 0, max 101 and columns 4 give (int)12.625 * 4 = 48.
            target = start + ((int)(fraction * (max - start) / columns) * columns);
            seekRecord(target, progressMonitor);
        } else {
            if (fraction == 1.0D && numRecords == 0) {
                getRecordCount();
                // With no record limit, fraction 1 means reading to the end. Integer.MAX_VALUE
                // makes the skipping stop only when skipRecord fails or the monitor is canceled.
                seekForward(Integer.MAX_VALUE, progressMonitor);
            } else {
                // if the end is not yet reached, supposedly all items on a page should exist
                max = numRecords == 0 ? (estimateNumRecords() - start) : Math.min((estimateNumRecords() - start), numRecords);
                target = start + ((int)(fraction * max / columns) * columns);
                // Records already read are reached directly, without a progress monitor.
                if (target < getRecordCountMax()) {
                    seekRecord(target, null);
                    return;
                } else {
                    seekRecord(getRecordCountMax(), null);
                    int visited = getRecordCount() - start;
                    if (progressMonitor != null) {
                        // Per mille of the range done so far, shown with one decimal. Example:
                        // visited 250 of max 1000 gives 250, printed as "25.0".
                        int start1000 = ((1000 * visited) / max);
                        int end1000 = ((int)(1000 * fraction));
                        String starts = (fraction == 0.0D) ? "0" : (start1000 / 10 + "." + start1000 % 10);
                        String ends = (fraction == 1.0D) ? "100" : (end1000 / 10 + "." + end1000 % 10);
                        progressMonitor.initProgressMonitor("Reading records " + starts + "%-" + ends + "%", start + visited, target);
                    }
                    for (boolean doMore = true; doMore; ) {
                        // Reads to the end of the current row so the count past start stays a
                        // multiple of columns. Example: columns 4 and 10 records past start give
                        // remains 2.
                        int remains = columns - (getRecordCount() - start) % columns;
                        for (int m = 0; m < remains && doMore; m++) {
                            doMore = skipRecord();
                        }
                        if (numRecords == 0) {
                            // The estimate can change while reading, so max and target are
                            // recomputed after each row.
                            max = estimateNumRecords() - start;
                        } else {
                            max = Math.min((estimateNumRecords() - start), numRecords);
                        }
                        target = start + (int)(fraction * max / columns) * columns;
                        if (progressMonitor != null) {
                            progressMonitor.setMaximum(target);
                            progressMonitor.setProgressValue(getRecordCount());
                            if (progressMonitor.isCanceled()) {
                                // On cancel the reader stays where the skipping stopped.
                                return;
                            }
                        }
                        if (target == getRecordCount()) {
                            doMore = false;
                        } else if (target < getRecordCount()) {
                            // The target dropped below the current position; a source that cannot
                            // rewind stays past it.
                            if (isRewindable()) {
                                seekRecord(target, null);
                            }
                            doMore = false;
                        }
                    }

                    if (progressMonitor != null) {
                        progressMonitor.setMaximum(getRecordCount());
                    }
                }
            }

        }
    }

    protected abstract void seekVisitedRecord(int recordPos) throws IOException;

    /**
     * Checks if the target record has been deleted because of exceeding
     * the buffer size then moves forward till the target record.
     * @throws IOException if an error occurs
     * @return the index where the reader stopped
     */
    protected final int seekForward(int target, MProgressMonitor progressMonitor) throws IOException {
        int result;
        if (isRewindable()) {
            if (target <= getRecordCountMax()) {
                seekVisitedRecord(target);
                result = target;
            } else {
                seekVisitedRecord(getRecordCountMax());
                result = skipRecords(getRecordCountMax(), target, progressMonitor);
            }
        } else {
            result = skipRecords(getRecordCount(), target, progressMonitor);
        }
        return result;
    }

    /**
     * Skips records from index start up to end. An end of Integer.MAX_VALUE means until the input
     * ends, and the progress maximum then follows estimateNumRecords after each record.
     */
    protected final int skipRecords(int start, int end, MProgressMonitor progressMonitor) throws IOException {
        if (progressMonitor != null) {
            if (end == Integer.MAX_VALUE) {
                int max = estimateNumRecords();
                progressMonitor.initProgressMonitor("Reading records " + (start + 1) + "-...", start, max);
            } else {
                progressMonitor.initProgressMonitor("Reading records " + (start + 1) + "-" + (end + 1), start, end);
            }
        }
        for (int i = start; i < end;) {
            if (progressMonitor != null) {
                progressMonitor.setProgressValue(i);
                if (progressMonitor.isCanceled()) {
                    return i;
                }
            }
            if (skipRecord()) {
                if (progressMonitor != null && end == Integer.MAX_VALUE) {
                    int max = estimateNumRecords();
                    progressMonitor.setMaximum(max);
                }
                ++i;
            } else {
                if (progressMonitor != null) {
                    progressMonitor.setMaximum(i);
                }
                return i;
            }
        }

        if (progressMonitor != null) {
            progressMonitor.setProgressValue(end);
        }
        return end;
    }

    public abstract boolean isEndReached();

    public abstract int getRecordCount();

    public abstract int getRecordCountMax();

    public abstract int estimateNumRecords();
}
