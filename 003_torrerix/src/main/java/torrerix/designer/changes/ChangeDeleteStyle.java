/*
 * Deletes a style by name and keeps the Style object the model returns. Undo reinserts that same
 * object at its old position. The constructor applies the deletion, and each redo looks the index
 * up again.
 */
package torrerix.designer.changes;

import torrerix.design.Style;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Delete a style.
 */
public class ChangeDeleteStyle extends Change {

    private ProjectModel projectModel;
    private String styleName;
    private Style style = null;
    private int index;

    public ChangeDeleteStyle(ProjectModel projectModel, String styleName) throws DesignException {
        this.projectModel = projectModel;
        this.styleName = styleName;
        executeChange();
    }

    public void undoChange() throws DesignException {
        projectModel.addStyle(this.style, index);
    }

    public void executeChange() throws DesignException {
        // Read before deleteStyle, while the style is still listed, so it gives the position undo
        // restores.
        this.index = projectModel.findStyleIndex(styleName);

        this.style = projectModel.deleteStyle(styleName);
    }

    public boolean shouldRebuildLua() {
        return true;
    }

}
