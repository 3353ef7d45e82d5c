/*
 * Serializable result envelope that defaults to success and records a failure by copying an
 * Issue's problem category, numeric code and details text into itself. Issue constants bundle
 * those three values. Issue.populateResponse takes the target response, while
 * Response.populateResponse takes the issue; both set ok to false and overwrite all three fields.
 * Subclasses add payload fields and reuse the two constructors.
 */
package syrolin.rest.response;

import java.io.Serializable;

public class Response implements Serializable 
{
	/**
	 * Coarse failure category; several Issue codes share one Problem.
	 */
	public static enum Problem
	{
		LOGIN_FAILED,
		INVALID_SESSION,
		SYSTEM_ERROR,
		REQUEST_FAILED,
		IMPLEMENTATION_ISSUE,
	}
	
	/**
	 * Specific failures: server issues use negative codes, other areas use positive codes grouped
	 * by block, e.g. 500-501 for player accounts and 800-801 for products.
	 */
	public static enum Issue
	{
		//Internal issues that can't be fixed
		SERVER_ISSUE(Problem.SYSTEM_ERROR,-1000, "The server had an issue processing your request."),
		SERVER_ISSUE_UNIMPLEMENTED(Problem.SYSTEM_ERROR, -1001, "The requested service has not yet been implemented." ),
		SERVER_ISSUE_INVALID_REQUEST(Problem.REQUEST_FAILED, -1002, "The request is invalid" ),
		//Session Issues
		INVALID_CREDENTIALS(Problem.LOGIN_FAILED,1, "The supplied credentials are not recognized."),
		SYSTEMUSER_ALREADY_EXISTS(Problem.REQUEST_FAILED,2, "The user already exists."),
		INVALID_USER_SESSION_EXPIRED(Problem.INVALID_SESSION, 3, "The session has expired."),
		INVALID_SECURITY_REQUIREMENTS(Problem.INVALID_SESSION, 4, "You dont have the correct access to call this method."),
		INVALID_USER_SESSION_FAILURE(Problem.INVALID_SESSION, 5, "The session is missing data."),
		UNRECOGNISED_CREDENTIALS(Problem.LOGIN_FAILED,6, "The supplied credentials could not be verified."),
		//Player List Issues - 500 block
		PLAYER_ACCOUNT_NOT_CREATED(Problem.REQUEST_FAILED,500,"The player account could not be created."),
		PLAYER_ACCOUNT_NOT_FOUND(Problem.REQUEST_FAILED,501, "The player account does not exist." ),
		//SystemUser List Issues - 600 block
		SYSTEM_USER_ACCOUNT_NOT_CREATED(Problem.REQUEST_FAILED,600,"The system user account could not be created."),
		SYSTEM_USER_ACCOUNT_NOT_FOUND(Problem.REQUEST_FAILED,601, "The system user account does not exist." ),
		//Company Block - 700 block
		COMPANY_NOT_CREATED(Problem.REQUEST_FAILED,700,"The company could not be created."),
		//Product Block - 800
		PRODUCT_NOT_CREATED(Problem.REQUEST_FAILED,800,"The product could not be created."),
		PRODUCT_NOT_FOUND(Problem.REQUEST_FAILED,801,"The product with specified details could not be found."),
		
		//Repeatable issues
		REPEATABLE_MISSING_GUID(Problem.IMPLEMENTATION_ISSUE,1000, "Repeatable message sent without a GUID in the message."),
		
		//Language packs
		LANGUAGE_PACK_NOT_FOUND(Problem.REQUEST_FAILED, 2000, "Language pack not found."),
		
		//Game Proxy
		GAME_PROXY_SESSION_NOT_FOUND (Problem.INVALID_SESSION, 3000, "Game session not found."),
		
		//Photos
		PHOTO_NOT_ADDED(Problem.REQUEST_FAILED,8000, "Failed to create photo."),
		PHOTO_NOT_FOUND(Problem.REQUEST_FAILED,8001, "Photo not found.");
	
		private Problem problem;
		private int code;
		private String details;
		Issue(Problem aProblem,int aCode, String aDetails)
		{
			problem=aProblem;
			code=aCode;
			details=aDetails;
		}
		
		/**
		 * Marks the given response failed and overwrites its code, problem and details; a null
		 * response throws NullPointerException.
		 */
		public void populateResponse(Response response)
		{
			response.ok=false;
			response.code = code;
			response.problem=problem;
			response.problemDetails=details;
		}
	}
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared success instance built by the no-arg constructor: ok true, code 0, problem and
	 * details null.
	 */
	public static final Response OK_RESPONSE=new Response();
	
	private boolean ok;
	private Problem problem = null;
	/**
	 * Zero means no issue code, since every Issue constant has a nonzero code.
	 */
	private int code = 0;
	private String problemDetails = null;
	
	public Response()
	{
		ok=true;
	}

	/**
	 * A null issue leaves a success response; otherwise the issue sets ok false and copies its
	 * fields, e.g. new Response(Issue.PRODUCT_NOT_FOUND) gives code 801 and problem
	 * REQUEST_FAILED.
	 */
	public Response(Issue aIssue)
	{
		// Runs the no-arg constructor first so ok starts true before any issue overrides it.
		this();
		if (aIssue!=null)
			aIssue.populateResponse(this);
	}
	
	/**
	 * Same effect as Issue.populateResponse(this), but invoked on the response; a null issue
	 * throws NullPointerException here rather than being skipped as in the constructor.
	 */
	public void populateResponse(Issue aIssue)
	{
		this.ok = false;
		this.code = aIssue.code;
		this.problem = aIssue.problem;
		this.problemDetails = aIssue.details;		
	}
	
	public boolean isOk() {
		return ok;
	}

	/**
	 * Sets only the flag; problem, code and details keep their current values.
	 */
	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public Problem getProblem() {
		return problem;
	}

	public void setProblem(Problem problem) {
		// Setting a problem marks the response failed, and clearing it with null marks it ok
		// again; code and details are left untouched.
		this.ok = problem == null;
		this.problem = problem;
	}

	public String getProblemDetails() {
		return problemDetails;
	}

	public void setProblemDetails(String problemDetails) {
		this.problemDetails = problemDetails;
	}
	
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
