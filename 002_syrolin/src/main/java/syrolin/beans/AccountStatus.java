/*
 * Three account states with no fields or methods; declaration order fixes each ordinal.
 */
package syrolin.beans;

public enum AccountStatus {
	PENDING_APPROVAL,
	APPROVED,
	SUSPENDED,
}
