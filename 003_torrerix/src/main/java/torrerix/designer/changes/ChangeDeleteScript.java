/*
 * Removes a script from the project's list at the index it had when the change was built, and
 * applies the removal in the constructor. Undo reinserts the same object there. After each step
 * the script package node is rebuilt and the Scripts tree node gets a structural change signal. It
 * asks for a recompile, not a Lua rebuild.
 */
package torrerix.designer.changes;

import torrerix.design.ProjectScriptFile;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.tree.BaseNodes;

/**
 * Delete code file from editor tree.
 */
public class ChangeDeleteScript extends Change {

    private ProjectModel projectModel;
    private ProjectScriptFile selectedItem;
    private int index = 0;

    public ChangeDeleteScript(ProjectModel projectModel, ProjectScriptFile selectedItem) throws DesignException {
        this.projectModel = projectModel;
        this.selectedItem = selectedItem;
        // A script not in the list gives -1, and the removal in executeChange then throws
        // IndexOutOfBoundsException.
        this.index = projectModel.getProject().getScriptFiles().indexOf(selectedItem);

        executeChange();
    }

    public void undoChange() throws DesignException {
        projectModel.getProject().getScriptFiles().add(index, selectedItem);
        projectModel.rebuildBaseScriptNodePackage();
        projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);
    }

    public void executeChange() throws DesignException {
        projectModel.getProject().getScriptFiles().remove(index);
        projectModel.rebuildBaseScriptNodePackage();
        projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);
    }

    public boolean shouldRecompile() {
        return true;
    }

}
