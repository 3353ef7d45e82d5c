package syrolin.beans;

import java.io.Serializable;

/**
 * A system user account, carried by the login and system user responses.
 */
public class SystemUser implements Serializable {
	private static final long serialVersionUID = 1L;
}
