/*
 * Presents the project as a Swing tree without keeping node objects of its own. The root is the
 * project, its children are the BaseNodes constants in ordinal order, and each category's children
 * are read live from the project's lists. A page has its base component as its single child and a
 * panel has its components. getChild, getChildCount, getIndexOfChild and isLeaf must all agree on
 * this shape. Change events locate nodes by a depth-first search built on those same methods. The
 * structureChanged overloads save the JTree's expansion and selection before notifying listeners
 * and restore them afterward.
 */
package torrerix.designer.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torrerix.design.Page;
import torrerix.design.ProjectScriptFile;
import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentType;
import torrerix.design.beans.Panel;
import torrerix.designer.ProjectModel;

/**
 * Implementation of the {@link TreeModel} that is given to the designing tree view.
 */
public class DesignTreeModel implements TreeModel
{
	/**
	 * Every answer is read from this model on each call, so the tree reflects whatever the
	 * project's lists hold at that moment.
	 */
	private ProjectModel projectModel;

	/**
	 * Listeners are notified in the order they were added; a listener added twice receives every
	 * event twice.
	 */
	private List<TreeModelListener> listeners = new ArrayList<>();

	public DesignTreeModel(ProjectModel projectModel)
	{
		this.projectModel = projectModel;
	}

	@Override
	public void addTreeModelListener(TreeModelListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener listener)
	{
		listeners.remove(listener);
	}

	private JTree myTree;

	/**
	 * The tree whose expansion and selection state is saved and restored around structure changes.
	 */
	public JTree getMyTree()
	{
		return myTree;
	}

	public void setMyTree(JTree myTree)
	{
		this.myTree = myTree;
	}

	/**
	 * Method descended from the {@link TreeModel} interface.
	 */
	@Override
	public Object getChild(Object parent, int index)
	{
		// The root is matched by identity, and that check runs before the type checks below.
		if (parent == projectModel.getProject())
		{
			// The index is the enum ordinal, so index 4 gives Audio; an index of 6 or more throws
			// ArrayIndexOutOfBoundsException.
			return BaseNodes.values()[index];
		}
		if (parent instanceof BaseNodes)
		{
			switch ((BaseNodes) parent)
			{
				case Pages:
					return projectModel.getProject().getDesign().getPages().get(index);
				case Styles:
					return projectModel.getProject().getDesign().getStyles().get(index); // TODO should make the list unmodifiable;
				case Images:
					return projectModel.getProject().getImageFiles().get(index);
				case Fonts:
					return projectModel.getProject().getFontFiles().get(index);
				case Audio:
					return projectModel.getProject().getAudioFiles().get(index);
				case Scripts:
					return projectModel.getBaseScriptNodePackage().getNodes().get(index);
			}
		}
		else if (parent instanceof Page)
		{
			// The index is ignored because a page shows at most one child, its base component.
			return ((Page) parent).getBaseComponent();
		}
		else if (parent instanceof ScriptNodePackage)
		{
			return ((ScriptNodePackage) parent).getNodes().get(index);
		}
		else if (parent instanceof Panel)
		{
			return ((Panel) parent).getComponents().get(index);
		}
		return null;
	}

	/**
	 * Method descended from the {@link TreeModel} interface.
	 */
	@Override
	public int getChildCount(Object parent)
	{
		if (parent == projectModel.getProject())
		{
			return BaseNodes.values().length;
		}
		if (parent instanceof BaseNodes)
		{
			switch ((BaseNodes) parent)
			{
				case Pages:
					return projectModel.getProject().getDesign().getPages().size();
				case Styles:
					return projectModel.getProject().getDesign().getStyles().size();
				case Images:
					return projectModel.getProject().getImageFiles().size();
				case Fonts:
					return projectModel.getProject().getFontFiles().size();
				case Audio:
					return projectModel.getProject().getAudioFiles().size();
				case Scripts:
					return projectModel.getBaseScriptNodePackage() != null && projectModel.getBaseScriptNodePackage().getNodes() != null ? projectModel.getBaseScriptNodePackage().getNodes().size() : 0;
			}
		}
		else if (parent instanceof Page)
		{
			// This matches getChild: a page shows one child when it has a base component and none
			// otherwise.
			return ((Page) parent).getBaseComponent() != null ? 1 : 0;
		}
		else if (parent instanceof ScriptNodePackage)
		{
			return ((ScriptNodePackage) parent).getNodes().size();
		}
		else if (parent instanceof Panel)
		{
			return ((Panel) parent).getComponents().size();
		}
		return 0;
	}

	/**
	 * Method descended from the {@link TreeModel} interface.
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent == projectModel.getProject())
		{
			if (child instanceof BaseNodes)
			{
				return ((BaseNodes) child).ordinal();
			}
		}
		else if (parent instanceof BaseNodes)
		{
			switch ((BaseNodes) parent)
			{
				case Pages:
					return projectModel.getProject().getDesign().getPages().indexOf(child);
				case Styles:
					return projectModel.getProject().getDesign().getStyles().indexOf(child);
				case Images:
					return projectModel.getProject().getImageFiles().indexOf(child);
				case Fonts:
					return projectModel.getProject().getFontFiles().indexOf(child);
				case Audio:
					return projectModel.getProject().getAudioFiles().indexOf(child);
				case Scripts:
					// The base package answers, wrapping a raw file as the package case below does;
					// without a base package the result is -1.
					return getIndexOfChild(projectModel.getBaseScriptNodePackage(), child);
			}
		}
		else if (parent instanceof Panel)
		{
			return ((Panel) parent).getComponents().indexOf(child);
		}
		else if (parent instanceof ScriptNodePackage)
		{
			if (child instanceof ProjectScriptFile)
			{
				// A raw file is wrapped so it can match the stored wrapper. ScriptNodeFile.equals
				// compares only the wrapped file, so a fresh wrapper finds the existing entry.
				child = new ScriptNodeFile((ProjectScriptFile) child);
			}
			return ((ScriptNodePackage) parent).getNodes().indexOf(child);
		}
		else if (parent instanceof Page)
		{
			Component pagePanel = ((Page) parent).getBaseComponent();
			// A page reports index 0 only for a child equal to its base component.
			return pagePanel != null && pagePanel.equals(child) ? 0 : -1;
		}
		return -1;
	}

	/**
	 * Method descended from the {@link TreeModel} interface.
	 */
	@Override
	public Object getRoot()
	{
		return projectModel.getProject();
	}

	/**
	 * Method descended from the {@link TreeModel} interface.
	 */
	@Override
	public boolean isLeaf(Object node)
	{
		// A node is a branch if it is the project, a script package, a category, a page with a
		// base component, or a panel with at least one component. So an empty Images category
		// still shows as a branch, while a panel with no components shows as a leaf.
		return node != projectModel.getProject() && !(node instanceof ScriptNodePackage) && !(node instanceof BaseNodes) && !(node instanceof Page && ((Page) node).getBaseComponent() != null) && !(node instanceof Panel && ((Panel) node).getComponents().size() > 0);
	}

	public void pagesChanged()
	{
		// The event carries no child indices, so it names the Pages node itself as changed.
		TreeModelEvent treeModelEvent = new TreeModelEvent(this, new Object[] { projectModel.getProject(), BaseNodes.Pages });
		for (TreeModelListener listener : listeners)
		{
			listener.treeNodesChanged(treeModelEvent);
		}
	}

	/**
	 * Searches depth-first for child below parent. A direct match at each level is tried before
	 * descending, and the first branch that contains the child wins. The result runs from just
	 * below parent down to child, or is null if the child is not found. For example, panel under
	 * page under Pages under the project returns [Pages, page, panel] from the project.
	 */
	private List<Object> findTreePath(Object parent, Object child)
	{
		List<Object> list = null;
		if (getIndexOfChild(parent, child) != -1)
		{
			list = new ArrayList<>();
			list.add(child);
			return list;
		}
		else
		{
			Object node;
			int count = getChildCount(parent);
			for (int i = 0; i < count; i++)
			{
				node = getChild(parent, i);
				list = findTreePath(node, child);
				if (list != null)
				{
					// Each level prepends its own node while the recursion unwinds, which builds
					// the path top-down.
					list.add(0, node);
					break;
				}
			}
		}
		return list;
	}

	public Object[] findTreePath(Object node)
	{
		List<Object> nodes = findTreePath(projectModel.getProject(), node);
		if (nodes != null)
		{
			// The root is added here because the helper excludes the parent it starts from. The
			// root itself is never its own child, so searching for it yields null.
			nodes.add(0, projectModel.getProject());
			return nodes.toArray(new Object[nodes.size()]);
		}
		return null;
	}

	public TreePath nodesAdded(Object parent, int index, Object child)
	{
		Object[] path = findTreePath(parent);
		// The caller supplies the insertion index and child, which must already match the model
		// when listeners query it.
		TreeModelEvent nodeInserted = new TreeModelEvent(this, path, new int[] { index }, new Object[] { child });
		for (TreeModelListener listener : listeners)
		{
			listener.treeNodesInserted(nodeInserted);
		}
		return new TreePath(path);
	}

	public TreePath nodesRemoved(Object parent, int index, Object child)
	{
		// As the Swing convention for removal events requires, the index is the position the child
		// held before it was removed. The parent is still in the tree, so its path can be found.
		Object[] path = findTreePath(parent);
		TreeModelEvent nodeRemoved = new TreeModelEvent(this, path, new int[] { index }, new Object[] { child });
		for (TreeModelListener listener : listeners)
		{
			listener.treeNodesRemoved(nodeRemoved);
		}
		return new TreePath(path);
	}

	public TreePath nodesChanged(Object child)
	{
		// A page component type is reported through the first page that uses that same instance,
		// because the type itself is not a tree node.
		if (child instanceof ComponentType)
		{
			ComponentType pageComponentType = (ComponentType) child;
			for (Page page : projectModel.getProject().getDesign().getPages())
			{
				if (page.getPageComponentType() == pageComponentType)
				{
					child = page;
					break;
				}
			}
		}
		Object[] childPath = findTreePath(child);
		if (childPath != null)
		{
			// The parent path is the child path without its last element, and the child's index is
			// looked up again relative to that parent.
			Object[] path = Arrays.copyOf(childPath, childPath.length - 1);
			TreeModelEvent nodeChanged = new TreeModelEvent(this, path, new int[] { getIndexOfChild(path[path.length - 1], child) }, new Object[] { child });
			for (TreeModelListener listener : listeners)
			{
				listener.treeNodesChanged(nodeChanged);
			}
			return new TreePath(childPath);
		}
		return null;
	}

	public void pagesAdded()
	{
		// Expansion and selection are captured before listeners rebuild the view and reapplied
		// after. setMyTree must have been called first, or myTree is null here. Without the child
		// indices that an insert or remove event needs, the Pages node is reported as restructured.
		structureChanged(BaseNodes.Pages);
	}

	public void pagesRemoved()
	{
		structureChanged(BaseNodes.Pages);
	}

	private Enumeration<?> expandedEnumeration = null;
	private Object selectedItem = null;

	private void saveTreeState()
	{
		// JTree returns null here when the root path is not expanded, which restoreTreeState
		// checks for.
		expandedEnumeration = myTree.getExpandedDescendants(new TreePath(new Object[] { projectModel.getProject() }));
		// The selected node object, not its path, is kept so it can be located again after the
		// structure has been rebuilt.
		selectedItem = myTree.getLastSelectedPathComponent();
	}

	private void restoreTreeState()
	{
		if (expandedEnumeration != null)
		{
			TreePath treePath;
			while (expandedEnumeration.hasMoreElements())
			{
				treePath = (TreePath) expandedEnumeration.nextElement();
				myTree.expandPath(treePath);
			}
			// Both fields are reset after use so a later restore cannot reapply stale state.
			expandedEnumeration = null;
		}
		if (selectedItem != null)
		{
			Object[] selectedPath = findTreePath(selectedItem);
			// the previously selected node may no longer be in the tree
			if (selectedPath != null)
			{
				myTree.setSelectionPath(new TreePath(selectedPath));
			}
			selectedItem = null;
		}
	}

	public void structureChanged(BaseNodes baseNode)
	{
		saveTreeState();
		TreeModelEvent event = new TreeModelEvent(this, new Object[] { projectModel.getProject(), baseNode });
		for (TreeModelListener listener : listeners)
		{
			listener.treeStructureChanged(event);
		}
		restoreTreeState();
	}

	public void structureChanged(Object[] path)
	{
		saveTreeState();
		// This is the same save, notify and restore sequence, for a caller-chosen subtree.
		TreeModelEvent event = new TreeModelEvent(this, path);
		for (TreeModelListener listener : listeners)
		{
			listener.treeStructureChanged(event);
		}
		restoreTreeState();
	}

	public void structureChanged()
	{
		saveTreeState();
		TreeModelEvent event = new TreeModelEvent(this, new Object[] { projectModel.getProject() });
		for (TreeModelListener listener : listeners)
		{
			listener.treeStructureChanged(event);
		}
		restoreTreeState();
	}

	public void selectionChanged()
	{
		// Uses the current selection path from the project's selection model as the changed
		// subtree. Unlike the structureChanged overloads, this does not save or restore expansion
		// and selection.
		TreeModelEvent event = new TreeModelEvent(this, projectModel.getTreeSelectionModel().getSelectionPath());
		for (TreeModelListener listener : listeners)
		{
			listener.treeStructureChanged(event);
		}
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		// newValue is not stored; listeners are only told that the structure under the path
		// changed.
		TreeModelEvent valueChanged = new TreeModelEvent(this, path);
		for (TreeModelListener listener : listeners)
		{
			listener.treeStructureChanged(valueChanged);
		}
	}
}
