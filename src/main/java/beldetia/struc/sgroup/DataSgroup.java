package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * DataSgroup holds data from a data Sgroup present in an MDL .mol or .sdf file.
 */
public class DataSgroup extends Sgroup {

    /**
     * Fields are transient and written by hand in writeObject, so this UID stays fixed while the
     * byte layout is versioned by the leading byte instead.
     */
    private static final long serialVersionUID = -3132191586564122343L;

    public static final int DT_UNSPEC = 0;
    public static final int DT_FORMATTED = 1;
    public static final int DT_NUMERIC = 2;
    public static final int DT_TEXT = 3;

    /**
     * Sentinel for displayedLines; hasBrackets returns false only for this exact value.
     */
    public static final int HIDDEN = -2;

    /**
     * The name of the data item.
     */
    private transient String fieldName;

    /**
     * The type of the data item.
     *
     * @see DataSgroup#DT_UNSPEC
     * @see DataSgroup#DT_FORMATTED
     * @see DataSgroup#DT_NUMERIC
     * @see DataSgroup#DT_TEXT
     */
    private transient int fieldType;

    /**
     * The units (for numeric data items).
     */
    private transient String units;

    private transient String queryCode;
    private transient String queryOp;

    /**
     * X coordinate of the data item display position.
     */
    private transient double xCoordinate;

    /**
     * Y coordinate of the data item display position.
     */
    private transient double yCoordinate;

    /**
     * Indicates an explicitly specified display position.
     */
    private transient boolean dataDetached = true;

    /**
     * <code>true</code> if amount includes units.
     */
    private transient boolean unitDisplayed = false;

    /**
     * Indicates if coordinates are absolute or relative to the middle point of the atoms.
     */
    private transient boolean absolutePlacement = true;

    /**
     * Specifies the number of displayed characters.
     */
    private transient int displayedChars;

    /**
     * Specifies the number of displayed lines. If this value is
     * <code>HIDDEN</code>, no brackets are drawn.
     */
    private transient int displayedLines;

    private transient char tag = ' ';

    private transient int pos;

    /**
     * The lines of the field data.
     *
     * @see DataSgroup#setData
     */
    private transient Vector dataLines;
    /**
     * Reused scratch buffer for getLineOnScreen, so a returned line must be copied with toString
     * before the next call; not shared safely between threads.
     */
    private StringBuffer sb;


    public DataSgroup(Molecule parent) {
        // The second argument is passed to the Sgroup constructor; its meaning is defined there.
        super(parent, 10);
        dataLines = new Vector();
    }

    public DataSgroup(DataSgroup sg, Molecule mol, Sgroup psg) {
        super(sg, mol, psg);
        fieldName = sg.fieldName;
        fieldType = sg.fieldType;
        units = sg.units;
        queryCode = sg.queryCode;
        queryOp = sg.queryOp;
        xCoordinate = sg.xCoordinate;
        yCoordinate = sg.yCoordinate;
        dataDetached = sg.dataDetached;
        unitDisplayed = sg.unitDisplayed;
        absolutePlacement = sg.absolutePlacement;
        displayedChars = sg.displayedChars;
        displayedLines = sg.displayedLines;
        tag = sg.tag;
        pos = sg.pos;
        // The Vector is copied, so editing the data of a clone leaves the source Sgroup's.
        dataLines = (Vector) sg.dataLines.clone();
    }


    public Sgroup cloneSgroup(Molecule mol, Sgroup psg) {
        return new DataSgroup(this, mol, psg);
    }


    /**
     * <code>getFieldName</code>
     *
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the <i>FIELDNAME</i> of the data Sgroup.
     * @param nameP the value of the <i>FIELDNAME</i>.
     */
    public void setFieldName(String nameP) {
        fieldName = nameP;
    }

    /**
     * <code>getFieldType</code>
     *
     * @see DataSgroup#DT_UNSPEC
     * @see DataSgroup#DT_NUMERIC
     * @see DataSgroup#DT_FORMATTED
     * @see DataSgroup#DT_TEXT
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * Sets the <i>FIELDTYPE</i> of the data Sgroup.
     * @param typeP the value of the <i>FIELDTYPE</i>.
     * @see DataSgroup#DT_UNSPEC
     * @see DataSgroup#DT_NUMERIC
     * @see DataSgroup#DT_FORMATTED
     * @see DataSgroup#DT_TEXT
     */
    public void setFieldType(int typeP) {
        fieldType = typeP;
    }

    /**
     * Sets the <i>FIELDTYPE</i> of the data Sgroup.
     * @param ft the type of the data item: one "N"(<i>numeric</i>), "F"(<i>formatted</i>)
     * or "T" (<i>text</i>).
     */
    public void setFieldType(String ft) {
        // Null and any string other than "F", "T" or "N" leave the current type unchanged;
        // DT_UNSPEC cannot be set this way.
        if (ft != null) {
            if (ft.equals("F")) {
                setFieldType(DataSgroup.DT_FORMATTED);
            } else if (ft.equals("T")) {
                setFieldType(DataSgroup.DT_TEXT);
            } else if (ft.equals("N")) {
                setFieldType(DataSgroup.DT_NUMERIC);
            }
        }
    }


    /**
     * <code>getUnits</code>
     *
     * @return a <code>String</code> value
     */
    public String getUnits() {
        return units;
    }

    /**
     * Sets the <i>UNITS</i> of the data Sgroup.
     * @param unitsP the value of the <i>UNITS</i>.
     */
    public void setUnits(String unitsP) {
        units = unitsP;
    }


    /**
     * <code>getQueryCode</code>
     *
     * @return a <code>String</code> value
     */
    public String getQueryCode() {
        return queryCode;
    }

    /**
     * Sets the <i>QUERYCODE</i> of the data Sgroup.
     * @param queryCodeP the value of the <i>QUERYCODE</i>.
     */
    public void setQueryCode(String queryCodeP) {
        queryCode = queryCodeP;
    }


    /**
     * <code>getQueryOp</code>
     *
     * @return a <code>String</code> value
     */
    public String getQueryOp() {
        return queryOp;
    }

    /**
     * Sets the <i>QUERYOP</i> of the data Sgroup.
     * @param queryOpP the value of the <i>QUERYOP</i>.
     */
    public void setQueryOp(String queryOpP) {
        queryOp = queryOpP;
    }


    /**
     * <code>getX</code>
     *
     * @return a <code>double</code> value
     */
    public double getX() {
        return xCoordinate;
    }

    /**
     * Sets the X coordinate of the data item display position.
     * @param x the value of the X coordinate.
     */
    public void setX(double x) {
        xCoordinate = x;
    }

    /**
     * <code>getY</code>
     *
     * @return a <code>double</code> value
     */
    public double getY() {
        return yCoordinate;
    }

    /**
     * Sets the Y coordinate of the data item display position.
     * @param y the value of the Y coordinate.
     */
    public void setY(double y) {
        yCoordinate = y;
    }

    public void setAbsoluteXY(DPoint3 p) {
        setAbsoluteXY(p.x, p.y);
    }

    public void setAbsoluteXY(double x, double y) {
        // Setting a position always marks the data as explicitly placed.
        dataDetached = true;
        if (absolutePlacement) {
            xCoordinate = x;
            yCoordinate = y;
        } else {
            DPoint3 origin = new DPoint3();
            getPlacementOrigin(origin);
            xCoordinate = x - origin.x;
            yCoordinate = y - origin.y;
        }
    }

    /**
     * Inverse of setAbsoluteXY: the origin is (0,0) for absolute placement, otherwise the atoms'
     * centre.
     */
    public DPoint3 getAbsoluteXY() {
        DPoint3 p = new DPoint3();
        getPlacementOrigin(p);
        p.x += xCoordinate;
        p.y += yCoordinate;
        return p;
    }

    public void getPlacementOrigin(DPoint3 p) {
        if (isAbsolutePlacement()) {
            p.z = 0.0;
            p.y = 0.0;
            p.x = 0.0;
        } else {
            getObjectsMiddle(p);
        }
    }

    /**
     * Averages only x and y of the Sgroup atoms; z is left 0. With no atoms the result is (0,0)
     * rather than a division by zero.
     */
    public void getObjectsMiddle(DPoint3 p) {
        p.z = 0.0;
        p.y = 0.0;
        p.x = 0.0;

        int nAtoms = getAtomCount();

        for (int i = 0; i < nAtoms; i++) {
            MolAtom ma = getAtom(i);
            p.x += ma.getX();
            p.y += ma.getY();
        }
        if (nAtoms != 0) {
            p.x /= nAtoms;
            p.y /= nAtoms;
        }
    }

    /**
     * <code>isDataDetached</code>
     *
     * @return a <code>boolean</code> value
     */
    public boolean isDataDetached() {
        return dataDetached;
    }

    /**
     * <code>setDataDetached</code>
     *
     * @param b a <code>boolean</code> value
     */
    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }


    /**
     * <code>isAbsolutePlacement</code>
     *
     * @return a <code>boolean</code> value
     */
    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    /**
     * <code>setAbsolutePlacement</code>
     *
     * @param b a <code>boolean</code> value
     */
    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }


    /**
     * <code>getDisplayedChars</code>
     *
     * @return an <code>int</code> value
     */
    public int getDisplayedChars() {
        return displayedChars;
    }

    /**
     * <code>setDisplayedChars</code>
     *
     * @param chars an <code>int</code> value
     */
    public void setDisplayedChars(int chars) {
        displayedChars = chars;
    }

    /**
     * <code>getDisplayedLines</code>
     *
     * @return an <code>int</code> value
     */
    public int getDisplayedLines() {
        return displayedLines;
    }

    /**
     * <code>setDisplayedLines</code>
     *
     * @param lines an <code>int</code> value
     */
    public void setDisplayedLines(int lines) {
        displayedLines = lines;
    }


    /**
     * <code>getTag</code>
     *
     * @return a <code>char</code> value
     */
    public char getTag() {
        return tag;
    }

    /**
     * <code>setTag</code>
     *
     * @param c a <code>char</code> value
     */
    public void setTag(char c) {
        tag = c;
    }


    /**
     * <code>getPos</code>
     *
     * @return an <code>int</code> value
     */
    public int getPos() {
        return pos;
    }

    /**
     * <code>setPos</code>
     *
     * @param p an <code>int</code> value
     */
    public void setPos(int p) {
        pos = p;
    }


    /**
     * Returns the field data as a client-side editable string.
     * Use <code>setData()</code> when done editing to submit the changes.
     * @return a <code>String</code> object containing the content.
     * @see DataSgroup#setData
     */
    public String getData() {
        return glueData(dataLines);
    }

    /**
     * A single line is returned as is, so no separator is added; with n lines the result has n-1
     * newlines.
     */
    private String glueData(Vector dataLines) {
        if (dataLines.size() == 0) {
            return "";
        }
        if (dataLines.size() == 1) {
            return (String) dataLines.elementAt(0);
        }

        StringBuffer sb = new StringBuffer(50 * dataLines.size());
        for (int i = 0; i < dataLines.size(); i++) {
            String s = (String) dataLines.elementAt(i);
            sb.append(s);
            sb.append('\n');
        }
        // Safe because at least two lines were appended, so the buffer ends with a newline.
        sb.setLength(sb.length() - 1); // we don't need the last '\n'
        return sb.toString();
    }

    /**
     * Sets the data of the data Sgroup.
     * @param s the new data text.
     */
    public void setData(String s) {
        parseLines(s);
    }

    /**
     * Splits on '\n' only, so "\r" stays in the line text. A trailing newline yields a final empty
     * line, and the empty string yields one empty line, never zero lines. A null s throws.
     */
    private void parseLines(String s) {
        // dataLines is transient, so it is still null when readObject calls setData during
        // deserialization.
        if (dataLines == null) {
            dataLines = new Vector();
        }
        dataLines.removeAllElements();
        int bol = 0;
        int eol = s.indexOf('\n', bol);
        while (eol != -1) {
            dataLines.addElement(s.substring(bol, eol));
            bol = eol + 1;
            eol = s.indexOf('\n', bol);
        }
        eol = s.length();
        dataLines.addElement(s.substring(bol, eol));
    }


    public int getDataLineCount() {
        return dataLines.size();
    }

    public String getDataLine(int i) {
        return (String) dataLines.elementAt(i);
    }

    public void setDataLine(int i, String line) {
        dataLines.setElementAt(line, i);
    }

    public void addDataLine(String line) {
        dataLines.addElement(line);
    }


    /**
     * Builds display line i. Out-of-range i gives "". Line 0 gets the "tag=" and queryOp prefixes
     * and optional units; the last shown line gets "..." when lines are cut off, unless already
     * truncated by width.
     */
    public String getLineOnScreen(int i) {
        if (sb == null) {
            sb = new StringBuffer(300);
        }

        int lineCount = getDataLineCount();
        int displayedLines = getDisplayedLines();
        boolean needDots = false;
        boolean hasDots = false;

        sb.setLength(0);

        if (getDataLineCount() <= i) {
            return sb.toString();
        }

        sb.append(getDataLine(i));

        // Zero means no line limit. HIDDEN is negative, so lineCount > displayedLines also holds
        // for it and no line 0 to -1 matches.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
            needDots = true;
        }

        // Zero means no width limit. The character cut is applied before prefixes and units are
        // added, so those are never truncated.
        if (getDisplayedChars() != 0 && sb.length() > getDisplayedChars()) {
            sb.setLength(Math.max(0, getDisplayedChars()));
            sb.append("...");
            hasDots = true;
        }

        if (i == 0) {
            char tag = getTag();
            if (tag != ' ') {
                // Insert order is reversed because each insert goes at index 0: result "T=text",
                // then "op T=text".
                sb.insert(0, '=');
                sb.insert(0, tag);
            }
            String queryOp = getQueryOp();
            if (queryOp != null) {
                sb.insert(0, ' ');
                sb.insert(0, queryOp);
            }
            String units = getUnits();
            if (isUnitDisplayed() && units != null) {
                sb.append(' ');
                sb.append(units);
            }
        }
        if (i == lineCount - 1 && needDots && !hasDots) {
            sb.append("...");
        }
        return sb.toString();
    }


    public boolean hasBrackets() {
        return this.displayedLines != HIDDEN;
    }

    /**
     * Label for the bracket: "n/a" with no data, the first line with "..." when there are more
     * lines. A null fieldName prints as "null".
     */
    public String getSubscript() {
        String dataLabel;
        if (dataLines.size() == 0) {
            dataLabel = "n/a";
        } else if (dataLines.size() == 1) {
            dataLabel = (String) (dataLines.elementAt(0));
        } else {
            dataLabel = dataLines.elementAt(0) + "...";
        }
        return queryOp != null ?
                fieldName + " " + queryOp + " " + dataLabel :
                fieldName + " = " + dataLabel;
    }

    /**
     * The parent Molecule has been transformed by the 3D transform <code>t</code>.
     * The data display position is transformed accordingly.
     * @param t the transform.
     */
    protected void transformByParent(CTransform3D t, boolean incg) {
        // Only the stored x and y are transformed, whether they hold an absolute position or an
        // offset; the second parameter is not used.
        DPoint3 p = new DPoint3();
        p.x = getX();
        p.y = getY();
        p.z = 0.0;
        t.transform(p);
        setX(p.x);
        setY(p.y);
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Format version byte; readObject rejects anything above 0. Field order here must match
        // readObject exactly.
        oos.writeByte(0);

        oos.writeBoolean(absolutePlacement);
        // Lines are stored as one newline-joined string, so the line count round-trips except that
        // zero lines come back as one empty line.
        oos.writeObject(getData());
        oos.writeBoolean(dataDetached);
        oos.writeInt(displayedChars);
        oos.writeInt(displayedLines);
        oos.writeObject(fieldName);
        oos.writeInt(fieldType);
        oos.writeInt(pos);
        oos.writeObject(queryCode);
        oos.writeObject(queryOp);
        oos.writeChar(tag);
        oos.writeBoolean(unitDisplayed);
        oos.writeObject(units);
        oos.writeDouble(xCoordinate);
        oos.writeDouble(yCoordinate);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize data Sgroup with future version (" +
                    version + ")");
        }

        absolutePlacement = ois.readBoolean();
        setData((String) ois.readObject());
        dataDetached = ois.readBoolean();
        displayedChars = ois.readInt();
        displayedLines = ois.readInt();
        fieldName = (String) ois.readObject();
        fieldType = ois.readInt();
        pos = ois.readInt();
        queryCode = (String) ois.readObject();
        queryOp = (String) ois.readObject();
        tag = ois.readChar();
        unitDisplayed = ois.readBoolean();
        units = (String) ois.readObject();
        xCoordinate = ois.readDouble();
        yCoordinate = ois.readDouble();
    }
}
