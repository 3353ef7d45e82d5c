package syrolin.beans;

import java.io.Serializable;

/**
 * A player account, carried by the login, player responses and the product search by player.
 */
public class Player implements Serializable {
	private static final long serialVersionUID = 1L;
}
