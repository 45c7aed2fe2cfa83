/*
 * Holds one user parameter declaration read from a UserParam element: its name, its type, whether
 * it is mandatory or multiple, and an optional default. The shorter constructors chain to the full
 * one and fill the missing values with false and null.
 */
package beldetia.jep;

public class UserParam {
    String name = null;
    String type = null;
    Object defval = null;
    boolean mandatory = false;
    boolean multiple = false;


    UserParam(String name, String type) {
        this(name, type, false, false);
    }


    UserParam(String name, String type, boolean mandatory) {
        this(name, type, mandatory, false);
    }


    UserParam(String name, String type, boolean mandatory, boolean multiple) {
        this(name, type, mandatory, multiple, null);
    }


    UserParam(String name, String type, boolean mandatory, boolean multiple, Object defval) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
        this.multiple = multiple;
        this.defval = defval;
    }


    public String getName() {
        return name;
    }


    public String getType() {
        return type;
    }


    public boolean isMandatory() {
        return mandatory;
    }


    public boolean isMultiple() {
        return multiple;
    }


    public Object getDefaultValue() {
        return defval;
    }


    /**
     * A flag is printed only when true and otherwise leaves a single space; for example, name "n",
     * type "int", mandatory only and no default give "Name=n; Type=int; Mandatory  ".
     */
    public String toString() {
        return "Name=" + name + "; Type=" + type +
               "; " + (mandatory ? "Mandatory " : " ") + (multiple ? "Multiple " : " ") +
               ((defval != null) ? ("Default=" + defval) : "");
    }

}
