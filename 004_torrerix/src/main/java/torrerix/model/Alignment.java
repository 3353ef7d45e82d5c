package torrerix.model;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Where a box sits inside an area, vertically then horizontally. Lua reads the constants from the
 * Alignment table LuaManager publishes and passes them to GraphicsInterface.DrawText.
 */
public enum Alignment {
	TopLeft(0, 0), TopCenter(0.5, 0), TopRight(1, 0),
	CenterLeft(0, 0.5), Center(0.5, 0.5), CenterRight(1, 0.5),
	BottomLeft(0, 1), BottomCenter(0.5, 1), BottomRight(1, 1);

	/**
	 * The share of the free space left of and above the box: 0 start, 0.5 centred, 1 end.
	 */
	private final double x;
	private final double y;

	private Alignment(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The point at which a box of bounds' size sits in area. For example, Center puts a 10x10 box
	 * in the area (0, 0, 30, 20) at (10, 5).
	 */
	public Point2D position(Rectangle2D bounds, Rectangle2D area) {
		return new Point2D.Double(area.getX() + (area.getWidth() - bounds.getWidth()) * x,
			area.getY() + (area.getHeight() - bounds.getHeight()) * y);
	}
}
