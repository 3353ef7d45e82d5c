/*
 * Five product lifecycle states with no behaviour beyond the constants themselves.
 */
package syrolin.beans;

public enum ProductStatus {
	ACTIVE,
	REDEEMED,
	RESCINDED,
	CANCELLED,
	DELETED;
}
