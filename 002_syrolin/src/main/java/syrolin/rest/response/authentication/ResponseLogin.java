/*
 * Login result that can hold a Player, a SystemUser, both or neither; each stays null until its
 * setter runs, and the Issue constructor yields a failed response, e.g. INVALID_CREDENTIALS gives
 * code 1.
 */
package syrolin.rest.response.authentication;

import syrolin.beans.Player;
import syrolin.beans.SystemUser;
import syrolin.rest.response.Response;

public class ResponseLogin extends Response {
	private static final long serialVersionUID = 1L;
	
	private Player player;
	private SystemUser user;
	
	public ResponseLogin() {
	}

	public ResponseLogin(Issue issue) {
		super(issue);
	}
	
	public Player getPlayer() {
		return player;
	}
	
	public void setPlayer(Player player) {
		this.player = player;
	}

	public SystemUser getUser(){
		return user;
	}
	
	public void setUser(SystemUser user){
		this.user = user;
	}
}
