/*
 * Deletes an image file from the project's image list at the position it held when the change was
 * built, and applies the deletion in the constructor. Undo puts the same object back at that
 * position. Each step is reported to the model under the Images tree node.
 */
package torrerix.designer.changes;

import torrerix.design.ProjectImageFile;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.tree.BaseNodes;

/**
 * Deletes an image from the project's list of images.
 */
public class ChangeDeleteImage extends Change {

    private ProjectModel projectModel;
    private ProjectImageFile selectedItem;
    private int index = 0;

    public ChangeDeleteImage(ProjectModel projectModel, ProjectImageFile selectedItem) throws DesignException {
        this.projectModel = projectModel;
        this.selectedItem = selectedItem;
        // Looked up once; undo and redo both reuse this index. An item not in the list gives -1,
        // and remove(-1) then throws IndexOutOfBoundsException.
        this.index = projectModel.getProject().getImageFiles().indexOf(selectedItem);

        executeChange();
    }

    public void undoChange() throws DesignException {
        projectModel.getProject().getImageFiles().add(index, selectedItem);
        projectModel.nodesAdded(BaseNodes.Images, index, selectedItem);
    }

    public void executeChange() throws DesignException {
        projectModel.getProject().getImageFiles().remove(index);
        projectModel.nodesRemoved(BaseNodes.Images, index, selectedItem);
    }

    public boolean shouldRebuildLua() {
        return true;
    }
}
