package syrolin.beans;

import java.io.Serializable;

/**
 * A product, carried by the product responses.
 */
public class Product implements Serializable {
	private static final long serialVersionUID = 1L;
}
