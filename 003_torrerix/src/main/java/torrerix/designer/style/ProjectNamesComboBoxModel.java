package torrerix.designer.style;

import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import torrerix.designer.ProjectModel;

/**
 * Drop-down of names taken from the project as they are when asked, so a name added or renamed
 * since the form was built can be selected. The selection may be any value, so a bean's value
 * shows even when it is not in the list.
 */
abstract class ProjectNamesComboBoxModel extends AbstractListModel<String> implements ComboBoxModel<String> {
	private static final long serialVersionUID = 1L;

	private ProjectModel projectModel;
	private Object selectedItem;

	/**
	 * Lists the names of this project model from now on; a null one lists none.
	 */
	public void refresh(ProjectModel projectModel) {
		this.projectModel = projectModel;
		fireContentsChanged(this, 0, getSize());
	}

	/** The names to list, in project order. */
	abstract List<String> names(ProjectModel projectModel);

	private List<String> names() {
		return projectModel == null ? Collections.emptyList() : names(projectModel);
	}

	@Override
	public int getSize() {
		return names().size();
	}

	@Override
	public String getElementAt(int index) {
		return names().get(index);
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	@Override
	public void setSelectedItem(Object item) {
		selectedItem = item;
		fireContentsChanged(this, -1, -1);
	}
}
