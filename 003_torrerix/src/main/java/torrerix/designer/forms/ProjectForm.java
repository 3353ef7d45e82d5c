/*
 * Edits a Design's version, name and default page, the last chosen from a drop-down of the
 * design's page names. A private combo model rebuilds that list from the current design on new
 * bean values and whenever the form is shown, and stores its selection in currentItem. Setting a
 * design resets that selection to the design's default page and, on the first call only, attaches
 * one FormEditListener to the form and to each editor that exists.
 */
package torrerix.designer.forms;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import snap.swing.Form;

import torrerix.design.Design;
import torrerix.design.Page;
import torrerix.designer.FormEditListener;
import torrerix.designer.ProjectModel;

public class ProjectForm extends Form<Design> implements ComponentListener {

    private static final long serialVersionUID = 1L;
    private ProjectPageComboBoxModel projectPageCombopBoxModel;
    private Design project = getCurrentBean();
    private ProjectModel projectModel;
    private String currentItem;
    private boolean editListenersInstalled = false;

    public ProjectForm(Design design, ProjectModel projectModel) {
	super(design);
	addComponentListener(this);
	this.projectModel = projectModel;
    }

    public void setCurrentBean(Design currentBean) {
	// Project and selection are updated before the base call, so the combo model already reports
	// the new design's pages and default page.
	project = currentBean;
	currentItem = project.getDefaultPage();
	super.setCurrentBean(currentBean);
	// The flag keeps later calls from adding a second set of listeners, and editor sets without an
	// editor are skipped.
	if (!editListenersInstalled) {
	    FormEditListener formEditListener = new FormEditListener(this, projectModel);
	    for (EditorSet editorSet : getEditorSets()) {
		if (editorSet.getEditor() != null) {
		    editorSet.getEditor().addFocusListener(formEditListener);
		}
	    }
	    addComponentListener(formEditListener);
	    editListenersInstalled = true;
	}
    }

    @Override
    protected void initForm() {

	projectPageCombopBoxModel = new ProjectPageComboBoxModel();

	FieldGroup fg = addFieldGroup("Project", 0, 0, 1, 1, 1, 1);
	fg.addField("VersionNumber","Version", FieldType.STRING_INFO, 0, 0, 2, 1);
	fg.addField("Name", FieldType.STRING, 0, 1, 2, 1);
	fg.addField("DefaultPage", FieldType.DROP_DOWN, 0, 2, 2, 1, new Object[] { projectPageCombopBoxModel });
	fg.addVerticleSpacer(3);
    }

    public void newBeanValues() {
	projectPageCombopBoxModel.refresh();
    }
    
    public void newScreenValues(){
    	
    }
    
    private class ProjectPageComboBoxModel implements ComboBoxModel<String> {

	private List<String> items = new ArrayList<String>();
	private List<ListDataListener> listeners = new ArrayList<>();

	/**
	 * Always empties the list. With no project it stops there and notifies no one; otherwise it
	 * adds one name per page in order and fires CONTENTS_CHANGED over 0 to the new size, for
	 * example 0 to 3 for three pages.
	 */
	private void refresh() {
	    items.clear();
	    if (project != null) {
		List<Page> pages = project.getPages();
		if (pages != null) {
		    for (Page page : pages) {
			items.add(page.getName());
		    }
		}
		ListDataEvent listDataEvent = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, items.size());
		for (ListDataListener listener : listeners) {
		    listener.contentsChanged(listDataEvent);
		}
	    }
	}

	public void addListDataListener(ListDataListener l) {
	    listeners.add(l);
	}

	public String getElementAt(int index) {
	    // Indexes at or past the end give null rather than an exception.
	    return index < items.size() ? items.get(index) : null;
	}

	public int getSize() {
	    return items.size();
	}

	public void removeListDataListener(ListDataListener l) {
	    listeners.remove(l);
	}

	public Object getSelectedItem() {
	    return currentItem;
	}

	/**
	 * The value is cast to String, so the drop-down must hand in only page names or null.
	 */
	public void setSelectedItem(Object obj) {
	    currentItem = (String) obj;
	}
    }

    @Override
    public void componentHidden(ComponentEvent e) {

    }

    @Override
    public void componentMoved(ComponentEvent e) {

    }

    @Override
    public void componentResized(ComponentEvent e) {

    }

    @Override
    public void componentShown(ComponentEvent e) {
	// Rebuilding on show picks up pages that were added or renamed while the form was hidden.
	projectPageCombopBoxModel.refresh();
    }

}
