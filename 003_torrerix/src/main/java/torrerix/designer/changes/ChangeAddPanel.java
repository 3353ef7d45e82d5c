/*
 * Creates a panel from a clone of a component type with a fresh design id. The panel goes either
 * at the end of a parent panel's children or, with no parent, into a page's base component slot.
 * In the page case, the existing base component, if there is one, is kept in replaced and moved
 * inside the new panel, so the panel wraps it. Undo makes it the page's base again. The
 * constructor picks the case and applies the change at once.
 */
package torrerix.designer.changes;

import torrerix.design.Page;
import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentType;
import torrerix.design.beans.Panel;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Add a panel.
 */
public class ChangeAddPanel extends Change {

    private ProjectModel projectModel;
    private Page page = null;
    private Panel parent = null;
    /**
     * The base component the panel displaces on a page; null when the page had none, and always
     * null when a parent panel is given.
     */
    private Component replaced = null;
    private Panel panel = null;
    /**
     * Position in the parent, taken as the child count at construction, so the panel is appended;
     * stays 0 in the page case.
     */
    int index = 0;

    public ChangeAddPanel(final ComponentType componentType, final ProjectModel projectModel, Page page, Panel parent) throws DesignException {
        this.projectModel = projectModel;
        this.page = page;
        this.parent = parent;

        panel = new Panel();
        panel.setComponentType(componentType.cloneNew());
        panel.setId(projectModel.getProject().getDesign().generateNextId());

        if(parent==null) {
            replaced = page.getBaseComponent();
        }
        else {
            index = parent.getComponents().size();
            replaced = null;
        }

        executeChange();
    }

    public void undoChange() throws DesignException {
        if (parent!=null) {
            parent.getComponents().remove(panel);
            projectModel.nodesRemoved(parent, index, panel);
        }
        else{
            page.setBaseComponent(replaced);

            // A wrapped base component is taken back out of the panel once it is restored as the
            // page base, and the panel is reported as changed rather than removed.
            if(replaced!=null) {
                panel.getComponents().remove(replaced);
                projectModel.nodeChanged(panel);
            }
            else {
                projectModel.nodesRemoved(page, index, panel);
            }
        }
    }

    public void executeChange() throws DesignException {
        if (parent!=null) {
            parent.getComponents().add(panel);
            // The parent's layout properties are injected into the new panel's type on each
            // execution.
            panel.getComponentType().changeInjectedLayoutProperties(parent.getComponentType().getLayoutProperties());
            projectModel.nodesAdded(parent, index, panel);
        }
        else{
            page.setBaseComponent(panel);

            // With a wrapped base component the panel already sits in the page's slot, so the
            // model gets a node change instead of an insertion.
            if(replaced!=null) {
                panel.getComponents().add(replaced);
                projectModel.nodeChanged(panel);
            }
            else {
                projectModel.nodesAdded(page, index, panel);
            }
        }
    }

    public boolean shouldRebuildLua() {
        return true;
    }

}
