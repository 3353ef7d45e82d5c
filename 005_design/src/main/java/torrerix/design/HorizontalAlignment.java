/*
 * Enumerates the horizontal alignments a Style uses for its text and for each image.
 */
package torrerix.design;

public enum HorizontalAlignment {

	Left, 
	Center, 
	Right;

}
