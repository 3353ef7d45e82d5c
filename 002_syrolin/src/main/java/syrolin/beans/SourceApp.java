/*
 * Two source application constants, carrying no fields or methods.
 */
package syrolin.beans;

public enum SourceApp {
	POCKET_REALMS_GAME,
	POCKET_REALMS_REDEEMER;
}
