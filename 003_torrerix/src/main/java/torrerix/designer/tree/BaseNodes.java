package torrerix.designer.tree;

/**
 * An enum for the root project nodes in a {@link DesignTreeModel}.
 */
public enum BaseNodes
{
	/**
	 * The declaration order is the child order under the project root, because DesignTreeModel
	 * uses ordinal() as the index.
	 */
	Pages,
	Styles,
	Images,
	Fonts,
	Audio,
	Scripts;
}
