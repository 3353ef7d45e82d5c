package torrerix.designer.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Branch node for one script package under the {@code Scripts} root node, holding its sub-packages
 * and script files. Equality and hash follow the full package name and the nodes, so the tree finds
 * a package again after the nodes are rebuilt, while a package that appears twice in the script
 * order gives two nodes.
 */
public class ScriptNodePackage implements ScriptNode
{
	private String fullPackageName;

	private List<ScriptNode> nodes = new ArrayList<>();

	/**
	 * @param fullPackageName dotted name such as "base.components"; the root package is ""
	 */
	public ScriptNodePackage(String fullPackageName)
	{
		this.fullPackageName = fullPackageName;
	}

	public String getFullPackageName()
	{
		return fullPackageName;
	}

	public List<ScriptNode> getNodes()
	{
		return nodes;
	}

	/**
	 * The last part of the full name: "base.components" gives "components".
	 */
	@Override
	public String getName()
	{
		return fullPackageName.substring(fullPackageName.lastIndexOf('.') + 1);
	}

	@Override
	public int getNodeCount()
	{
		return nodes.size();
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(fullPackageName, nodes);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ScriptNodePackage && fullPackageName.equals(((ScriptNodePackage) obj).fullPackageName)
				&& nodes.equals(((ScriptNodePackage) obj).nodes);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
