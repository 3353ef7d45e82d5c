package torrerix.designer;

/**
 * A designer change or project edit that can not be made, with a message the user is shown.
 */
public class DesignException extends Exception {
	private static final long serialVersionUID = 1L;

	public DesignException(String message) {
		super(message);
	}

	public DesignException(Throwable cause) {
		super(cause);
	}
}
