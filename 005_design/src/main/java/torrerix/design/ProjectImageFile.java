/*
 * Holds a project file stored under the archive's images folder.
 */
package torrerix.design;

public class ProjectImageFile extends ProjectFile {

	public ProjectImageFile() {

	}

	public ProjectImageFile(String name, byte[] data) {
		super(name, data);
	}

}
