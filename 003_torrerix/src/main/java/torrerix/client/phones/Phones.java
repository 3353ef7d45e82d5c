/*
 * Loads phone specifications from CSV text whose first row is a header, turning each following
 * record into a PhoneStats in file order. Columns are looked up by the header names held in the
 * constants, so the order of columns in the file does not matter.
 */
package torrerix.client.phones;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class Phones {

	static final String NAME = "PHONE";
	static final String OS = "OPERATING SYSTEM";
	static final String SIZE = "PHYSICAL SIZE";
	static final String WIDTH = "WIDTH PX";
	static final String HEIGHT = "HEIGHT PX";
	static final String PER_INCH = "PX PER INCH";
	private List<PhoneStats> phoneStats = new ArrayList<>();

	public Phones(InputStream input) throws IOException {
		// Closing the reader at the end of the block also closes the caller's stream.
		try (Reader r = new InputStreamReader(input);
				CSVParser p = new CSVParser(r, CSVFormat.DEFAULT.withHeader())) {
			for (CSVRecord record : p) {
				// The operating system cell must spell an enum constant exactly, such as Android.
				// Other text, a missing column, or a size or pixel cell that is not a number
				// throws and aborts the whole load.
				phoneStats.add(new PhoneStats(
						record.get(NAME),
						PhoneStats.OperatingSystem.valueOf(record.get(OS)),
						Float.parseFloat(record.get(SIZE)),
						Integer.parseInt(record.get(WIDTH)),
						Integer.parseInt(record.get(HEIGHT)),
						Integer.parseInt(record.get(PER_INCH))
						));
			}
		}
	}

	public List<PhoneStats> getPhoneStats() {
		return phoneStats;
	}
}
