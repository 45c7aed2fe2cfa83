package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * Cancels a clean when it is set or when its time limit (ms, 0 for none) has passed. Each check
 * pings the given callback at most once in 100 ms.
 */
public class TimeoutCancellerImpl implements Canceller {
    private final long limit;
    private final long start = System.currentTimeMillis();
    private boolean cancelled = false;
    private CallbackIface ping = null;
    /**
     * Starts at 0, so the first check always pings.
     */
    private long lastPing = 0L;

    public TimeoutCancellerImpl(long limit) {
        this.limit = limit;
    }

    public void setPing100ms(CallbackIface cb) {
        ping = cb;
    }

    public boolean isCancelled() {
        long now = System.currentTimeMillis();
        if (ping != null && now - lastPing >= 100L) {
            lastPing = now;
            ping.callback("ping", null);
        }
        // Time counts from construction, so after reset a passed limit cancels again at the next
        // check. A limit of 0 or below never expires.
        if (limit > 0L && now - start > limit) cancelled = true;
        return cancelled;
    }

    public void set() {
        cancelled = true;
    }

    public void reset() {
        cancelled = false;
    }
}
