/*
 * Three client platform constants with no fields or methods attached.
 */
package syrolin.beans;

public enum SourceSystem {
	WEB,
	ANDROID,
	IOS;
}
