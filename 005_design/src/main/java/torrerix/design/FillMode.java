/*
 * Enumerates the five fill modes a Style sets for its normal and active images.
 */
package torrerix.design;

public enum FillMode {
	Fit, 
	Stretch, 
	Fill, 
	Diced, 
	Tile;
}
