/*
 * Empty class: it declares no fields, constants or methods.
 */
package syrolin.utils;

public class PocketRealmsConstants {

}
