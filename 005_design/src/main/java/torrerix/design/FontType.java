/*
 * Enumerates the font types a Style uses; Normal is what it falls back to when unset.
 */
package torrerix.design;

public enum FontType {
	Normal, 
	Italic, 
	Bold;
}
