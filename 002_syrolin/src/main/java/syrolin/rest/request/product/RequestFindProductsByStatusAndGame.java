/*
 * Request pairing a Game with a ProductStatus as filter inputs; both start null and the setters
 * keep the given references, so an unset value arrives as null.
 */
package syrolin.rest.request.product;

import syrolin.beans.Game;
import syrolin.beans.ProductStatus;
import syrolin.rest.request.Request;

public class RequestFindProductsByStatusAndGame extends Request {
	private static final long serialVersionUID = 1L;
	
	private Game game;
	private ProductStatus status;

	public Game getGame() {
		return game;
	}
	
	public void setGame(Game game) {
		this.game = game;
	}
	
	public ProductStatus getStatus() {
		return status;
	}

	public void setStatus(ProductStatus status) {
		this.status = status;
	}
}
