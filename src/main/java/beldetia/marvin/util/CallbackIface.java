package beldetia.marvin.util;

/**
 * Calls a method of a dynamically loaded module by name.
 */
public interface CallbackIface {
    /**
     * The module picks the method by methodName and passes arg to it.
     */
    Object callback(String methodName, Object arg);
}
