/*
 * Enumerates three value types: string, double and boolean.
 */
package torrerix.design;

public enum ModelType {
	TypeString, 
	TypeDouble, 
	TypeBoolean;
}
