/*
 * Edits a LayoutConstraint bean in one field group of two fraction weights and two drop-down
 * choices, starting from a fresh LayoutConstraint.
 */
package torrerix.designer.forms;

import snap.swing.Form;

import torrerix.design.beans.LayoutConstraint;
import torrerix.designer.Constants;

public class LayoutConstraintForm extends Form<LayoutConstraint> {
    private static final long serialVersionUID = 1L;

    public LayoutConstraintForm() {
	super(new LayoutConstraint(), Constants.formFirstColumWidth);
    }

    protected void initForm() {
	// Incremented after each use, so the group takes position 0 and the four fields take 1 through
	// 4.
	int pos = 0;
	FieldGroup fg = addFieldGroup("Layout Constraint", 0, pos++, 1, 1, 1, 1);
	fg.addField("WeightWidth", FieldType.FRACTION, 0, pos++, 2, 1);
	fg.addField("WeightHeight", FieldType.FRACTION, 0, pos++, 2, 1);
	fg.addField("Fill", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("Anchor", FieldType.DROP_DOWN, 0, pos++, 2, 1);
    }

    public void newBeanValues() {
    }

    public void newScreenValues() {

    }
}
