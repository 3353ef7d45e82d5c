package torrerix.designer.tree;

/**
 * Interface for implementing nodes that represent items in the {@code Scripts} root node of the tree view.
 */
public interface ScriptNode
{
	/**
	 * Text shown for the node; ScriptNodeFile also returns it from toString.
	 */
	String getName();

	int getNodeCount();
}
