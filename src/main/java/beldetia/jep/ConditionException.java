package beldetia.jep;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception thrown during the evaluation of stored rules/reactions.
 *
 */
public class ConditionException extends Exception
{
    /**
     * When e is this, there is no separate cause. The printStackTrace overrides then print nothing
     * extra.
     */
    private Throwable e = null;

    /**
     * Creates an empty exception (not recommended).
     */
    public ConditionException()
    {
        e = this;
    }

    /**
     * Creates an exception thrown during the evaluation.
     */
    public ConditionException(final String msg)
    {
        super(msg);
        e = this;
    }

    /**
     * Creates an exception which is the result of consequent error(s).
     */
    public ConditionException(final Throwable e)
    {
        // The message is copied from the cause, so e must be non-null.
        super(e.getMessage());
        this.e = e;
    }

    public ConditionException(final String msg, final Throwable e) {
        super(msg);
        this.e = e;
    }

    /**
     * Gets the consequent error that caused this exception.
     */
    public Throwable getThrowable()
    {
        return e;
    }

    public void printStackTrace(PrintStream s)
    {
        super.printStackTrace(s);
        // A separate cause is printed after this trace.
        if (e != this) {
            s.println("Caused by:");
            e.printStackTrace(s);
        }
    }

    public void printStackTrace(PrintWriter s)
    {
        super.printStackTrace(s);
        if (e != this) {
            s.println("Caused by:");
            e.printStackTrace(s);
        }
    }
}
