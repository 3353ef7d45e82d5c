/*
 * Records bean edits made through a Form as project changes. The constructor registers nothing, so
 * listenTo must be called to hook the form's editors and the card. Each focus gain captures the
 * form's current bean, and each focus loss or hiding of the card adds a ChangeBeanValue for that
 * bean.
 */
package torrerix.designer;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.swing.Form;

import torrerix.designer.changes.ChangeBeanValue;

/**
 * Form listener that listens for changes to values
 */
public class FormEditListener implements FocusListener, ComponentListener {
	private static final Logger log = LoggerFactory.getLogger(FormEditListener.class);

	private Form<?> form;
	private ProjectModel projectModel;
	/**
	 * Bean captured on the last focus gain; it stays null until some editor has gained focus, so a
	 * card hidden before that records a change with a null bean.
	 */
	private Serializable bean = null;

	// constructors //

	public FormEditListener(Form<?> form, ProjectModel projectModel) {
		this.form = form;
		this.projectModel = projectModel;
	}

	/**
	 * Records the form's edits when one of its editors loses focus or the card holding it is
	 * hidden.
	 */
	public void listenTo(java.awt.Component card) {
		for (Form<?>.EditorSet editorSet : form.getEditorSets()) {
			if (editorSet.getEditor() != null) {
				editorSet.getEditor().addFocusListener(this);
			}
		}
		card.addComponentListener(this);
	}

	private void changed(Form<?> form) {
		try {
			projectModel.addChange(new ChangeBeanValue(projectModel, bean, form));
		} catch (DesignException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		bean = form.getCurrentBean();
	}

	@Override
	public void focusLost(FocusEvent e) {
		changed(form);
	}

	@Override
	public void componentResized(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {}

	@Override
	public void componentShown(ComponentEvent e) {}

	@Override
	public void componentHidden(ComponentEvent e) {
		changed(form);
	}
}
