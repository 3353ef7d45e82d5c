package syrolin.beans;

import java.io.Serializable;

/**
 * A game, carried by the game responses and the product search by game.
 */
public class Game implements Serializable {
	private static final long serialVersionUID = 1L;
}
