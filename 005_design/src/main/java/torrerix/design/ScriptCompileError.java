/*
 * Holds a script compile error's line, chunk and description, plus an exception recording where
 * the error object was created.
 */
package torrerix.design;

public class ScriptCompileError {

	public int line;
	public String chunk;
	public String description;
	public Exception stacktrace;

	public ScriptCompileError(int line, String chunk, String description) {
		this.line = line;
		this.chunk = chunk;
		this.description = description;
		this.stacktrace = new Exception();
	}

}
