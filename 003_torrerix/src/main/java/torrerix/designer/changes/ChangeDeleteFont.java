/*
 * Deletes a font file from the project's font list at the position it held when the change was
 * built, and applies the deletion in the constructor. Undo reinserts the same object at that
 * position. Each step is reported against the Fonts tree node.
 */
package torrerix.designer.changes;

import torrerix.design.ProjectFontFile;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.tree.BaseNodes;

/**
 * Deletes a font from a list of fonts from a tree.
 */
public class ChangeDeleteFont extends Change {

    private ProjectModel projectModel;
    private ProjectFontFile selectedItem;
    private int index = 0;

    public ChangeDeleteFont(ProjectModel projectModel, ProjectFontFile selectedItem) throws DesignException {
        this.projectModel = projectModel;
        this.selectedItem = selectedItem;
        // Looked up once; undo and redo both reuse this index. An item not in the list gives -1,
        // and the removal then throws IndexOutOfBoundsException.
        this.index = projectModel.getProject().getFontFiles().indexOf(selectedItem);

        executeChange();
    }

    public void undoChange() throws DesignException {
        projectModel.getProject().getFontFiles().add(index, selectedItem);
        projectModel.nodesAdded(BaseNodes.Fonts, index, selectedItem);
    }

    public void executeChange() throws DesignException {
        projectModel.getProject().getFontFiles().remove(index);
        projectModel.nodesRemoved(BaseNodes.Fonts, index, selectedItem);
    }

    public boolean shouldRebuildLua() {
        return true;
    }

}
