/*
 * Adds a named page through the project model and applies itself in the constructor. The first
 * execution lets the model create the page and keeps the returned object. Later redos re-add that
 * same Page object instead of making a new one. Undo deletes the page by name.
 */
package torrerix.designer.changes;

import torrerix.design.Page;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Add a page.
 */
public class ChangeAddPage extends Change {

    private ProjectModel projectModel;
    private String pageName;
    private Page page = null;

    public ChangeAddPage(final ProjectModel projectModel, String pageName) throws DesignException {
        this.projectModel = projectModel;
        this.pageName = pageName;
        executeChange();
    }

    public void undoChange() throws DesignException {
        projectModel.deletePage(pageName);
    }

    public void executeChange() throws DesignException {
        // page is null only before the first execution.
        if (this.page==null) {
            this.page = projectModel.addPage(pageName);
        }
        else {
            projectModel.addPage(this.page, -1);
        }
    }

    public boolean shouldRebuildLua() {
        return true;
    }

}
