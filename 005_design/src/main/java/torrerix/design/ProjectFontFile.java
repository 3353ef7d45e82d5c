/*
 * Holds a project file stored under the archive's fonts folder.
 */
package torrerix.design;

public class ProjectFontFile extends ProjectFile {

	public ProjectFontFile() {

	}

	public ProjectFontFile(String name, byte[] data) {
		super(name, data);
	}

}
