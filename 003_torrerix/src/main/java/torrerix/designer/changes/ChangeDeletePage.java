/*
 * Deletes a page by name and keeps the Page object the model returns. Undo reinserts that same
 * object at the position it held. The constructor applies the deletion, and each redo looks the
 * position up again.
 */
package torrerix.designer.changes;

import torrerix.design.Page;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Delete a page.
 */
public class ChangeDeletePage extends Change {

    private ProjectModel projectModel;
    private String pageName;
    private Page page = null;
    private int index;

    public ChangeDeletePage(ProjectModel projectModel, String pageName) throws DesignException {
        this.projectModel = projectModel;
        this.pageName = pageName;
        executeChange();
    }

    public void undoChange() throws DesignException {
        projectModel.addPage(this.page, index);
    }

    public void executeChange() throws DesignException {
        // Read before deletePage, while the page is still in the list, so it gives the position
        // undo restores.
        this.index = projectModel.findPageIndex(pageName);

        this.page = projectModel.deletePage(pageName);
    }

    public boolean shouldRebuildLua() {
        return true;
    }

}
