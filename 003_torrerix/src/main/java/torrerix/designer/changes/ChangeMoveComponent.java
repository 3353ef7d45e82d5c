/*
 * Moves a component from one panel position to another, in the same panel or a different one,
 * using indices supplied by the caller. The constructor applies the move. The order of add and
 * remove depends on which index is smaller, so that within one panel the first step does not shift
 * the position the second step uses. After each move the source panel's tree path gets a
 * structural change signal, and the target panel's too when it is a different panel.
 */
package torrerix.designer.changes;

import torrerix.design.beans.Component;
import torrerix.design.beans.Panel;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Handle the moving a component.
 */
public class ChangeMoveComponent extends Change {

    private ProjectModel projectModel;
    private Component movingComponent;
    private int fromIndex;
    private Panel fromPanel;
    private int toIndex;
    private Panel toPanel;

    public ChangeMoveComponent(final ProjectModel projectModel, final Component movingComponent, final int fromIndex, final Panel fromPanel, final int toIndex, final Panel toPanel) throws DesignException {

        this.projectModel = projectModel;
        this.movingComponent = movingComponent;

        this.fromIndex = fromIndex;
        this.fromPanel = fromPanel;

        this.toIndex = toIndex;
        this.toPanel = toPanel;

        executeChange();
    }

    public void undoChange() throws DesignException {

        // Undo from [B,A,C,D] after moving A from 0 to 2: adding A at 0 gives [A,B,A,C,D], and
        // removing index 2 gives [A,B,C,D] again.
        if(fromIndex < toIndex) {
            fromPanel.getComponents().add(fromIndex, movingComponent);
            toPanel.getComponents().remove(toIndex);
        }
        else {
            // Reversing C's move from 2 to 0 on [C,A,B,D]: removing 0 gives [A,B,D], and adding at
            // 2 gives [A,B,C,D].
            toPanel.getComponents().remove(toIndex);
            fromPanel.getComponents().add(fromIndex, movingComponent);
        }

        projectModel.getDesignTreeModel().structureChanged(projectModel.getDesignTreeModel().findTreePath(fromPanel));

        // Compares references, so a move within one panel refreshes that panel only once.
        if (fromPanel!=toPanel) {
            projectModel.getDesignTreeModel().structureChanged(projectModel.getDesignTreeModel().findTreePath(toPanel));
        }
    }

    public void executeChange() throws DesignException {

        // With [A,B,C,D] and A moving from 0 to 2: adding at 2 gives [A,B,A,C,D], and removing 0
        // leaves [B,A,C,D]. toIndex therefore counts positions before the removal.
        if(fromIndex < toIndex) {
            toPanel.getComponents().add(toIndex, movingComponent);
            fromPanel.getComponents().remove(fromIndex);
        }
        else {
            // With C moving from 2 to 0: removing 2 gives [A,B,D], and adding at 0 gives
            // [C,A,B,D]. Removing first is fine because the removed slot lies at or after toIndex.
            fromPanel.getComponents().remove(fromIndex);
            toPanel.getComponents().add(toIndex, movingComponent);
        }

        projectModel.getDesignTreeModel().structureChanged(projectModel.getDesignTreeModel().findTreePath(fromPanel));

        if (fromPanel!=toPanel) {
            projectModel.getDesignTreeModel().structureChanged(projectModel.getDesignTreeModel().findTreePath(toPanel));
        }
    }

    public boolean shouldRebuildLua() {
        return true;
    }

}
