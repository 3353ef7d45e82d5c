/*
 * Enumerates the two page orientations, portrait and landscape.
 */
package torrerix.design;

public enum Orientation {

	Portrait, 
	Landscape;

}
