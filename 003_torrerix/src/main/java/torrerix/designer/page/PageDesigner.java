package torrerix.designer.page;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import snap.swing.Form;

import torrerix.client.view.ProjectPanel;
import torrerix.design.Page;
import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentType;
import torrerix.design.beans.Panel;
import torrerix.designer.ComponentEditListener;
import torrerix.designer.Constants;
import torrerix.designer.FormEditListener;
import torrerix.designer.ProjectModel;
import torrerix.designer.forms.ComponentForm;
import torrerix.designer.forms.PageForm;

/**
 * Edit card for a page or a component. A page shows its {@link PageForm} and the properties of its
 * page type; a component shows its name, its properties and the layout values its parent panel
 * gives it. Beside the forms a {@link ProjectPanel} draws the page through Lua.
 */
public class PageDesigner extends JPanel implements ProjectModel.RecompileListener {
	private static final long serialVersionUID = 1L;

	private ProjectModel projectModel;
	private Page page;
	private Component component;

	private CardLayout cardLayout = new CardLayout();
	private JPanel formsPanel = new JPanel(cardLayout);

	private PageForm pageForm = new PageForm();
	private ComponentForm pageTypeForm = new ComponentForm();
	private ComponentNameForm componentNameForm = new ComponentNameForm();
	private ComponentForm componentForm = new ComponentForm();
	private ComponentForm layoutForm = new ComponentForm();
	private ComponentEditListener componentEdits;
	private ComponentEditListener layoutEdits;

	private ProjectPanel projectPanel;

	public PageDesigner(ProjectModel projectModel) {
		super(new BorderLayout());
		this.projectModel = projectModel;

		JPanel pageCard = createCard(pageForm, pageTypeForm);
		JPanel componentCard = createCard(componentNameForm, componentForm, layoutForm);
		new FormEditListener(pageForm, projectModel).listenTo(pageCard);
		new FormEditListener(componentNameForm, projectModel).listenTo(componentCard);
		new ComponentEditListener(pageTypeForm, projectModel);
		componentEdits = new ComponentEditListener(componentForm, projectModel);
		layoutEdits = new ComponentEditListener(layoutForm, projectModel);
		formsPanel.add(pageCard, "Page");
		formsPanel.add(componentCard, "Component");

		JScrollPane formsScrollPane = new JScrollPane(formsPanel);
		formsScrollPane.setPreferredSize(new Dimension(350, 250));
		projectPanel = new ProjectPanel(projectModel);
		add(formsScrollPane, BorderLayout.WEST);
		add(projectPanel, BorderLayout.CENTER);

		projectModel.addRecompileListener(this);
	}

	/** Stacks the parts at the top of a card. */
	private JPanel createCard(java.awt.Component... parts) {
		JPanel card = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		for (java.awt.Component part : parts) {
			card.add(part, gbc);
		}
		gbc.weighty = 1;
		card.add(new JLabel(), gbc);
		return card;
	}

	public Page getPage() {
		return page;
	}

	/**
	 * Shows the page in the preview and, when editPage is set, its forms.
	 */
	public void setPage(Page page, boolean editPage) {
		this.page = page;
		if (editPage) {
			component = null;
			pageForm.setCurrentBean(page);
			pageTypeForm.setComponentType((ComponentType) null, projectModel);
			pageTypeForm.setComponentType(page.getPageComponentType(), projectModel);
			cardLayout.show(formsPanel, "Page");
		}
		projectPanel.showPage(page);
	}

	/**
	 * Shows the page holding the component and the component's forms. The parent panel is where
	 * the layout values come from; the component already holds them. The forms are built anew, so
	 * their style, font, image and audio lists are the project's current ones. An edit still held
	 * in the forms is recorded first.
	 */
	public void setComponent(Page page, Panel parent, Component component) {
		componentEdits.changed();
		layoutEdits.changed();
		setPage(page, false);
		this.component = component;
		componentNameForm.setCurrentBean(component);
		componentForm.setComponentType((ComponentType) null, projectModel);
		layoutForm.setComponentType((ComponentType) null, projectModel);
		bindComponent();
		cardLayout.show(formsPanel, "Component");
	}

	private void bindComponent() {
		componentForm.setComponentType(component.getComponentType(), projectModel);
		layoutForm.setComponentType(component.getComponentType().getInjectedLayoutProperties(), projectModel);
	}

	/**
	 * A change may have set values the forms do not show yet, a new page or style name say, and the
	 * recompile may have replaced the component types: the forms show their values again first, so
	 * binding them to the current types writes back nothing stale.
	 */
	@Override
	public void luaRecompiled() {
		pageForm.beanIntoGui();
		pageTypeForm.beanIntoGui();
		componentForm.beanIntoGui();
		layoutForm.beanIntoGui();
		if (page != null) {
			pageTypeForm.setComponentType(page.getPageComponentType(), projectModel);
		}
		if (component != null) {
			bindComponent();
		}
	}

	/**
	 * The component's name, which named components are known by in Lua.
	 */
	static class ComponentNameForm extends Form<Component> {
		private static final long serialVersionUID = 1L;

		ComponentNameForm() {
			super(new Component(), Constants.formFirstColumWidth);
		}

		@Override
		protected void initForm() {
			FieldGroup fg = addFieldGroup("Component", 0, 0, 1, 1, 1, 1);
			fg.addField("Name", FieldType.STRING, 0, 0, 2, 1);
		}

		@Override
		protected void newBeanValues() {
		}

		@Override
		protected void newScreenValues() {
		}
	}
}
