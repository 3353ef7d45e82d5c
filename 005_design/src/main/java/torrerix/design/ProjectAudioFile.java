/*
 * Holds a project file stored under the archive's audio folder.
 */
package torrerix.design;

public class ProjectAudioFile extends ProjectFile {

	public ProjectAudioFile() {

	}

	public ProjectAudioFile(String name, byte[] data) {
		super(name, data);
	}

}
