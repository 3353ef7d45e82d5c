/*
 * Enumerates the vertical alignments a Style uses; Top is the top-level default.
 */
package torrerix.design;

public enum VerticleAlignment {

	Top, 
	Center, 
	Bottom;

}
