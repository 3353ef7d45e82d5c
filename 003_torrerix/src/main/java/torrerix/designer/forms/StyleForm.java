/*
 * Edits a Style through four field groups: a UseRegEx text field, text settings, and two parallel
 * image groups, one for normal and one for active images. Three combo models feed the font
 * drop-down and both image drop-downs, and they are refreshed from the project model whenever new
 * bean values arrive or the form is shown. The project model is supplied after construction
 * through setProjectModel, which refreshes only the font list, so the image lists wait for the
 * next bean values or the next show.
 */
package torrerix.designer.forms;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import snap.swing.Form;
import snap.swing.JColorCustomField;

import torrerix.design.Style;
import torrerix.designer.Constants;
import torrerix.designer.ProjectModel;
import torrerix.designer.style.FontComboBoxModel;
import torrerix.designer.style.ImageComboBoxModel;

public class StyleForm extends Form<Style> implements ComponentListener {
    private static final long serialVersionUID = 1L;

    private FontComboBoxModel fontComboBoxModel;
    private ImageComboBoxModel imageNormalComboBoxModel;
    private ImageComboBoxModel imageActiveComboBoxModel;

    /**
     * Stays null until setProjectModel is called, and every refresh passes whatever value it holds
     * at that moment.
     */
    private ProjectModel projectModel;

    public StyleForm() {
	super(new Style(), Constants.formFirstColumWidth);
	addComponentListener(this);
    }

    public ProjectModel getProjectModel() {
	return projectModel;
    }

    public void setProjectModel(ProjectModel projectModel) {
	this.projectModel = projectModel;
	// Needs initForm to have created fontComboBoxModel first, and it leaves both image models as
	// they were.
	fontComboBoxModel.refresh(projectModel);
    }

    protected void initForm() {

	// Each group counts its field positions from zero, because pos is reset before every group,
	// while the groups themselves sit at 0 to 3.
	int pos = 0;

	// The models are created before the groups because addField receives them, and the normal and
	// active image drop-downs get separate instances so their lists stay apart.
	fontComboBoxModel = new FontComboBoxModel();
	imageNormalComboBoxModel = new ImageComboBoxModel();
	imageActiveComboBoxModel = new ImageComboBoxModel();

	FieldGroup fg = addFieldGroup("Components", 0, pos, 1, 1, 1, 1);
	fg.addField("UseRegEx", FieldType.STRING, 1, pos++, 2, 1);

	pos = 0;
	fg = addFieldGroup("Text", 0, 1, 1, 1, 1, 1);
	fg.addField("Font", FieldType.DROP_DOWN, 0, pos++, 2, 1, new Object[] { fontComboBoxModel });
	// The colour field uses a supplied JColorCustomField editor instead of a built-in field type.
	fg.addField("Color", FieldType.CUSTOM, 0, pos++, 2, 1, new Object[] { new JColorCustomField() });
	fg.addField("FontSize", FieldType.FRACTION, 0, pos++, 2, 1);
	fg.addField("FontType", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("HorizontalAlignment", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("VerticleAlignment", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	// Dotted names address one side of an inset property and are each paired with a shorter
	// caption.
	fg.addField("TextDpInset.Top","Text Dp Top", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("TextDpInset.Bottom","Text Dp Bottom", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("TextDpInset.Left","Text Dp Left", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("TextDpInset.Right","Text Dp Right", FieldType.REAL_NUMBER, 0, pos++, 2, 1);

	pos = 0;
	fg = addFieldGroup("Image Base", 0, 2, 1, 1, 1, 1);
	fg.addField("ImageNormalFillMode","Fill Mode", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("ImageNormalInset.Top","Top", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalInset.Bottom","Bottom", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalInset.Left","Left", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalInset.Right","Right", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalDpInset.Top","Dp Top", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalDpInset.Bottom","Dp Bottom", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalDpInset.Left","Dp Left", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalDpInset.Right","Dp Right", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageNormalHorizontalAlignment","HorizontalAlignment", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("ImageNormalVerticleAlignment","VerticleAlignment", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	// This is the last of twelve fields in this group, so pos ends at 12.
	fg.addField("ImageNormal","Image", FieldType.DROP_DOWN, 0, pos++, 2, 1, new Object[] { imageNormalComboBoxModel });

	pos = 0;
	// Mirrors Image Base field for field, with Active in place of Normal in each property name.
	fg = addFieldGroup("Image Other", 0, 3, 1, 1, 1, 1);
	fg.addField("ImageActiveFillMode","Fill Mode", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("ImageActiveInset.Top","Top", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveInset.Bottom","Bottom", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveInset.Left","Left", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveInset.Right","Right", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveDpInset.Top","Dp Top", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveDpInset.Bottom","Dp Bottom", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveDpInset.Left","Dp Left", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveDpInset.Right","Dp Right", FieldType.REAL_NUMBER, 0, pos++, 2, 1);
	fg.addField("ImageActiveHorizontalAlignment","HorizontalAlignment", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("ImageActiveVerticleAlignment","VerticleAlignment", FieldType.DROP_DOWN, 0, pos++, 2, 1);
	fg.addField("ImageActive","Image", FieldType.DROP_DOWN, 0, pos++, 2, 1, new Object[] { imageActiveComboBoxModel });
	// After twelve fields at positions 0 to 11, the spacer lands at 12.
	fg.addVerticleSpacer(pos++);
    }

    public void newBeanValues() {
	// All three lists are rebuilt against the current project model whenever the form takes new
	// bean values.
	fontComboBoxModel.refresh(projectModel);
	imageNormalComboBoxModel.refresh(projectModel);
	imageActiveComboBoxModel.refresh(projectModel);
    }

    public void newScreenValues() {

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
	// Showing the form repeats the refresh, so fonts and images changed elsewhere appear in the
	// lists.
	fontComboBoxModel.refresh(projectModel);
	imageNormalComboBoxModel.refresh(projectModel);
	imageActiveComboBoxModel.refresh(projectModel);
    }

}
