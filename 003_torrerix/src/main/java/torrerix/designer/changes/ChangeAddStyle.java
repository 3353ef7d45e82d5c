/*
 * Adds a named style through the project model and applies itself in the constructor. The first
 * execution lets the model create the style and keeps it. Redos re-add that same Style object, and
 * undo deletes the style by name.
 */
package torrerix.designer.changes;

import torrerix.design.Style;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Add a style.
 */
public class ChangeAddStyle extends Change {

    private ProjectModel projectModel;
    private String styleName;
    private Style style = null;

    public ChangeAddStyle(final ProjectModel projectModel, String styleName) throws DesignException {
        this.projectModel = projectModel;
        this.styleName = styleName;
        executeChange();
    }

    public void undoChange() throws DesignException {
        projectModel.deleteStyle(styleName);
    }

    public void executeChange() throws DesignException {
        // style is null only before the first execution.
        if (this.style==null) {
            this.style = projectModel.addStyle(styleName);
        }
        else {
            projectModel.addStyle(this.style, -1);
        }
    }

    public boolean shouldRebuildLua() {
        return true;
    }

}
