/*
 * Response subtype that adds no fields; its two constructors simply call the matching Response
 * constructors.
 */
package syrolin.rest.response.product;

import syrolin.rest.response.Response;

public class ResponseUpdateProduct extends Response {

    private static final long serialVersionUID = 1L;

    public ResponseUpdateProduct() {
        super();
    }

    public ResponseUpdateProduct(Issue issue) {
        super(issue);
    }

}
