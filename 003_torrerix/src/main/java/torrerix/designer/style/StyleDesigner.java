package torrerix.designer.style;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import torrerix.design.Style;
import torrerix.designer.FormEditListener;
import torrerix.designer.ProjectModel;
import torrerix.designer.forms.StyleForm;

/**
 * Edit card for the selected style: a {@link StyleForm} whose edits are recorded as changes when
 * an editor loses focus.
 */
public class StyleDesigner extends JPanel {
	private static final long serialVersionUID = 1L;

	private StyleForm styleForm = new StyleForm();

	public StyleDesigner(ProjectModel projectModel) {
		super(new BorderLayout());
		styleForm.setProjectModel(projectModel);
		// The form sits in a scroll pane, so it is this card that is hidden when another is shown.
		new FormEditListener(styleForm, projectModel).listenTo(this);
		add(new JScrollPane(styleForm), BorderLayout.CENTER);
	}

	public void setStyle(Style style) {
		styleForm.setCurrentBean(style);
	}
}
