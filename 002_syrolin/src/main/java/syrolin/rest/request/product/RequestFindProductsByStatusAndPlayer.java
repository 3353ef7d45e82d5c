/*
 * Request pairing a Player with a ProductStatus as filter inputs; both fields start null and the
 * setters store the references as given, so an unset filter arrives as null.
 */
package syrolin.rest.request.product;

import syrolin.beans.Player;
import syrolin.beans.ProductStatus;
import syrolin.rest.request.Request;

public class RequestFindProductsByStatusAndPlayer extends Request {
	private static final long serialVersionUID = 1L;
	
	private Player player;
	private ProductStatus status;

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public ProductStatus getStatus() {
		return status;
	}

	public void setStatus(ProductStatus status) {
		this.status = status;
	}
}
