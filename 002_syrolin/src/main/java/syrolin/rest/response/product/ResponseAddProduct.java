/*
 * Response carrying one Product. The no-argument and Issue constructors both defer to Response,
 * and neither sets product, which stays null until setProduct stores a value.
 */
package syrolin.rest.response.product;

import syrolin.beans.Product;
import syrolin.rest.response.Response;

public class ResponseAddProduct extends Response {

    private static final long serialVersionUID = 1L;

    private Product product;

    public ResponseAddProduct() {
        super();
    }

    public ResponseAddProduct(Issue issue) {
        super(issue);
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
