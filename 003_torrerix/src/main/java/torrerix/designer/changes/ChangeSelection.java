/*
 * Records a move of the tree selection as an undoable change: execute selects the new path and
 * undo selects the old one, both through the project model's tree selection model. Unlike the
 * rename and move changes, the constructor does not apply it. Equality and hashing use only the
 * two paths, which lets isThisChangeThesePaths test whether a recorded change is a selection
 * between given paths.
 */
package torrerix.designer.changes;

import javax.swing.tree.TreePath;

import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

public class ChangeSelection extends Change {
	private ProjectModel projectModel;
	private TreePath newpath;
	private TreePath oldpath;
	
	public ChangeSelection(ProjectModel projectModel, TreePath newpath, TreePath oldpath) {
		this.projectModel = projectModel;
		this.newpath = newpath;
		this.oldpath = oldpath;
	}

	@Override
	public void undoChange() throws DesignException {
		projectModel.getTreeSelectionModel().setSelectionPath(oldpath);
	}

	@Override
	public void executeChange() throws DesignException {
		projectModel.getTreeSelectionModel().setSelectionPath(newpath);
	}

	@Override
	public int hashCode() {
		// Combines both paths, with a null path counting as 0, so equal changes as defined by
		// equals get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((newpath == null) ? 0 : newpath.hashCode());
		result = prime * result + ((oldpath == null) ? 0 : oldpath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ChangeSelection other = (ChangeSelection) obj;
		if (newpath == null) {
			if (other.newpath != null) {
				return false;
			}
		} else if (!newpath.equals(other.newpath)) {
			return false;
		}
		if (oldpath == null) {
			if (other.oldpath != null) {
				return false;
			}
		} else if (!oldpath.equals(other.oldpath)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false for null or any other change type, since instanceof fails for them. Otherwise
	 * it builds a temporary selection with the same model and compares the paths.
	 */
	public static boolean isThisChangeThesePaths(Change change, TreePath newpath, TreePath oldpath) {
		if(change instanceof ChangeSelection) {
			return new ChangeSelection(((ChangeSelection)change).projectModel, newpath, oldpath).equals(change);
		}
		return false;
	}
}
