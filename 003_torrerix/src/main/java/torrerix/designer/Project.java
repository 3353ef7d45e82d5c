/*
 * Holds a project as one zip file: a design.json entry with the Jackson-serialised Design, and
 * every other entry kept as raw bytes in a name-to-bytes map. load refills the map from the file
 * and save writes the design, then the map, back out. The getters return the fields themselves, so
 * entries put into the returned map are written by the next save.
 */
package torrerix.designer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import torrerix.design.Design;
import torrerix.design.DesignTyping;

/**
 * This is a project bean. It hold all the information for a project and its
 * assets.
 */
public class Project {
	private File projectFile;
	private Design design = new Design();
	private Map<String, byte[]> files = new HashMap<String, byte[]>();

	public Project(File projectFile) {
		this.projectFile = projectFile;
	}

	public void load() throws IOException {
		// Assets from an earlier load are dropped first; the design is replaced only when the zip
		// holds a design.json entry, otherwise the previous one stays.
		files.clear();

		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(projectFile));
		try {
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			byte[] buffer = new byte[16384];
			while (zipEntry != null) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int len;
				// read returns -1 at the end of the current entry, so each entry is copied in
				// reads of at most 16384 bytes into its own stream; an empty entry gives an empty
				// array.
				while ((len = zipInputStream.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, len);
				}
				byteArrayOutputStream.close();
				if ("design.json".equals(zipEntry.getName())) {
					ObjectMapper objectMapper = new ObjectMapper();
					objectMapper.setDefaultTyping(new DesignTyping());
					// JSON properties that Design does not know are ignored instead of failing the
					// load.
					objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					design = objectMapper.readValue(byteArrayOutputStream.toByteArray(), Design.class);
				} else {
					// A repeated entry name keeps the last entry's bytes.
					files.put(zipEntry.getName(), byteArrayOutputStream.toByteArray());
				}
				zipEntry = zipInputStream.getNextEntry();
			}
		} finally {
			zipInputStream.close();
		}
	}

	public void save() throws IOException {
		// The version is bumped before writing, so each call raises it by one, say 3 to 4, even
		// when the write then fails.
		design.setVersionNumber(design.getVersionNumber() + 1);

		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
		byte[] designBytes = objectMapper.writeValueAsBytes(design);
		// Opening the stream truncates any existing file before the entries are written.
		ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(projectFile));
		try {
			ZipEntry zipEntry = new ZipEntry("design.json");
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(designBytes);
			zipOutputStream.closeEntry();
			for (String file : files.keySet()) {
				zipEntry = new ZipEntry(file);
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(files.get(file));
				zipOutputStream.closeEntry();
			}
		} finally {
			zipOutputStream.close();
		}
	}

	public File getProjectFile() {
		return projectFile;
	}

	public void setProjectFile(File projectFile) {
		this.projectFile = projectFile;
	}

	public Map<String, byte[]> getFiles() {
		return files;
	}

	public void setFiles(Map<String, byte[]> files) {
		this.files = files;
	}

	public Design getDesign() {
		return design;
	}

	public void setDesign(Design design) {
		this.design = design;
	}

	@Override
	public String toString() {
		return design.getName();
	}
}
