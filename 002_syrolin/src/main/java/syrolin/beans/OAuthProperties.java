package syrolin.beans;

import java.io.Serializable;

/**
 * The OAuth settings a client fetches with RequestGetOAuthProperties.
 */
public class OAuthProperties implements Serializable {
	private static final long serialVersionUID = 1L;
}
