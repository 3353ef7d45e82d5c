package torrerix.design;

import java.io.Serializable;

/**
 * A named file of a project (image, font, audio or script). The changed flag is raised whenever
 * the data is set, so the designer knows which scripts to recompile.
 */
public class ProjectFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private byte[] data;
	private boolean changed = true;

	public ProjectFile() {

	}

	public ProjectFile(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public String toString() {
		return name;
	}

}
