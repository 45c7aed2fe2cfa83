package beldetia.marvin.util;

/**
 * Reports the progress of a long operation and tells whether it was cancelled.
 */
public interface MProgressMonitor {
    /**
     * The min and max bounds frame the values later given to setProgressValue.
     */
    void initProgressMonitor(String note, int min, int max);

    void setMaximum(int max);

    void setProgressValue(int value);

    boolean isCanceled();
}
