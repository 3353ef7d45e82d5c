package torrerix.designer.history;

/**
 * One project the designer has opened or saved: its name and where its .tr file is.
 */
public class ProjectHistory {
	private String name;
	private String fileLocation;

	public ProjectHistory(String name, String fileLocation) {
		this.name = name;
		this.fileLocation = fileLocation;
	}

	public String getName() {
		return name;
	}

	public String getFileLocation() {
		return fileLocation;
	}
}
