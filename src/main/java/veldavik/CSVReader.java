package veldavik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads a tab-separated file whose first line names the columns, as ScriptLogger writes it.
 * A field in double quotes loses them.
 */
public class CSVReader {
	/**
	 * Stays empty until the first non-blank line is read; that line becomes the header.
	 */
	private String[] columns = new String[0];
	private List<String> rows = new ArrayList<String>();
	private int nextRow = 0;

	public CSVReader(String filename) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Blank lines are skipped everywhere, so one never becomes the header or an empty
				// row.
				if (line.trim().length() == 0) {
					continue;
				}
				if (columns.length == 0) {
					columns = line.split("\t");
				} else {
					rows.add(line);
				}
			}
		} finally {
			in.close();
		}
	}

	public boolean hasNext() {
		return nextRow < rows.size();
	}

	/**
	 * @return Properties - the next row, each field under its column's name
	 */
	public Properties next() {
		// String.split drops trailing empty strings, so empty fields at the end of a row are left
		// unset.
		String[] fields = rows.get(nextRow++).split("\t");
		Properties row = new Properties();
		// A row shorter than the header leaves the remaining names unset; fields beyond the header
		// are dropped.
		for (int i = 0; i < columns.length && i < fields.length; i++) {
			row.setProperty(unquote(columns[i]), unquote(fields[i]));
		}
		return row;
	}

	private static String unquote(String field) {
		// At least two characters, so a lone quote is kept as it is.
		if (field.length() >= 2 && field.startsWith("\"") && field.endsWith("\"")) {
			return field.substring(1, field.length() - 1);
		}
		return field;
	}
}
