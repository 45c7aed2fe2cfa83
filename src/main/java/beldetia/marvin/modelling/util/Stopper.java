package beldetia.marvin.modelling.util;

/** A stopwatch that sums the time between start and stop calls. */
public class Stopper {
    private long sum = 0L;
    /**
     * -1 while stopped, so a stop without a running lap adds nothing.
     */
    private long started = -1L;
    private boolean startInvoked = false;

    public Stopper(boolean start) {
        if (start) start();
    }

    public void start() {
        // A second start while running begins a new lap, and the time of the running lap is not
        // added.
        started = System.currentTimeMillis();
        startInvoked = true;
    }

    public void stop() {
        if (started >= 0) sum += System.currentTimeMillis() - started;
        started = -1L;
    }

    public boolean isStartInvoked() {
        return startInvoked;
    }

    /** The time measured so far in ms, the running lap included. */
    public long laptime() {
        return sum + (started >= 0 ? System.currentTimeMillis() - started : 0L);
    }
}
