/*
 * Pins Response's mapping from an issue to its code, problem and detail text, and its null case.
 * Also checks the length and alphabet of CodeGenerator's output.
 */
package syrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syrolin.rest.response.Response;
import syrolin.rest.response.Response.Issue;
import syrolin.rest.response.Response.Problem;
import syrolin.utils.CodeGenerator;

public class SyrolinTest {

	@Test
	public void responseFromIssueCarriesItsProblem() {
		Response response = new Response(Issue.PRODUCT_NOT_FOUND);
		assertFalse(response.isOk());
		// PRODUCT_NOT_FOUND maps to code 801 with problem REQUEST_FAILED.
		assertEquals(801, response.getCode());
		assertEquals(Problem.REQUEST_FAILED, response.getProblem());
		assertEquals("The product with specified details could not be found.", response.getProblemDetails());
	}

	@Test
	public void responseFromNullIssueIsOk() {
		// A null issue reads as success: code 0 and no problem.
		Response response = new Response(null);
		assertTrue(response.isOk());
		assertEquals(0, response.getCode());
		assertNull(response.getProblem());
	}

	@Test
	public void codeHasLengthAndAlphabet() {
		// A length of 0 gives the empty string.
		assertEquals("", CodeGenerator.generateCode(0));
		// Drawing 500 characters makes it likely that a character outside A-Z, a-z and 0-9 would
		// show up if the generator could produce one.
		String code = CodeGenerator.generateCode(500);
		assertEquals(500, code.length());
		assertTrue(code.matches("[A-Za-z0-9]+"));
	}
}
