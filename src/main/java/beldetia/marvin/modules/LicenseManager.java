package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Singleton class to manage license keys
 * <p/>
 * To use a licensed module, set your license:
 * <p/>
 * <code>
 *  LicenseManager lm = LicenseManager.get();<br>
 *  lm.setLicense("beldetia.marvin.space.MSpace", "my space license");
 *  </code><br>
 * <p/>
 * Once the license is set, <code>checkLicense(String)</code> tells
 * whether it is valid.
 */
public class LicenseManager {

    private static final String LICENSE_CONTACT = "Please contact " +
            "sales@vendor.example to obtain a license key.\n" +
            "Students and academic researchers can obtain license keys\n" +
            "for free through our Academic Package, for more information\n" +
            "please visit: " +
            "http://www.vendor.example/acpack_conditions.html";

    public static final String getLicenseExceptionMessage() {
        return "No valid license key has been found.\n" + LICENSE_CONTACT;
    }

    public static String getLicenseExceptionMessage(String appName) {
        return "No valid license key has been found for " + appName + ".\n" +
                LICENSE_CONTACT;
    }


    /**
     * Compare Strings disregarding case.
     */
    public static final Comparator CASE_INSENSITIVE_STRING_COMPARATOR =
            new Comparator() {
                public int compare(Object o1, Object o2) {
                    String s1 = (String) o1;
                    String s2 = (String) o2;
                    return s1.compareToIgnoreCase(s2);
                }

                public boolean equals(Object obj) {
                    return super.equals(obj);
                }
            };

    private static final String LICENSE_KEY_FILE = "licenses.dat";
    private static final String LICENSE_KEY_FILE_OLD = "licenses.txt";
    private static final String LICENSE_GROUP_FILE = "g.dat";
    private static final String LICENSE_LIST_FILE = "g.chk";

    static Class licenseManagerClass;


    private static LicenseManager theLicenseManager = null;

    private Vector callCounters = new Vector();
    private Set builtInLicenseKeys = new HashSet();
    private Properties licenseKeys = new Properties();
    private Properties licenseGroups = new Properties();
    private Properties licenseList = null;
    private boolean changed = false;


    /**
     * Decodes a string marked with the "$CxCr$" prefix; other strings
     * are returned unchanged.
     */
    private String megfejt(String text) {
        // Text without the prefix is returned as is, so plain entries and encoded entries can sit
        // in the same resource.
        if (!text.startsWith("$CxCr$"))
            return text;
        // Fewer than 32 characters cannot hold the 6-character prefix, the 20-character key and
        // the 6 trailing characters, so such text is returned unchanged.
        if (!text.startsWith("$CxCr$") || text.length() < 32)
            return text;
        String result = null;
        try {
            // Characters 6 to 25 form a 20-byte key, and the payload runs from index 26 up to the
            // last six characters, which are dropped.
            byte[] key = text.substring(6, 26).getBytes("ASCII");
            byte[] code = text.substring(26, text.length() - 6).getBytes("ASCII");
            for (int x = 0; x < code.length; x++) {
                // Each byte is moved into 0..95, reduced by the key byte at the same position
                // modulo 20, wrapped by adding 96, then moved back to 32..127. For example,
                // payload 65 with key byte 66 gives 33-66=-33, then 63, then 95.
                int nn = (code[x] - 32) - key[x % key.length];
                while (nn < 0)
                    nn += 96;
                nn += 32;
                code[x] = (byte) nn;
            }
            result = new String(code, "ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * Static method to instantiate a single object of this class.
     */
    public static synchronized LicenseManager get() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (theLicenseManager == null)
            theLicenseManager = new LicenseManager();
        return theLicenseManager;
    }


    /**
     * The constructor loads the license groups, then the license keys from
     * 'licenses.dat', or from 'licenses.txt' if none were found.
     */
    private LicenseManager() {
	loadGroups();
	loadKeys(LICENSE_KEY_FILE);
	// The old file name is read only when the first pass found no key at all, neither bundled nor
	// in the dot file.
	if (licenseKeys.isEmpty()) {
	    loadKeys(LICENSE_KEY_FILE_OLD);
	}
    }

    private void loadKeys(String filename) {
        // The Class is resolved once and cached in the static field. The resource path is absolute
        // under /beldetia/.
        InputStream is = Environment.getResourceAsStream(licenseManagerClass == null
                ? (licenseManagerClass = classForName("beldetia.marvin.modules.LicenseManager")) :
                licenseManagerClass, "/beldetia/" + filename);
        if (is != null) {
            load(is);
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        // keys loaded so far are recorded as built-in ones
        for (Enumeration keys = licenseKeys.keys(); keys.hasMoreElements();) {
            builtInLicenseKeys.add(keys.nextElement());
        }

        // In untrusted mode the user's dot file is never read.
        if (!Environment.UNTRUSTED) {
            File dotFile = null;
            try {
                dotFile = DotfileUtil.getDotFile(filename);
                is = new FileInputStream(dotFile);
                load(is);
                try {
                    is.close();
                } catch (IOException e) {
                }
            } catch (FileNotFoundException e){

            }
        }
    }

    private void loadGroups() {
	InputStream is = Environment.getResourceAsStream(licenseManagerClass == null ?
							 (licenseManagerClass = classForName("beldetia.marvin.modules.LicenseManager")) :
							 licenseManagerClass, "/beldetia/" + LICENSE_GROUP_FILE);
	if (is != null) {
	    int len = 0;
	    byte[] b = new byte[50];
	    StringBuffer sb = new StringBuffer();

	    try {
		// The whole resource is read in 50-byte chunks before decoding, because the decoder needs
		// the complete text.
		while ((len = is.read(b)) != -1)
		    sb.append(new String(b, 0, len, "ASCII"));
		is.close();
	    } catch (IOException e) {
		// On a read error no groups are recorded, and keys still load afterwards.
		System.err.println("Could not load license groups.");
		return;
	    }
	    String encstr = new String(sb);
	    String str = megfejt(encstr);
	    // The content is a comma-separated list of name=group pairs. Each token must contain "=",
	    // and a later duplicate name overwrites an earlier one.
	    StringTokenizer st = new StringTokenizer(str, ",");
	    while (st.hasMoreTokens()) {
		String token = st.nextToken();
		int i = token.indexOf("=");
		String key = token.substring(0, i);
		String value = token.substring(i+1);
		licenseGroups.put(key, value);
	    }
	}
    }

    private void loadList() {
	// The list is loaded lazily, once. A missing resource leaves an empty list that is not
	// retried, while a read error resets it to null so the next call tries again.
	if (licenseList == null) {
	    licenseList = new Properties();
	    InputStream is = Environment.getResourceAsStream(licenseManagerClass == null ?
							     (licenseManagerClass = classForName("beldetia.marvin.modules.LicenseManager")) :
							     licenseManagerClass, "/beldetia/" + LICENSE_LIST_FILE);
	    if (is != null) {
		try {
		    licenseList.load(is);
		    is.close();
		} catch (IOException e) {
		    System.err.println("Could not load license list: " + e);
		    e.printStackTrace();
		    licenseList = null;
		}
	    }
	}
    }

    /**
     * Load licenses from stream.
     * Stream is closed on exit.
     */
    public final void load(InputStream is) {
        try {
            // Entries are merged into the existing keys, and same-named keys are overwritten.
            licenseKeys.load(new BufferedInputStream(is));
            is.close();
        } catch (IOException e) {
            System.err.println("Could not load license key file: " + DotfileUtil.getDotFile(LICENSE_KEY_FILE).getPath());
            System.err.println(e);
        }
    }


    /**
     * Save licenses in file returned by call to
     * {@link beldetia.util.DotfileUtil#getDotFile(String)
     *  getDotFile(LICENSE_KEY_FILE)}
     * if this is not untrusted mode.
     */
    public final synchronized void save() {
        // Nothing is written in untrusted mode or when no key was set or removed since the last
        // successful save.
        if (Environment.UNTRUSTED || !changed)
            return;
        Properties privateLicenseKeys = licenseKeys;
        if (!builtInLicenseKeys.isEmpty()) {
            // Built-in keys are removed from a copy, so the in-memory keys stay complete.
            privateLicenseKeys = (Properties)privateLicenseKeys.clone();
            for (Iterator it = builtInLicenseKeys.iterator(); it.hasNext();) {
                privateLicenseKeys.remove(it.next());
            }
        }
        try {
            OutputStream os = DotfileUtil.create(LICENSE_KEY_FILE);
            privateLicenseKeys.store(os, "license keys");
            os.close();
            // The flag is cleared only after a successful write, so a failed save can be retried.
            changed = false;
        } catch (IOException e) {
            throw new LicenseException("Could not save license key file: " +
                    DotfileUtil.getDotFile(LICENSE_KEY_FILE).getPath());
        }
    }

    /**
     * Remove stored license of a class.
     *
     * @param cl license provider
     */
    public final void removeLicense(Class cl) {
        removeLicense(cl.getName());
    }

    /**
     * Remove stored license of a class.
     *
     * @param clname name of the class
     */
    public final synchronized void removeLicense(String clname) {
        licenseKeys.remove(clname);
        // The map counts as changed even if no such key was stored.
        changed = true;
    }

    /**
     * Set license for a class.
     *
     * @param cl      license provider
     * @param license license key
     */
    public final void setLicense(Class cl, String license) {
        setLicense(cl.getName(), license);
    }

    /**
     * Set license for a class.
     *
     * @param clname  name of the class
     * @param license license key
     */
    public final synchronized void setLicense(String clname, String license) {
        licenseKeys.put(clname, license);
        changed = true;
    }

    /**
     * Check whether loaded licenseKeys is empty.
     *
     * @return true if licenseKeys is empty
     */
    public boolean isEmpty() {
        return licenseKeys.isEmpty();
    }

    /**
     * Get the key loaded for this license provider.
     */
    public final String getUserLicense(Class cl) {
        return getUserLicense(cl.getName());
    }

    /**
     * Get the key loaded for this license provider.
     */
    public final synchronized String getUserLicense(String clname) {
        String license = null;
        String grname = licenseGroups.getProperty(clname);
        // A key stored under the class's group takes precedence over one stored under the class
        // name.
        if (grname != null)
            license = licenseKeys.getProperty(grname);
        if (license == null)
            license = licenseKeys.getProperty(clname);
        return license;
    }

    /**
     * Verify license for a class.
     *
     * @param cl      license provider
     * @param license license key
     * @return true  if license is null, or correct license key for this class
     */
    public final boolean checkLicense(Class cl, String license) {
        return checkLicense(cl.getName(), license);
    }

    /**
     * Verify license for a class.
     *
     * @param clname  name of the class
     * @param license license key
     * @return true  if license is null, or correct license key for this class
     */
    public final synchronized boolean checkLicense(String clname,
                                                   String license) {
        // A null license passes, so register() creates no counter for it.
        if (license == null)
            return true;
        // An empty license never passes, which is what makes the two-argument register() always
        // count calls.
        if (license.length() == 0)
            return false;
	// same license for this class
        if (license.equals(licenseKeys.getProperty(clname)))
            return true;
        String grname = licenseGroups.getProperty(clname);
	// same license for this group
        if (grname != null
                && license.equals(licenseKeys.getProperty(grname)))
            return true;
        return false;
    }


    /**
     * Verify the stored license for a class. This is the license stored
     * for its group, or else the one stored for the class itself.
     *
     * @param clname name of the class
     * @return true  if correct license key for this class
     */
    public final boolean checkLicense(String clname) {
        // The stored license is compared against the list of correct keys, not against itself.
        return checkUserLicense(clname, getUserLicense(clname));
    }

    /**
     * Compare the license key provided with the necessary and correct
     * license key.
     *
     * @param clname  name of the property
     * @param userkey the key to be tested
     * @return true  if correct license key for this class and group
     */
    public final synchronized boolean checkUserLicense(String clname,
                                                       String userkey) {
        if (userkey == null)
            return false;
	loadList();
	String grname = licenseGroups.getProperty(clname);
	// The list entry for the group is looked up first, then the one for the class name.
	String name = (grname != null) ? grname : clname;
	String realkey = licenseList.getProperty(name);
	if (realkey == null) {
	    realkey = licenseList.getProperty(clname);
	    if (realkey == null)
		return false;
	}
	// Encoded list values are decoded before comparison, and unprefixed values are compared as
	// they are.
	realkey = megfejt(realkey);
	return userkey.equals(realkey);
    }


    /**
     * Checks whether the class is licensed by default, ie by license keys
     * provided within Marvin, rather than individually.
     *
     * @param clname name of the class to test.
     * @return true if this class can be used with the default license, false if
     *              an individual license is needed
     */
    public final synchronized boolean isBuiltInLicense(String clname) {
        // This is an exact key match, so a class licensed through its group is only found when its
        // own name was a bundled key.
        return builtInLicenseKeys.contains(clname);
    }

    public final synchronized String getGroup(String clname) {
        loadList();
        String grname = licenseGroups.getProperty(clname);
        // Returns the group when the list knows it, otherwise the class name when the list knows
        // that, otherwise null.
        if ((grname != null) &&
                licenseList.containsKey(grname))
            return grname;
        else {
            return (licenseList.containsKey(clname)) ? clname : null;
        }
    }


    /**
     * Given a list of names and a license key list query its group names,
     * ie. for a given key list return a map of {group name, class name list }
     */
    public final synchronized Hashtable createLicenseMap() {
	loadList();
	ArrayList tmp = new ArrayList();
	Hashtable map = new Hashtable();
	Object[] subnames = licenseGroups.keySet().toArray();
	// For each list entry, this collects every class whose group equals that entry. The result may
	// be an empty array.
	for (Enumeration names = licenseList.propertyNames(); names.hasMoreElements(); ) {
	    String name = (String)names.nextElement();
	    for (int i=0; i<subnames.length; i++)
		if (name.equals(licenseGroups.getProperty((String)subnames[i])))
		    tmp.add(subnames[i]);
	    String[] gnames = new String[tmp.size()];
	    tmp.toArray(gnames);
	    // The buffer is cleared so classes do not carry over to the next entry.
	    tmp.clear();
	    map.put(name, gnames);
	}
	return map;
    }


    /**
     * Get a license call counter's index.
     *
     * @param cl       license provider
     * @param maxCount maximum number of calls
     * @return a counter id
     */
    public final int register(Class cl, int maxCount) {
        // Passing "" instead of null means the check always fails, so a counter is always
        // assigned.
        return register(cl, "", maxCount);
    }

    /**
     * Get a license call counter's index.
     *
     * @param cl       license provider
     * @param license  license string provided by the user
     * @param maxCount maximum number of calls
     * @return a counter id or -1 if the license key is null or correct
     */
    public final int register(Class cl, String license, int maxCount) {
        return register(cl.getName(), license, maxCount);
    }

    /**
     * Get a license call counter's index.
     *
     * @param clname   license provider name
     * @param license  license string provided by the user
     * @param maxCount maximum number of calls
     * @return a counter id or -1 if the license key is null or correct
     */
    public final int register(String clname, String license, int maxCount) {
        // The application name is the part after the last dot, or the whole name when there is
        // none. For example, "a.b.MSpace" gives "MSpace".
        int k = clname.lastIndexOf(".") + 1;
        String appName = clname.substring(k);
        return register(clname, license, maxCount, appName);
    }

    /**
     * Get a license call counter's index.
     *
     * @param cl       license provider
     * @param license  license string provided by the user
     * @param maxCount maximum number of calls
     * @param appName  a name to be displayed in the exception message
     * @return a counter id or -1 if the license key is null or correct
     */
    public final synchronized int register(Class cl, String license,
                                           int maxCount, String appName) {
        return register(cl.getName(), license, maxCount, appName);
    }

    /**
     * Get a license call counter's index.
     *
     * @param clname   license provider name
     * @param license  license string provided by the user
     * @param maxCount maximum number of calls
     * @param appName  a name to be displayed in the exception message
     * @return a counter id or -1 if the license key is null or correct
     */
    public final synchronized int register(String clname, String license,
                                           int maxCount, String appName) {
        if (checkLicense(clname, license))
            return -1;

        // There is one counter per class name. A later registration reuses it, keeping its count
        // and its first limit and name. Counters are never removed, so indices stay valid.
        for (int i = callCounters.size() - 1; i >= 0; i--) {
            CallCounter c = (CallCounter)callCounters.elementAt(i);
            if (c.clname.equals(clname))
                return i;
        }
        callCounters.addElement(new CallCounter(clname, appName, maxCount));
        return callCounters.size() - 1;
    }

    /**
     * Throws an exception if the maximum call limit has been reached
     *
     * @throws LicenseException on maximum call limit exceeded
     */
    public final void call(int index) throws LicenseException {
        // -1 is the index register() returns for a valid or null license, and it is never counted.
        if (index == -1)
            return;
        CallCounter cc = (CallCounter)callCounters.elementAt(index);
        cc.call();
    }

    /**
     * Throws an exception if the maximum call limit has been reached
     *
     * @throws LicenseException on maximum call limit exceeded
     */
    public final void call(int index, int count) throws LicenseException {
        if (index == -1)
            return;
        CallCounter cc = (CallCounter)callCounters.elementAt(index);
        cc.call(count);
    }


    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // This turns the checked lookup failure into an Error, so the field initialisation
            // needs no handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Call counters
     */
    class CallCounter {
        private String clname = null;
        private String appName = null;
        private int maxCount = 0;
        private int counter = 0;

        public CallCounter(String clname, String appName, int maxCount) {
            this.clname = clname;
            this.appName = appName;
            this.maxCount = maxCount;
        }

        private String getExceptionMessage() {
            return "No valid license key has been found for " + appName + ".\n" +
                    "The maximal number of calls (" + maxCount + ") without a" +
                    " license key has been reached.\n" + LICENSE_CONTACT;
        }

        public void call() throws LicenseException {
            call(1);
        }

        public synchronized void call(int count) throws LicenseException {
            // The counter stops growing once past the limit, so repeated calls cannot overflow it.
            // With maxCount 3, calls 1-3 pass, and the 4th and every later call throws. With
            // maxCount 0, the first call throws.
            if (counter <= maxCount)
                counter += count;

            if (counter > maxCount)
                throw new LicenseException(getExceptionMessage());
        }
    }
}
