/*
 * Response that carries a SystemUser. The Issue constructor forwards its argument to Response and
 * does not touch systemUser, so that field stays null until setSystemUser assigns it.
 */
package syrolin.rest.response.systemuser;

import syrolin.beans.SystemUser;
import syrolin.rest.response.Response;

public class ResponseAddSystemUser extends Response {

    private static final long serialVersionUID = 1L;

    private SystemUser systemUser;

    public ResponseAddSystemUser() {
        super();
    }

    public ResponseAddSystemUser(Issue issue) {
        super(issue);
    }

    public SystemUser getSystemUser() {
        return systemUser;
    }

    public void setSystemUser(SystemUser systemUser) {
        this.systemUser = systemUser;
    }

}
