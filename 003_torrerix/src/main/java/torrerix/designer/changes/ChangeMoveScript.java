/*
 * Moves one script file within the project's ordered script list as an undoable change, applied as
 * soon as it is constructed. Each direction removes the file at one index and inserts it at the
 * other. It reports both tree node updates under the Scripts node to the project model.
 */
package torrerix.designer.changes;

import torrerix.design.ProjectScriptFile;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.tree.BaseNodes;

public class ChangeMoveScript extends Change {
	private ProjectModel projectModel;
	private ProjectScriptFile selectedItem;
	private int oldIndex = 0;
	private int newIndex = 0;
	
	public ChangeMoveScript(ProjectModel projectModel, ProjectScriptFile selectedItem, int move) throws DesignException {
		this.projectModel = projectModel;
		this.selectedItem = selectedItem;
		this.oldIndex = projectModel.getProject().getScriptFiles().indexOf(selectedItem);
		// move is a signed offset. For example, with scripts [A,B,C] and B moved by +1, oldIndex
		// is 1 and newIndex is 2: removal gives [A,C] and the insert gives [A,C,B]. Undo removes
		// index 2 and reinserts at 1, giving [A,B,C] again.
		this.newIndex = oldIndex + move;
		
		executeChange();
	}

	@Override
	public void undoChange() throws DesignException {
		projectModel.getProject().getScriptFiles().remove(newIndex);
		projectModel.nodesRemoved(BaseNodes.Scripts, newIndex, selectedItem);
		projectModel.getProject().getScriptFiles().add(oldIndex, selectedItem);
		projectModel.nodesAdded(BaseNodes.Scripts, oldIndex, selectedItem);
	}

	@Override
	public void executeChange() throws DesignException {
		projectModel.getProject().getScriptFiles().remove(oldIndex);
		projectModel.nodesRemoved(BaseNodes.Scripts, oldIndex, selectedItem);
		projectModel.getProject().getScriptFiles().add(newIndex, selectedItem);
		projectModel.nodesAdded(BaseNodes.Scripts, newIndex, selectedItem);
	}

	@Override
	public boolean shouldRecompile() {
		return true;
	}
}
