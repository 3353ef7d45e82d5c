/*
 * Response subtype with no fields beyond Response; each constructor calls the matching superclass
 * constructor.
 */
package syrolin.rest.response.systemuser;

import syrolin.rest.response.Response;

public class ResponseUpdateSystemUser extends Response {

    private static final long serialVersionUID = 1L;

    public ResponseUpdateSystemUser() {
        super();
    }

    public ResponseUpdateSystemUser(Issue issue) {
        super(issue);
    }

}
