/*
 * Loads and saves a project archive: a zip holding design.json plus files sorted into images,
 * fonts, audio and scripts folders. load reads either a file or an in-memory byte array, parses
 * design.json with Jackson into the Design, and wraps each entry from a recognised folder in a
 * typed file object kept in one of four lists. save bumps the design's version, then writes
 * design.json first and each list under its folder, always to projectFile. Getters hand out the
 * live lists, and getScriptFiles re-sorts its list on every call.
 */
package torrerix.design;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class Project {

	/**
	 * One of the two load sources; load prefers it when set, and save always writes to it, so a
	 * project built from bytes needs setProjectFile before saving.
	 */
	private File projectFile = null;
	/**
	 * Dropped after a successful load, so a second load without a project file has no source left
	 * to read.
	 */
	private byte[] projectBytes = null;
	/**
	 * Replaced only when the archive contains design.json; otherwise the current design is kept.
	 */
	private Design design = new Design();
	private List<ProjectImageFile> imageFiles = new ArrayList<ProjectImageFile>();
	private List<ProjectFontFile> fontFiles = new ArrayList<ProjectFontFile>();
	private List<ProjectAudioFile> audioFiles = new ArrayList<ProjectAudioFile>();
	private List<ProjectScriptFile> scriptFiles = new ArrayList<ProjectScriptFile>();

	public Project(File projectFile) {
		this.projectFile = projectFile;
	}

	public Project(byte[] projectBytes) {

		this.projectBytes = projectBytes;

	}

	public void load() throws IOException {

		// Emptied before reading so a reload does not duplicate entries; if reading fails part
		// way, the lists hold only what was read so far.
		imageFiles.clear();
		fontFiles.clear();
		audioFiles.clear();
		scriptFiles.clear();

		ZipInputStream zipInputStream;
		if (projectFile != null)
			zipInputStream = new ZipInputStream(new FileInputStream(projectFile));
		else
			zipInputStream = new ZipInputStream(new ByteArrayInputStream(projectBytes));

		try {
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			// Each entry is copied whole into memory in 16 KB chunks; read returns -1 at the end
			// of the current entry, which ends the inner loop.
			byte[] buffer = new byte[16384];
			int len;
			while (zipEntry != null) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				while ((len = zipInputStream.read(buffer)) > 0)
					byteArrayOutputStream.write(buffer, 0, len);
				byteArrayOutputStream.close();

				if ("design.json".equals(zipEntry.getName())) {
					ObjectMapper objectMapper = new ObjectMapper();
					// Unknown JSON properties are ignored so archives with extra fields still
					// load.
					objectMapper.setDefaultTyping(new DesignTyping());
					objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					design = objectMapper.readValue(byteArrayOutputStream.toByteArray(), Design.class);
				} else {
					// The folder is everything before the last slash: images/logo.png gives images
					// and logo.png, images/a/b.png gives images/a and is skipped, and a root entry
					// without a slash makes substring throw.
					String type = zipEntry.getName().substring(0, zipEntry.getName().lastIndexOf("/"));
					if ("images".equals(type))
						imageFiles.add(new ProjectImageFile(zipEntry.getName().substring(type.length() + 1), byteArrayOutputStream.toByteArray()));
					else if ("fonts".equals(type))
						fontFiles.add(new ProjectFontFile(zipEntry.getName().substring(type.length() + 1), byteArrayOutputStream.toByteArray()));
					else if ("audio".equals(type))
						audioFiles.add(new ProjectAudioFile(zipEntry.getName().substring(type.length() + 1), byteArrayOutputStream.toByteArray()));
					else if ("scripts".equals(type))
						scriptFiles.add(new ProjectScriptFile(zipEntry.getName().substring(type.length() + 1), byteArrayOutputStream.toByteArray()));
				}
				zipEntry = zipInputStream.getNextEntry();
			}
		} finally {
			zipInputStream.close();
		}
		// Reached only when the whole archive was read without an exception.
		projectBytes = null;

	}

	public void save() throws IOException {
		// The version is raised in memory before writing, so it stays raised even if the write
		// then fails.
		design.setVersionNumber(design.getVersionNumber() + 1L);
		ObjectMapper objectMapper = new ObjectMapper();
		// NON_FINAL default typing writes type information for non-final values so polymorphic
		// design content can be read back.
		objectMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
		byte[] designBytes = objectMapper.writeValueAsBytes(design);
		// Opening truncates the target, so an exception part way leaves an incomplete archive; two
		// files with the same name in one folder make putNextEntry throw.
		ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(projectFile));
		try {
			ZipEntry zipEntry = new ZipEntry("design.json");
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(designBytes);
			zipOutputStream.closeEntry();

			// Folders are written as images, audio, fonts, scripts; load handles entries in any
			// order.
			for (ProjectFile file : imageFiles) {
				zipEntry = new ZipEntry("images/" + file.getName());
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(file.getData());
				zipOutputStream.closeEntry();
			}

			for (ProjectFile file : audioFiles) {
				zipEntry = new ZipEntry("audio/" + file.getName());
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(file.getData());
				zipOutputStream.closeEntry();
			}

			for (ProjectFile file : fontFiles) {
				zipEntry = new ZipEntry("fonts/" + file.getName());
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(file.getData());
				zipOutputStream.closeEntry();
			}

			for (ProjectFile file : scriptFiles) {
				zipEntry = new ZipEntry("scripts/" + file.getName());
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.write(file.getData());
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

	/**
	 * Returns the live list, so changes made to it are exactly what save writes.
	 */
	public List<ProjectImageFile> getImageFiles() {
		return imageFiles;
	}

	/**
	 * Replaces the list object; a later load clears whatever list was set here.
	 */
	public void setImageFiles(List<ProjectImageFile> imageFiles) {
		this.imageFiles = imageFiles;
	}

	public List<ProjectFontFile> getFontFiles() {
		return fontFiles;
	}

	public void setFontFiles(List<ProjectFontFile> fontFiles) {
		this.fontFiles = fontFiles;
	}

	public List<ProjectAudioFile> getAudioFiles() {
		return audioFiles;
	}

	public void setAudioFiles(List<ProjectAudioFile> audioFiles) {
		this.audioFiles = audioFiles;
	}

	public List<ProjectScriptFile> getScriptFiles() {
		// Sorts the live list in place: by order, then package name, then file name; e.g. order 0
		// comes before order 1 whatever the package, and at equal order package "" comes before
		// "ui".
		Collections.sort(scriptFiles, new Comparator<ProjectScriptFile>() {

			@Override
			public int compare(ProjectScriptFile projectScriptFile1, ProjectScriptFile projectScriptFile2) {
				if (projectScriptFile1.getOrder() != projectScriptFile2.getOrder())
					return Integer.compare(projectScriptFile1.getOrder(), projectScriptFile2.getOrder());
				else if (projectScriptFile1.getPackageName().equals(projectScriptFile2.getPackageName()))
					return projectScriptFile1.getName().compareTo(projectScriptFile2.getName());
				else
					return projectScriptFile1.getPackageName().compareTo(projectScriptFile2.getPackageName());
			}

		});
		return scriptFiles;
	}

	public void setScriptFiles(List<ProjectScriptFile> scriptFiles) {
		this.scriptFiles = scriptFiles;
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
