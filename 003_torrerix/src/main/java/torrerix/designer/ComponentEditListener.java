/*
 * Turns edits made in a ComponentForm into recorded project changes. The constructor registers
 * this one instance on the form as hierarchy, focus, component and form-changed listener. Of these
 * callbacks only focusLost and componentHasChanged act, and both go through changed(), which adds
 * a ChangeComponentValue built from the project model and the form.
 */
package torrerix.designer;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.designer.changes.ChangeComponentValue;
import torrerix.designer.forms.ComponentForm;

/**
 * Listens for changes to a component and adds changes to the project.
 */
public class ComponentEditListener implements FocusListener, ComponentListener, HierarchyListener,
		ComponentForm.ComponentFormChangedListener {
	private static final Logger log = LoggerFactory.getLogger(ComponentEditListener.class);

	private ComponentForm form;
	private ProjectModel projectModel;

	// constructors //

	public ComponentEditListener(ComponentForm form, ProjectModel projectModel) {
		this.form = form;
		this.projectModel = projectModel;
		form.addHierarchyListener(this);
		form.addFocusListener(this);
		form.addComponentListener(this);
		form.addComponentFormChangedListener(this);
	}

	// implements methods //

	// notifies the project that this has changed
	public void changed() {
		try {
			// Skips silently when there is no model, no form or no component being edited, so
			// focus leaving an empty form records nothing.
			if (projectModel != null && form != null && form.getEditComponent() != null) {
				projectModel.addChange(new ChangeComponentValue(projectModel, form));
			}
		} catch (DesignException e) {
			// A failed change is logged and dropped, and the caller's event handling carries on.
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		// we just want to track changes of values
	}

	@Override
	public void focusLost(FocusEvent e) {
		changed();
	}

	@Override
	public void componentResized(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentShown(ComponentEvent e) {
		// do nothing
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		// do nothing
	}

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// do nothing
	}

	@Override
	public void componentHasChanged() {
		changed();
	}
}
