package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * Base class of the calculator plugins: a plugin gets its parameters and a
 * molecule, runs, and then answers its results by type and atom index.
 * Result domain bit 1 marks a result type that has a value per atom.
 */
public abstract class CalculatorPlugin {

    /**
     * Result domain of a molecular (one value) result.
     */
    public static final int MOLECULE = 0;

    /**
     * Result domain of a result with one value per atom.
     */
    public static final int ATOM = 1;

    protected Molecule molecule = null;
    protected Properties parameters = new Properties();
    /**
     * An empty message means the last run went well.
     */
    private String errorMessage = "";

    /**
     * Creates a plugin from its class name, loaded from the given JAR file if there
     * is one; without a class name the JAR manifest's Plugin-Class names the class.
     */
    public static CalculatorPlugin create(String cl, String jar) throws PluginException {
        try {
            ClassLoader loader = CalculatorPlugin.class.getClassLoader();
            if (jar != null) {
                if (cl == null) {
                    JarFile jf = new JarFile(jar);
                    try {
                        cl = jf.getManifest() != null
                            ? jf.getManifest().getMainAttributes().getValue("Plugin-Class") : null;
                    } finally {
                        jf.close();
                    }
                    // With neither a class name nor a manifest entry there is nothing to load.
                    if (cl == null) {
                        throw new PluginException("No Plugin-Class in the manifest of " + jar);
                    }
                }
                // The plugin's own loader is the parent, so classes in the JAR resolve
                // CalculatorPlugin to this same class.
                loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, loader);
            }
            // The class needs a no-argument constructor. true initializes the class on loading.
            return (CalculatorPlugin)Class.forName(cl, true, loader).getDeclaredConstructor().newInstance();
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            // Everything else, a ClassCastException for a class of the wrong type included, is
            // wrapped.
            throw new PluginException(e);
        }
    }

    public void setParameters(Properties params) throws PluginException {
        // The Properties object is held as given, not copied.
        parameters = params;
    }

    /**
     * Returns the result domain of the default result type.
     */
    public int getResultDomain() {
        // The default domain is that of the first type, so getResultTypes must return at least
        // one.
        return getResultDomain((String)getResultTypes()[0]);
    }

    public int getResultDomain(String type) {
        // Every type is molecular unless a plugin overrides this.
        return MOLECULE;
    }

    /**
     * Whether the plugin calculates on a molecule of several fragments; if not,
     * atomic results are calculated on the fragment of each atom.
     */
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /**
     * Throws an exception if the plugin can not calculate on the molecule.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
    }

    public void setMolecule(Molecule mol) throws PluginException {
        // The molecule is stored without checkMolecule; callers check it first.
        molecule = mol;
    }

    /**
     * Runs the calculation; returns false, with an error message, if it went wrong.
     */
    public boolean run() throws PluginException {
        // Cleared so a message from an earlier run does not stay.
        errorMessage = "";
        try {
            calculate();
            return true;
        } catch (RuntimeException e) {
            // Only runtime exceptions turn into false; a PluginException from calculate
            // propagates. A null message is stored as "null".
            errorMessage = String.valueOf(e.getMessage());
            return false;
        }
    }

    /**
     * The calculation itself, on the molecule that was set.
     */
    protected abstract void calculate() throws PluginException;

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The result types; the first is the default.
     */
    public abstract Object[] getResultTypes();

    public Object getResult(int index) throws PluginException {
        // The default result type is the first one.
        return getResult(getResultTypes()[0], index);
    }

    /**
     * Returns a result of the given type; index is the atom index of an atomic result.
     */
    public abstract Object getResult(Object type, int index) throws PluginException;

    /**
     * Returns a result of the given type chosen by a string argument, such as "2-3".
     */
    public Object getResult(Object type, String arg) throws PluginException {
        // By default, no string argument is accepted.
        throw new PluginException("Argument not accepted by " + type + ": " + arg);
    }
}
