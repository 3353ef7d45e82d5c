/*
 * Callback contract for three argument-less connection events: started, opened and closed.
 */
package torrerix.model;

public interface ConnectionListener {
	public void connectionClose();
	public void connectionStarted();
	public void connectionOpened();
}
