/*
 * Applies the snapshot scheme to the component type being edited in a ComponentForm.
 * ComponentType.merge(null, bean) captures its values before and after guiIntoBean. Undo and redo
 * copy the matching capture into the live type with copyValues, reload the form and notify the
 * model. The constructor does not re-execute, because the form has already written the new values.
 */
package torrerix.designer.changes;

import torrerix.design.beans.ComponentType;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.forms.ComponentForm;

/**
 * Handle changes to a component type and redo/undo.
 */
public class ChangeComponentValue extends Change {
    public ComponentType oldbean, newbean, bean;
    public ComponentForm form;
    private ProjectModel projectModel;

    public ChangeComponentValue(ProjectModel projectModel, ComponentForm form) throws DesignException {
        this.projectModel = projectModel;

        this.bean = form.getEditComponent();
        this.form = form;

        // Captured before guiIntoBean so it holds the values from before the edit.
        oldbean = ComponentType.merge(null, bean);

        form.guiIntoBean();

        newbean = ComponentType.merge(null, bean);

        // When the before and after captures are equal, no node notification is sent.
        if(bean!=null && hasChange()) {
            projectModel.nodeChanged(bean);
        }
    }

    public boolean hasChange() {
        return oldbean!=null && newbean!=null && !oldbean.equals(newbean);
    }

    public void undoChange() throws DesignException {
        ComponentType.copyValues(bean, oldbean);
        form.beanIntoGui();
        projectModel.nodeChanged(bean);
    }

    public void executeChange() throws DesignException {
        ComponentType.copyValues(bean, newbean);
        form.beanIntoGui();
        projectModel.nodeChanged(bean);
    }

    public boolean shouldRebuildLua() {
        return true;
    }
}
