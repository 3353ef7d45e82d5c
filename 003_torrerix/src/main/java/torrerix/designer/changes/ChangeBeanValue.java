/*
 * Records an edit made through a form as two serialized snapshots of the bean. One is taken just
 * before the form writes its fields into the bean, the other just after. Undo and redo copy the
 * matching snapshot's fields into the live bean, reload the form from it and notify the project
 * model. The constructor does not call executeChange, because guiIntoBean has already applied the
 * edit.
 */
package torrerix.designer.changes;

import java.io.IOException;
import java.io.Serializable;

import snap.bean.ObjectMapper;
import snap.swing.Form;

import torrerix.design.Page;
import torrerix.design.Style;
import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentElement;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Handle changes to a page/component and redo/undo.
 */
public class ChangeBeanValue extends Change {
    /**
     * oldbean and newbean are detached serialized clones; bean is the live object their fields are
     * copied into.
     */
    public Serializable oldbean, newbean, bean;
    public Form<?> form;
    private ProjectModel projectModel;

    public ChangeBeanValue(ProjectModel projectModel, Serializable bean, Form<?> form) throws DesignException {
        try {
            this.projectModel = projectModel;
            // The snapshot has to come before guiIntoBean, or both clones would hold the edited
            // state.
            this.oldbean = ObjectMapper.serializeClone(bean);

            form.guiIntoBean();
            this.newbean = ObjectMapper.serializeClone(bean);

            this.bean = bean;
            this.form = form;

            // hasChange compares the two clones with equals, so a form written back without edits
            // sends no notification.
            if(bean!=null && hasChange()) {
                projectModel.nodeChanged(bean);
            }

        } catch (IOException exc) {
            // Serialization failures from cloning are wrapped in DesignException.
            throw new DesignException(exc);
        }
    }

    public boolean hasChange() {
        return oldbean!=null && newbean!=null && !oldbean.equals(newbean);
    }

    public void undoChange() throws DesignException {
        ObjectMapper.copyFields(oldbean, bean);
        form.beanIntoGui();
        projectModel.nodeChanged(bean);
    }

    public void executeChange() throws DesignException {
        ObjectMapper.copyFields(newbean, bean);
        form.beanIntoGui();
        projectModel.nodeChanged(bean);
    }

    public boolean shouldRecompile() {
        return shouldRebuildLua();
    }

    public boolean shouldRebuildLua() {
        // Only these four bean kinds trigger a Lua rebuild, and through shouldRecompile a
        // recompile; any other bean triggers neither.
        return bean instanceof Page || bean instanceof Component || bean instanceof ComponentElement || bean instanceof Style;
    }
}
