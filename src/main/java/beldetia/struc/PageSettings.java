package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Class for storing and manipulating paging information.
 */
public class PageSettings implements Externalizable {
    /**
     * Any change to the fields or their order in writeExternal/readExternal breaks compatibility
     * with data written earlier, so this value must change with it.
     */
    static final long serialVersionUID = -7674028514396457694L;

    private boolean enabled = false;
    private int selectedPage =  0;
    private int columnCount = 1;
    private int rowCount = 1;
    /**
     * Height and the top and bottom margins default to negative values, while width and the left
     * and right margins are positive; reset() repeats these numbers and must be kept in step with
     * them.
     */
    private double width = 26.308333333333334;
    private double height = -40.65833333333334;
    private double leftMargin = 4.2;
    private double rightMargin = 4.2;
    private double topMargin = -4.2;
    private double bottomMargin = -4.2;
    /**
     * Each instance gets its own point; readExternal writes into this object rather than replacing
     * it.
     */
    private DPoint3 upperLeftPoint = new DPoint3(-12.425, 10.091666666666667, 0);

    /**
     * Get a clone
     */
    public Object clone() {
        PageSettings newPageSettings = new PageSettings();
        newPageSettings.enabled = enabled;
        newPageSettings.selectedPage = selectedPage;
        newPageSettings.columnCount = columnCount;
        newPageSettings.rowCount = rowCount;
        newPageSettings.width = width;
        newPageSettings.height = height;
        newPageSettings.leftMargin = leftMargin;
        newPageSettings.rightMargin = rightMargin;
        newPageSettings.topMargin = topMargin;
        newPageSettings.bottomMargin = bottomMargin;
        // A new DPoint3 is built so the clone and the original never share one mutable point; all
        // other fields are primitives.
        newPageSettings.upperLeftPoint = new DPoint3(upperLeftPoint.x, upperLeftPoint.y, upperLeftPoint.z);
        return newPageSettings;
    }

    /**
     * Returns selected page
     */
    public int getSelectedPage() {
        return selectedPage;
    }

    /**
     * Sets selected page
     */
    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }

    /**
     * Returns the number of pages in horizontal direction
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Sets the number of pages in horizontal direction
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
    
    /**
     * Returns the number of pages in vertical direction
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Sets the number of pages in vertical direction
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Returns the height of a single page
     */
    public double getHeight() {
        return height;
    }

    /**
     * Sets the height of a single page
     */
    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Returns the upper left point of the page array
     */
    public DPoint3 getUpperLeftPoint() {
        // Returns the stored point itself, so changing it changes these settings.
        return upperLeftPoint;
    }

    /**
     * Sets the upper left point of the page array
     */
    public void setUpperLeftPoint(DPoint3 upperLeftPoint) {
        // Keeps the given reference without copying it.
        this.upperLeftPoint = upperLeftPoint;
    }

    /**
     * Returns the width of a single page
     */
    public double getWidth() {
        return width;
    }

    /**
     * Sets the width of a single page
     */
    public void setWidth(double pageWidth) {
        this.width = pageWidth;
    }

    /**
     * Is multi page array enabled?
     * @return true or false
     */
    public boolean isMultiPageEnabled() {
        // Both counts must be positive as well as the flag set; with columnCount 0 this is false
        // even when enabled.
        return getColumnCount() > 0 && getRowCount() > 0 && enabled;
    }

    /**
     * Is this PageSettings object enabled?
     * @return true or false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set this PageSettings object enabled or disable
     * @param enabled true or false
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the bottom
     */
    public double getBottomMargin() {
        return bottomMargin;
    }

    /**
     * @param bottom the bottom to set
     */
    public void setBottomMargin(double bottom) {
        this.bottomMargin = bottom;
    }

    /**
     * @return the left
     */
    public double getLeftMargin() {
        return leftMargin;
    }

    /**
     * @param left the left to set
     */
    public void setLeftMargin(double left) {
        this.leftMargin = left;
    }

    /**
     * @return the right
     */
    public double getRightMargin() {
        return rightMargin;
    }

    /**
     * @param right the right to set
     */
    public void setRightMargin(double right) {
        this.rightMargin = right;
    }

    /**
     * @return the top
     */
    public double getTopMargin() {
        return topMargin;
    }

    /**
     * @param top the top to set
     */
    public void setTopMargin(double top) {
        this.topMargin = top;
    }

    /**
     * Reading externalized page settings
     * @param in the object input
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads must follow exactly the order and types written by writeExternal: boolean, three
        // ints, six doubles, then the point.
        this.enabled = in.readBoolean();
        this.selectedPage = in.readInt();
        this.columnCount = in.readInt();
        this.rowCount = in.readInt();
        this.width = in.readDouble();
        this.height = in.readDouble();
        this.leftMargin = in.readDouble();
        this.rightMargin = in.readDouble();
        this.topMargin = in.readDouble();
        this.bottomMargin = in.readDouble();
        // Fills the existing point in place, so any holder of the object returned by
        // getUpperLeftPoint sees the read values.
        this.upperLeftPoint.readExternal(in);
    }

    /**
     * Externalizing page settings
     * @param out the object output
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // This order is the stream format; readExternal must mirror any change.
        out.writeBoolean(this.enabled);
        out.writeInt(this.selectedPage);
        out.writeInt(this.columnCount);
        out.writeInt(this.rowCount);
        out.writeDouble(this.width);
        out.writeDouble(this.height);
        out.writeDouble(this.leftMargin);
        out.writeDouble(this.rightMargin);
        out.writeDouble(this.topMargin);
        out.writeDouble(this.bottomMargin);
        this.upperLeftPoint.writeExternal(out);
    }

    /**
     * Reset the page settings
     */
    public void reset() {
        // upperLeftPoint is left as it is; only the scalar fields go back to their initial values.
        enabled = false;
        selectedPage =  0;
        columnCount = 1;
        rowCount = 1;
        width = 26.308333333333334;
        height = -40.65833333333334;
        leftMargin = 4.2;
        rightMargin = 4.2;
        topMargin = -4.2;
        bottomMargin = -4.2;        
    }
}
