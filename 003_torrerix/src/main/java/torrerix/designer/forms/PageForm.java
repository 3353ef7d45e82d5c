/*
 * Shows a Page bean in one field group, with its name as an info field and its orientation as a
 * drop-down, starting from a fresh Page.
 */
package torrerix.designer.forms;

import snap.swing.Form;

import torrerix.design.Page;
import torrerix.designer.Constants;

public class PageForm extends Form<Page> {

    private static final long serialVersionUID = 1L;

    public PageForm() {
	super(new Page(), Constants.formFirstColumWidth);
    }

    @Override
    protected void initForm() {
	FieldGroup fg = addFieldGroup("Page", 0, 0, 1, 1, 1, 1);
	fg.addField("Name", FieldType.STRING_INFO, 0, 1, 2, 1);
	fg.addField("Orientation", FieldType.DROP_DOWN, 0, 2, 2, 1);
	// The spacer takes position 3, after the fields at 1 and 2.
	fg.addVerticleSpacer(3);
    }

    public void newBeanValues() {

    }

    public void newScreenValues() {
	
    }

}
