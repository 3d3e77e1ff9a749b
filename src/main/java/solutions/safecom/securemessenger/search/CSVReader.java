/*
 * Subclass of the opencsv reader that adds only a constructor, so callers use the package's own
 * name.
 */
package solutions.safecom.securemessenger.search;

import java.io.Reader;

/**
 * Reads the countries.csv asset one row at a time with readNext(), which returns null at the end.
 */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

	public CSVReader(Reader reader) {
		super(reader);
	}
}
