/*
 * Renames a script through the project model as an undoable change applied on construction. Undo
 * passes the same two names in reverse order. Each direction reports a structure change for the
 * whole Scripts node, and the change asks for recompilation.
 */
package torrerix.designer.changes;

import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.tree.BaseNodes;

public class ChangeRenameScript extends Change {
	private ProjectModel projectModel;
	private String name;
	private String oldName;
	
	public ChangeRenameScript(ProjectModel projectModel, String name, String oldName) throws DesignException {
		this.projectModel = projectModel;
		this.name = name;
		this.oldName = oldName;
		
		executeChange();
	}
	
	@Override
	public void undoChange() throws DesignException {
		projectModel.renameScript(oldName, name);
		projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);
	}

	@Override
	public void executeChange() throws DesignException {
		projectModel.renameScript(name, oldName);
		projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);
	}

	@Override
	public boolean shouldRecompile() {
		return true;
	}
}
