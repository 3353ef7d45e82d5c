/*
 * Renames a page as an undoable change that runs on construction, reading the page's current name
 * first so undo can restore it. When the renamed page is the design's default page, the default
 * page name moves along with it. The page's tree node is refreshed after each direction.
 */
package torrerix.designer.changes;

import torrerix.design.Page;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;

public class ChangeRenamePage extends Change {
	private ProjectModel projectModel;
	private String pageName;
	private String oldPageName;
	private Page page = null;
	
	
	public ChangeRenamePage(ProjectModel projectModel, Page page, String pageName) throws DesignException {
		this.projectModel = projectModel;
		this.page = page;
		this.pageName = pageName;
		this.oldPageName = page.getName();
		
		executeChange();
	}
	@Override
	public void undoChange() throws DesignException {
		page.setName(oldPageName);
		if(pageName.equals(projectModel.getProject().getDesign().getDefaultPage())) {
			projectModel.getProject().getDesign().setDefaultPage(oldPageName);
		}
		projectModel.nodeChanged(page);
	}
	@Override
	public void executeChange() throws DesignException {
		page.setName(pageName);
		// Example: renaming the default page Home to Start sets the default to Start. Undo then
		// finds the default equal to pageName and sets it back to Home.
		if(oldPageName.equals(projectModel.getProject().getDesign().getDefaultPage())) {
			projectModel.getProject().getDesign().setDefaultPage(pageName);
		}
		projectModel.nodeChanged(page);
	}
	
	
	@Override
	public boolean shouldRebuildLua() {
		return true;
	}
	
	
}
