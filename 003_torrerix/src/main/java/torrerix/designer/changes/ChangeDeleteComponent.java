/*
 * Deletes a component, either from its parent panel at the position it held when the change was
 * built or, with no parent, from a page's base component slot. The constructor records that
 * position and applies the deletion at once. Undo reinserts the same object at that index, or
 * restores it as the page base. Each step reports the add or remove to the project model.
 */
package torrerix.designer.changes;

import torrerix.design.Page;
import torrerix.design.beans.Component;
import torrerix.design.beans.Panel;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Handle the deletion of a component.
 */
public class ChangeDeleteComponent extends Change {

    private ProjectModel projectModel;
    private Page page;
    private Panel parent;
    private Component component;
    private int index = 0;

    public ChangeDeleteComponent(final ProjectModel projectModel, Page page, Panel parent, Component component) throws DesignException {
        this.projectModel = projectModel;
        this.page = page;
        this.parent = parent;
        this.component = component;
        // Stays 0 for a page base component, where it serves only the model notification. A
        // component missing from the parent gives -1 from indexOf, and the removal then throws
        // IndexOutOfBoundsException.
        this.index = parent != null? parent.getComponents().indexOf(component):0;

        executeChange();
    }

    public void undoChange() throws DesignException {

        if (parent != null) {
            parent.getComponents().add(index, component);
            projectModel.nodesAdded(parent, index, component);
        }
        else {
            page.setBaseComponent(component);
            projectModel.nodesAdded(page, index, component);
        }
    }

    public void executeChange() throws DesignException {

        if (parent != null) {
            // Removing by index keeps the exact slot that undoChange reinserts into.
            parent.getComponents().remove(index);
            projectModel.nodesRemoved(parent, index, component);
        }
        else {
            page.setBaseComponent(null);
            projectModel.nodesRemoved(page, index, component);
        }
    }

    public boolean shouldRebuildLua() {
        return true;
    }
}
