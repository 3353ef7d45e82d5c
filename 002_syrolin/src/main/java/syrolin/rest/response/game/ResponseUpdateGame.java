/*
 * Response subtype with no payload of its own; both constructors only delegate to Response.
 */
package syrolin.rest.response.game;

import syrolin.rest.response.Response;

public class ResponseUpdateGame extends Response {

    private static final long serialVersionUID = 1L;

    public ResponseUpdateGame() {
        super();
    }

    public ResponseUpdateGame(Issue issue) {
        super(issue);
    }

}
