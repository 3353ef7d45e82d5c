/*
 * Supplies the file name of each project image, in project order, building a new list on every
 * call so images dropped in later can be picked.
 */
package torrerix.designer.style;

import java.util.ArrayList;
import java.util.List;

import torrerix.design.ProjectFile;
import torrerix.designer.ProjectModel;

/**
 * Drop-down of the project's image file names.
 */
public class ImageComboBoxModel extends ProjectNamesComboBoxModel {
	private static final long serialVersionUID = 1L;

	@Override
	List<String> names(ProjectModel projectModel) {
		List<String> names = new ArrayList<>();
		for (ProjectFile file : projectModel.getProject().getImageFiles()) {
			names.add(file.getName());
		}
		return names;
	}
}
