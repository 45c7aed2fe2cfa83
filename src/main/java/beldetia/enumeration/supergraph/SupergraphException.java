/*
 * An exception that can wrap another throwable: when nothing is wrapped, the field points back at
 * the exception itself, and both printStackTrace overloads add a "Caused by:" line and the wrapped
 * trace only when it differs from this one.
 */
package beldetia.enumeration.supergraph;

import java.io.PrintStream;
import java.io.PrintWriter;

public class SupergraphException extends Exception {

	private Throwable e = null;

	public SupergraphException() {
		this.e = this;
	}

	public SupergraphException(String message) {
		super(message);
		this.e = this;
	}

	/**
	 * Takes the wrapped throwable's message as its own, so a null argument throws
	 * NullPointerException.
	 */
	public SupergraphException(Throwable e) {
		super(e.getMessage());
		this.e = e;
	}

	public SupergraphException(String message, Throwable e) {
		super(message);
		this.e = e;
	}

	public Throwable getThrowable() {
		return this.e;
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);

		if (this.e != this) {
			s.println("Caused by:");
			e.printStackTrace(s);
		}
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);

		if (this.e != this) {
			s.println("Caused by:");
			e.printStackTrace(s);
		}
	}
}
