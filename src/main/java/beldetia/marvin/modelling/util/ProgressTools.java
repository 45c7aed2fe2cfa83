package beldetia.marvin.modelling.util;

import beldetia.marvin.util.MProgressMonitor;

/** Progress monitors of the 3D clean. */
public class ProgressTools {
    private static final int RANGE = 1000;

    /** Shows the progress on an MProgressMonitor and forwards its cancel to the canceller. */
    public static class MProgressMonitorHolder implements ProgressMonitor {
        private final MProgressMonitor pm;
        private final String note;
        private final Canceller canceller;
        /**
         * A close before init reports 1.
         */
        private int max = 1;

        public MProgressMonitorHolder(MProgressMonitor pm, String note, Canceller canceller) {
            this.pm = pm;
            this.note = note;
            this.canceller = canceller;
        }

        public void init(int max) {
            this.max = max;
            pm.initProgressMonitor(note, 0, max);
        }

        public void set(int value) {
            pm.setProgressValue(value);
            // A cancel is forwarded only when a value is set; with a null canceller it is not
            // forwarded at all.
            if (pm.isCanceled() && canceller != null) canceller.set();
        }

        public void close() {
            pm.setProgressValue(max);
        }
    }

    /** A part of a parent monitor's range. */
    private static class Part implements ProgressMonitor {
        private final ProgressMonitor parent;
        private final double from, width;
        private int max = 1;

        Part(ProgressMonitor parent, double from, double width) {
            this.parent = parent;
            this.from = from;
            this.width = width;
        }

        public void init(int max) {
            // At least 1, so set never divides by zero.
            this.max = Math.max(1, max);
        }

        public void set(int value) {
            // Values above max count as max. Example: from 250, width 500, max 10 and value 4 give
            // 250 + 200 = 450 on the parent.
            parent.set((int) (from + width * Math.min(value, max) / max));
        }

        public void close() {
            set(max);
        }
    }

    /**
     * Splits the range of a monitor into parts weighted by w. The canceller, if given, is set
     * when the parent reports a cancel (through the parent's own holder).
     */
    public static ProgressMonitor[] forkPM(ProgressMonitor pm, double[] w, Canceller canceller) {
        double sum = 0;
        for (int i = 0; i < w.length; i++) sum += w[i];
        // The parent's range is always set to 0-1000, whatever it was before.
        pm.init(RANGE);
        ProgressMonitor[] parts = new ProgressMonitor[w.length];
        double from = 0;
        for (int i = 0; i < w.length; i++) {
            // Example: w = {1, 3} gives widths 250 and 750, starting at 0 and 250; a zero sum
            // splits the range evenly.
            double width = sum > 0 ? RANGE * w[i] / sum : (double) RANGE / w.length;
            parts[i] = new Part(pm, from, width);
            from += width;
        }
        return parts;
    }
}
