package torrerix.designer.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * The project tree of the designer, showing a {@link DesignTreeModel}.
 */
public class SmartTree extends JTree
{
	private static final long serialVersionUID = 1L;

	public SmartTree(TreeModel treeModel)
	{
		super(treeModel);
	}
}
