package torrerix.designer.style;

import java.util.ArrayList;
import java.util.List;

import torrerix.design.Style;
import torrerix.designer.ProjectModel;

/**
 * Drop-down of the project's style names.
 */
public class StyleComboBoxModel extends ProjectNamesComboBoxModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Lists the styles of the given project model, none when it is null.
	 */
	public StyleComboBoxModel(ProjectModel projectModel) {
		refresh(projectModel);
	}

	@Override
	List<String> names(ProjectModel projectModel) {
		List<String> names = new ArrayList<>();
		for (Style style : projectModel.getProject().getDesign().getStyles()) {
			names.add(style.getName());
		}
		return names;
	}
}
