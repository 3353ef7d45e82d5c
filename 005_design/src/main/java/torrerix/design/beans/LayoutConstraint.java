package torrerix.design.beans;

import java.io.Serializable;

import torrerix.design.HorizontalAlignment;
import torrerix.design.Spread;

/**
 * How a panel places one child: its share of the width and height, how it fills its cell and
 * where it is anchored.
 */
public class LayoutConstraint implements Serializable {

	private static final long serialVersionUID = 1L;

	private float weightWidth;
	private float weightHeight;
	private Spread fill = Spread.Stack;
	private HorizontalAlignment anchor = HorizontalAlignment.Center;

	public float getWeightWidth() {
		return weightWidth;
	}

	public void setWeightWidth(float weightWidth) {
		this.weightWidth = weightWidth;
	}

	public float getWeightHeight() {
		return weightHeight;
	}

	public void setWeightHeight(float weightHeight) {
		this.weightHeight = weightHeight;
	}

	public Spread getFill() {
		return fill;
	}

	public void setFill(Spread fill) {
		this.fill = fill;
	}

	public HorizontalAlignment getAnchor() {
		return anchor;
	}

	public void setAnchor(HorizontalAlignment anchor) {
		this.anchor = anchor;
	}

}
