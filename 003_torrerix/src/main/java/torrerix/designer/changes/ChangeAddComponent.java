/*
 * Creates a new component from a clone of the given type, gives it the next design id, and appends
 * it to the end of a panel's child list. The constructor applies the change at once, so a built
 * instance is already in effect. undoChange and executeChange then remove and re-add that same
 * component object. Each step tells the project model which node was added or removed, and at what
 * position.
 */
package torrerix.designer.changes;

import java.util.List;

import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentType;
import torrerix.design.beans.Panel;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

/**
 * Add a component to a panel.
 */
public class ChangeAddComponent extends Change {
    private ProjectModel projectModel;

    private Panel parent = null;
    private Component component;
    /**
     * The new component's layout properties before any are injected from the parent; undoChange
     * puts them back after removal.
     */
    private List<ComponentElement> oldLayoutProperties;
    private int index = -1;

    public ChangeAddComponent(final ComponentType componentType,
                              final ProjectModel projectModel, final Panel parent) throws DesignException {
        this.projectModel = projectModel;
        this.parent = parent;

        component = new Component();
        component.setComponentType(componentType.cloneNew());
        component.setId(projectModel.getProject().getDesign().generateNextId());

        oldLayoutProperties = component.getComponentType().getLayoutProperties();

        executeChange();
    }

    public void undoChange() throws DesignException {
        parent.getComponents().remove(component);
        projectModel.nodesRemoved(parent, index, component);

        component.getComponentType().setLayoutProperties(oldLayoutProperties);
    }

    public void executeChange() throws DesignException {
        // Taken before the add, so it equals the child's new position: with 3 existing children,
        // index is 3.
        index = parent.getComponents().size();
        parent.getComponents().add(component);
        // Each execution injects the parent panel's layout properties into the component's type
        // again.
        component.getComponentType().changeInjectedLayoutProperties(parent.getComponentType().getLayoutProperties());
        projectModel.nodesAdded(parent, index, component);
    }

    public boolean shouldRebuildLua() {
        return true;
    }
}
