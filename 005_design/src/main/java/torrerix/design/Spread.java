/*
 * Enumerates two spread values, Stack and Fill.
 */
package torrerix.design;

public enum Spread {

	Stack, 
	Fill;

}
