package syrolin.beans;

import java.io.Serializable;

/**
 * A photo, carried by ResponsePhoto.
 */
public class Photo implements Serializable {
	private static final long serialVersionUID = 1L;
}
