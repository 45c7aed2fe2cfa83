/*
 * Writes result rows through one prepared SQL statement. setInt and setFloat bind the next
 * parameter, starting at 1, and writeln executes the statement and starts again at parameter 1, so
 * a row's values must come in the order of the statement's placeholders. The process methods bind
 * fixed positions instead, and header calls write nothing.
 */
package beldetia.stat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ResultDBWriter implements ResultProcessor {
	PreparedStatement pstmt;
	int index = 0;
	int col = 0;
	long start = System.currentTimeMillis();

	ResultDBWriter(Connection conn, String sql) throws SQLException {
		pstmt = conn.prepareStatement(sql);
	}
	public void printHeader(boolean printCentroid) {
	}
	public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) throws SQLException {
		pstmt.setInt(1, id);
		pstmt.setInt(2, clusterid);
		// The centroid flag is stored as 1 or 0 in the third parameter.
		if(centroid)
			pstmt.setInt(3, 1);
		else
			pstmt.setInt(3, 0);
		pstmt.executeUpdate();
	}
	public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
		pstmt.setInt(1, id);
		pstmt.setInt(2, clusterid);
		pstmt.executeUpdate();
	}

	public void setInt(int value) throws SQLException {
		pstmt.setInt(++col, value);
	}
	public void setFloat(float value) throws SQLException {
		pstmt.setFloat(++col, value);
	}

	public void writeln() throws SQLException {
		pstmt.executeUpdate();
		col = 0;
	}
	public void writeHeader(String line) {
	}

	/**
	 * The statement is closed only when the object is finalized.
	 */
	protected void finalize() {
		try {
			pstmt.close();
		}
		catch(SQLException exc) { exc.printStackTrace(); }
	}
}
