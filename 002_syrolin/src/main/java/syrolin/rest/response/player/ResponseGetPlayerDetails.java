/*
 * Holds a single Player next to whatever Response keeps. Both constructors only forward to
 * Response, so player is null until setPlayer assigns it.
 */
package syrolin.rest.response.player;

import syrolin.beans.Player;
import syrolin.rest.response.Response;

public class ResponseGetPlayerDetails extends Response {

    private static final long serialVersionUID = 1L;
    private Player player;

    public ResponseGetPlayerDetails() {
        super();
    }

    public ResponseGetPlayerDetails(Issue issue) {
        super(issue);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

}
