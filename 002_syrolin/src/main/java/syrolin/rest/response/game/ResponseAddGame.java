/*
 * Response that carries a Game. The Issue constructor passes its argument to Response and leaves
 * game null until setGame is called.
 */
package syrolin.rest.response.game;

import syrolin.beans.Game;
import syrolin.rest.response.Response;

public class ResponseAddGame extends Response {

    private static final long serialVersionUID = 1L;
    private Game game;

    public ResponseAddGame() {
        super();
    }

    public ResponseAddGame(Issue issue) {
        super(issue);
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }

}
