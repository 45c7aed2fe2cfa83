/*
 * Writes result rows as tab-separated text on a PrintStream. setInt and setFloat print a tab
 * before every value except the first of a row, tracked by col, and writeln ends the line and
 * resets the count. Header lines are printed exactly as given.
 */
package beldetia.stat;

import java.io.PrintStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ResultPrintStream implements ResultProcessor {
	protected PrintStream ps = null;
	protected int index = 0;
	protected int col = 0;
	/**
	 * With formatting on, 0.5f prints as 0.5000 and 12.34567f as 12.3457.
	 */
	protected NumberFormat nf = new DecimalFormat("#0.0000");
	protected boolean isFormating = true;
	protected long start = System.currentTimeMillis();

	ResultPrintStream(PrintStream ps) {
		this.ps = ps;
	}

	public void setFormating(boolean isFormating) {
		this.isFormating = isFormating;
	}
	public void printHeader(boolean printCentroid) {
		ps.println("id"+"\t"+"clid"+(printCentroid ? ("\t"+"centr"):""));
	}

	public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException {
		// Rows that are not centroids still end with a tab after the cluster id.
		ps.println(id+"\t"+clusterid+"\t"+(centroid? ("@"):""));
	}
	public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
		ps.println(id+"\t"+clusterid);
	}
	public void setInt(int value) throws SQLException {
		if(col++ > 0)
			ps.print("\t");
		ps.print(value);
	}

	public void setFloat(float value) throws SQLException {
		if(col++ > 0)
			ps.print("\t");

		if(isFormating)
			ps.print(nf.format(value));
		else
			ps.print(value);
	}
	public void writeln() throws SQLException {
		ps.println();
		col = 0;
	}

	public void writeHeader(String line) {
		ps.println(line);
	}
}
