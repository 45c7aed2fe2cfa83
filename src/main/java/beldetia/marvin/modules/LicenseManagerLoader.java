/*
 * Routes callback requests by method name to the shared LicenseManager: one returns the singleton,
 * two edit stored licenses and return null, one checks a stored license, and unknown names also
 * yield null.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

public class LicenseManagerLoader implements CallbackIface {
    public Object callback(String method, Object argument) {
	if (method.equals("currentLicenseManager")) {
	    return LicenseManager.get();
	} else if (method.equals("setLicense")) {
	    // The argument must be an Object array of manager, class name, then key; the change stays
	    // in memory until save is called.
	    Object[] args = (Object[])argument;
	    LicenseManager lm = (LicenseManager)args[0];
	    String name = (String)args[1];
	    String key = (String)args[2];
	    lm.setLicense(name, key); 
	} else if (method.equals("removeLicense")) {
	    Object[] args = (Object[])argument;
	    LicenseManager lm = (LicenseManager)args[0];
	    String name = (String)args[1];
	    lm.removeLicense(name); 
	} else if (method.equals("checkLicense")) {
	    // Uses the key stored for the class's group, falling back to the class's own key.
	    boolean b =  LicenseManager.get().checkLicense((String)argument);
	    return new Boolean(b);
	}
	return null;
    } 
}
