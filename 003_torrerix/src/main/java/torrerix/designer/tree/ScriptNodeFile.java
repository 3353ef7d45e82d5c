/*
 * Wraps a project script file as a leaf node in the Scripts branch of the tree. Its identity comes
 * entirely from the wrapped file: equals and hashCode compare only that file. This lets
 * DesignTreeModel wrap a raw file anew and still find the existing wrapper in a package's node
 * list.
 */
package torrerix.designer.tree;

import torrerix.design.ProjectScriptFile;

public class ScriptNodeFile implements ScriptNode
{
	private ProjectScriptFile projectScriptFile;

	public ScriptNodeFile()
	{
		super();
	}

	public ScriptNodeFile(ProjectScriptFile projectScriptFile)
	{
		this.projectScriptFile = projectScriptFile;
	}

	@Override
	public String getName()
	{
		// An instance made with the no-argument constructor throws NullPointerException here until
		// a file is set.
		return projectScriptFile.getName();
	}

	@Override
	public int getNodeCount()
	{
		// A file node never has children.
		return 0;
	}

	public ProjectScriptFile getProjectScriptFile()
	{
		return projectScriptFile;
	}

	public void setProjectScriptFile(ProjectScriptFile projectScriptFile)
	{
		this.projectScriptFile = projectScriptFile;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((projectScriptFile == null) ? 0 : projectScriptFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScriptNodeFile other = (ScriptNodeFile) obj;
		if (projectScriptFile == null)
		{
			if (other.projectScriptFile != null)
				return false;
		}
		else if (!projectScriptFile.equals(other.projectScriptFile))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
