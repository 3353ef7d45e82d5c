/*
 * Renames a font through the project model as an undoable change applied on construction. Undo
 * calls the same rename with the two names swapped, and the change asks for a Lua rebuild.
 */
package torrerix.designer.changes;

import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

public class ChangeRenameFont extends Change {
	private ProjectModel projectModel;
	private String name;
	private String oldName;
	
	public ChangeRenameFont(ProjectModel projectModel, String name, String oldName) throws DesignException {
		this.projectModel = projectModel;
		this.name = name;
		this.oldName = oldName;
		
		executeChange();
	}
	
	@Override
	public void undoChange() throws DesignException {
		projectModel.renameFont(oldName, name);
	}

	@Override
	public void executeChange() throws DesignException {
		projectModel.renameFont(name, oldName);
	}

	@Override
	public boolean shouldRebuildLua() {
		return true;
	}
	
	
	
}
