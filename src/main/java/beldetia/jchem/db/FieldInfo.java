package beldetia.jchem.db;

/**
 * The name and the database type name of one column of a table.
 */
public class FieldInfo {
    private final String name;
    private final String typeName;

    /**
     * Both fields are final and set only here.
     */
    public FieldInfo(String name, String typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }
}
