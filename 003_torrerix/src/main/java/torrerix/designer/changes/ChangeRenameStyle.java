/*
 * Renames a style as an undoable change applied on construction, reading the style's current name
 * beforehand so undo can pass the names back in reverse order. Each direction refreshes the
 * style's tree node, and the change requests a Lua rebuild.
 */
package torrerix.designer.changes;

import torrerix.design.Style;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

public class ChangeRenameStyle extends Change {
	private ProjectModel projectModel;
	private String styleName;
	private String oldStyleName;
	private Style style = null;
	
	public ChangeRenameStyle(ProjectModel projectModel, Style style, String styleName) throws DesignException {
		this.projectModel = projectModel;
		this.style = style;
		this.styleName = styleName;
		this.oldStyleName = style.getName();
		
		executeChange();
	}
	
	@Override
	public void undoChange() throws DesignException {
		projectModel.renameStyle(styleName, oldStyleName);
		projectModel.nodeChanged(style);
	}

	@Override
	public void executeChange() throws DesignException {
		// Here the old name is passed first and the new name second.
		projectModel.renameStyle(oldStyleName, styleName);
		projectModel.nodeChanged(style);
	}

	@Override
	public boolean shouldRebuildLua() {
		return true;
	}
	
}
