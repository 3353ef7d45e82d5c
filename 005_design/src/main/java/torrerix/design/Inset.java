/*
 * Holds four edge distances that default to 0.0, with value equality over all four sides.
 */
package torrerix.design;

import java.io.Serializable;
import java.util.Objects;

/**
 * Space kept free on each side of a text or an image.
 */
public class Inset implements Serializable {

	private static final long serialVersionUID = 1L;

	private double top;
	private double left;
	private double bottom;
	private double right;

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(double bottom) {
		this.bottom = bottom;
	}

	public double getRight() {
		return right;
	}

	public void setRight(double right) {
		this.right = right;
	}

	@Override
	public int hashCode() {
		return Objects.hash(top, left, bottom, right);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Inset other = (Inset) obj;
		// Compares with ==, so an inset holding NaN is never equal to another inset, not even to
		// one with the same values.
		return top == other.top && left == other.left && bottom == other.bottom && right == other.right;
	}

}
