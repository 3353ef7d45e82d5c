/*
 * Response holding one SystemUser under the accessor pair getUser/setUser. Both constructors only
 * delegate to Response and leave the user field null until it is set.
 */
package syrolin.rest.response.systemuser;

import syrolin.beans.SystemUser;
import syrolin.rest.response.Response;

public class ResponseGetUserDetails extends Response {

    private static final long serialVersionUID = 1L;
    private SystemUser user;

    public ResponseGetUserDetails() {
        super();
    }

    public ResponseGetUserDetails(Issue issue) {
        super(issue);
    }

    public SystemUser getUser() {
        return user;
    }

    public void setUser(SystemUser user) {
        this.user = user;
    }

}
