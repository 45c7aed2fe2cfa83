package beldetia.stat;

import java.sql.SQLException;

/**
 * Receives the results of a comparison row by row: values in column order, then writeln.
 */
public interface ResultProcessor {
	void writeHeader(String line);

	void setInt(int value) throws SQLException;

	void setFloat(float value) throws SQLException;

	/**
	 * Ends the current row; call it after every column value of the row is set.
	 */
	void writeln() throws SQLException;
}
