/*
 * Adds a script file object to the project's script list and applies itself in the constructor.
 * After each step it rebuilds the script package node and signals a structural change on the
 * Scripts tree node. Undo removes an entry by matching its name, not by object identity. It asks
 * for a recompile; shouldRebuildLua keeps the base answer of false.
 */
package torrerix.designer.changes;

import torrerix.design.ProjectScriptFile;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.tree.BaseNodes;

/**
 * Add code file from editor tree.
 */
public class ChangeAddScript extends Change {

    private ProjectModel projectModel;
    private ProjectScriptFile selectedItem;

    public ChangeAddScript(final ProjectModel projectModel, ProjectScriptFile selectedItem) throws DesignException {
        this.projectModel = projectModel;
        this.selectedItem = selectedItem;
        executeChange();
    }

    public void undoChange() throws DesignException {
        // The search stops at the first script whose name equals the added file's name, so at most
        // one entry is removed.
        for(int t=0;t<projectModel.getProject().getScriptFiles().size(); t++){
            if(projectModel.getProject().getScriptFiles().get(t).getName().equals(selectedItem.getName())){
                projectModel.getProject().getScriptFiles().remove(t);
                break;
            }
        }

        // The package node is rebuilt before the tree is told of the structural change, so the
        // tree reads the updated list.
        projectModel.rebuildBaseScriptNodePackage();
        projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);
    }

    public void executeChange() throws DesignException {
        projectModel.getProject().getScriptFiles().add(selectedItem);
        projectModel.rebuildBaseScriptNodePackage();
        projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);
    }

    public boolean shouldRecompile() {
        return true;
    }

}
