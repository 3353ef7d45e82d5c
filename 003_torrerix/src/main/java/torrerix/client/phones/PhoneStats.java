/*
 * Holds one phone's display specification: a display name, its operating system, a physical size
 * and the screen's pixel dimensions and density. Values are set once in the constructor and only
 * read afterwards. The constructor stores the longer side as width, so every instance describes
 * the screen in landscape orientation.
 */
package torrerix.client.phones;

public class PhoneStats {
	
	public enum OperatingSystem {
		iOS, Android, Windows, BlackBerry;
	}
	
	private String name;	
	private OperatingSystem operatingSystem;
	private float physicalSize;
	private int  widthPixels;
	private int  heightPixels;	
	private int  pixelsPerInch;
	
	public PhoneStats(String name, OperatingSystem operatingSystem,
			float physicalSize, int widthPixels, int heightPixels,
			int pixelsPerInch) {
		super();
		// Swap so width is never smaller than height; for example, an input of 1080 by 1920 is
		// stored as width 1920 and height 1080.
		if (widthPixels < heightPixels) {
			int t = widthPixels;
			widthPixels = heightPixels;
			heightPixels = t;
		}
		this.name = name;
		this.operatingSystem = operatingSystem;
		this.physicalSize = physicalSize;
		this.widthPixels = widthPixels;
		this.heightPixels = heightPixels;
		this.pixelsPerInch = pixelsPerInch;
	}

	public String getName() {
		return name;
	}

	public OperatingSystem getOperatingSystem() {
		return operatingSystem;
	}

	public float getPhysicalSize() {
		return physicalSize;
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}

	public int getPixelsPerInch() {
		return pixelsPerInch;
	}

	
	@Override
	public String toString() {
		return name+"("+operatingSystem+") "+physicalSize;
	}
	

}
