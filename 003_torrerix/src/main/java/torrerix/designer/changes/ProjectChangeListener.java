package torrerix.designer.changes;

/**
 * Indicates that the project has been changed
 */
public interface ProjectChangeListener {

	/**
	 * The project has changes
	 */
	public void changeEffected();

}
