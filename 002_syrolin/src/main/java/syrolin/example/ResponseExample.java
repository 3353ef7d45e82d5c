/*
 * Prints the ok flag, code, problem and details of a response built with no issue and of two issue
 * responses. It then prints a generated code whose length is the first argument, 8 by default.
 */
package syrolin.example;

import syrolin.rest.response.Response;
import syrolin.rest.response.Response.Issue;
import syrolin.utils.CodeGenerator;

/**
 * Example: builds responses from issues and prints them, then prints a generated code.
 */
public class ResponseExample {

	public static void main(String[] args) {
		print(new Response());
		print(new Response(Issue.PLAYER_ACCOUNT_NOT_FOUND));
		print(new Response(Issue.SERVER_ISSUE));
		// A non-numeric first argument throws NumberFormatException after the responses have
		// printed.
		System.out.println("Code: " + CodeGenerator.generateCode(args.length > 0 ? Integer.parseInt(args[0]) : 8));
	}

	private static void print(Response response) {
		System.out.println("ok=" + response.isOk() + " code=" + response.getCode() + " problem="
				+ response.getProblem() + " details=" + response.getProblemDetails());
	}
}
