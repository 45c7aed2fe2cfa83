package beldetia.marvin.util;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

/**
 * Base class of dynamically loaded Marvin modules. Modules are instantiated
 * by class name through reflection, see {@link #load(String, CallbackIface)}
 * and {@link #loadClass(String, CallbackIface)}.
 */
public abstract class MarvinModule implements Serializable {
    private static final long serialVersionUID = 2763330874643316763L;

	/**
     * Performs the module's function.
     *
     * @param args module specific argument
     * @return module specific result
     */
    public abstract Object modfunc(Object args);

    /**
     * Loads a module class from package beldetia.marvin.modules, or if the
     * module name contains a '.', then from package beldetia.marvin.yyy.modules,
     * where "yyy" is the part of the name before the last '.'. For example
     * "xxxx" loads beldetia.marvin.modules.xxxx, and "yyy.zzzz" loads
     * beldetia.marvin.yyy.modules.zzzz. If the passed string contains
     * white space separated arguments, those are passed to the constructor
     * as Strings.
     *
     * @param name name of the module with possible arguments separated by
     *             white space, the first token is the module name.
     * @param hourglass notified with "hourglass" "begin" and "end" callbacks
     *                  around loading, can be null.
     * @return the module instance, or null if it could not be loaded
     */
    public static Object load(String name, CallbackIface hourglass)
	throws SecurityException {
        // Parsing the name happens outside the try, so a blank or all-whitespace name throws
        // NoSuchElementException from the tokenizer instead of returning null.
        String n = getName(name);
        String[] args = getArgs(name);
        Class[] argcl = getArgClasses(args);

        // Only SecurityException escapes. Any other failure, including constructor exceptions and
        // linkage errors, becomes a null result.
        try {
            return load(n, argcl, args, hourglass);
        } catch (SecurityException se) {
            throw se;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Maps a short module name to a class under beldetia.marvin, using the text after the last '.'
     * as the class name. For example "a.b.Foo" becomes beldetia.marvin.a.b.modules.Foo.
     */
    public static Object load(String name, Class[] argcl, Object[] args,
			      CallbackIface hourglass)
	throws ClassNotFoundException, NoSuchMethodException, LinkageError,
	       InstantiationException, IllegalAccessException,
	       InvocationTargetException {
        // The last dot decides the split, so every dot before it stays in the package part.
        int i = name.lastIndexOf('.');
	if (i < 0)
	    name = "beldetia.marvin.modules." + name;
	else
	    name = "beldetia.marvin." +
		   name.substring(0, i) + ".modules." +
		   name.substring(i + 1);
	return loadClass(name, argcl, args, hourglass);
    }

    /**
     * Loads a module of fully qualified class name. Args are
     * the same as in <code>load(String, CallbackIface)</code>.
     */
    public static Object loadClass(String name, CallbackIface hourglass)
	throws SecurityException {
        String n = getName(name);
        String[] args = getArgs(name);
        Class[] argcl = getArgClasses(args);

        // As in load, a blank name fails in getName before this try, and only SecurityException is
        // rethrown.
        try {
            return loadClass(n, argcl, args, hourglass);
        } catch (SecurityException se) {
            throw se;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * When argcl and args are null, getConstructor and newInstance treat them as empty arrays, so
     * the public no-arg constructor is used.
     */
    public static Object loadClass(String name, Class[] argcl, Object[] args,
				   CallbackIface hourglass)
	throws ClassNotFoundException, NoSuchMethodException, LinkageError,
	       InstantiationException, IllegalAccessException,
	       InvocationTargetException {
	// The finally block sends "end" even when class lookup or construction throws, so every
	// "begin" is matched.
	try {
	    if (hourglass != null)
		hourglass.callback("hourglass", "begin");
	    Class cl = Class.forName(name);

	    Constructor constr = cl.getConstructor(argcl);
	    Object o = constr.newInstance(args);

	    return o;
	} finally {
	    if (hourglass != null)
		hourglass.callback("hourglass", "end");
	}
    }

    /**
     * Gets an object associated with the module. The default implementation
     * returns null always.
     *
     * @return the object associated with this module.
     */
    public Object getSomething(Object classname) {
	return null;
    }

    private static String getName(String args) {
        StringTokenizer st = new StringTokenizer(args);
	// Throws NoSuchElementException if the string has no non-whitespace token.
	return st.nextToken();
    }

    /**
     * Returns null rather than an empty array when only the module name is present. Callers then
     * look up the no-arg constructor.
     */
    private static String[] getArgs(String args) {
        StringTokenizer st = new StringTokenizer(args);
        int n = st.countTokens() - 1;

        // The first token is the module name, so it is skipped and only the following tokens
        // become arguments.
        if (n > 0) {
            st.nextToken();
            String[] sargs = new String[n];

            for (int i = 0; i < n; ++i)
                sargs[i] = st.nextToken();
           return sargs;
        }
        return null;
    }

    /**
     * Lazily cached String class shared by all threads. A racing double initialisation stores the
     * same Class object, so it does no harm.
     */
    static private Class stringClass;

    /**
     * Every argument is typed String, so modules must declare a public constructor with exactly
     * that many String parameters.
     */
    private static Class[] getArgClasses(String[] args) {
        if (args != null) {
            Class[] argcl = new Class[args.length];
            for (int i = 0; i < args.length; ++i)
                if (stringClass == null)
                    argcl[i] = stringClass = classForName("java.lang.String");
                else
                    argcl[i] = stringClass;
            return argcl;
        }
        return null;
    }
    
    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need not declare it.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
