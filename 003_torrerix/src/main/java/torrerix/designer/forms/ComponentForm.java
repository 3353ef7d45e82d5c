/*
 * Shows an editable form for the properties of one ComponentType, with one edit element per shown
 * property. Elements sit in titled group panels named by the text before a slash in the property
 * name. Values flow from the ComponentElement objects into the widgets with beanIntoGui and back
 * with guiIntoBean. Switching components first saves the widgets into the previous one, then
 * either rebinds the existing editors when the property layout matches or rebuilds the whole
 * panel. Losing focus in an editor schedules a check that notifies listeners when some widget
 * differs from its bound value.
 */
package torrerix.designer.forms;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentType;
import torrerix.designer.ProjectModel;
import torrerix.designer.style.AudioComboBoxModel;
import torrerix.designer.style.FontComboBoxModel;
import torrerix.designer.style.ImageComboBoxModel;
import torrerix.designer.style.StyleComboBoxModel;

public class ComponentForm extends JPanel implements FocusListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Component the current panels and editors were built for; it is compared with component to
	 * choose between rebinding and rebuilding.
	 */
	private ComponentType lastBean;
	private ComponentType component;
	private ProjectModel projectModel;
	/**
	 * Holds one editor per shown property, in property order, which rebindForm depends on when it
	 * walks the properties again.
	 */
	private List<EditElement> editElements = new ArrayList<EditElement>();
	private List<ComponentFormChangedListener> componentFormChangedListeners = new ArrayList<ComponentForm.ComponentFormChangedListener>();
	
	public ComponentForm() {
		super(new GridBagLayout());
	}
	
	public void addComponentFormChangedListener(ComponentFormChangedListener componentFormChangedListener) {
		componentFormChangedListeners.add(componentFormChangedListener);
	}
	
	public void removeComponentFormChangedListener(ComponentFormChangedListener componentFormChangedListener) {
		componentFormChangedListeners.remove(componentFormChangedListener);
	}
	
	public void changed() {
		// Runs later on the event dispatch thread, so the comparison sees the widget state after
		// the current event has been handled. Listeners fire only when at least one editor reports
		// a difference.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(hasChanged()) {
					for(ComponentFormChangedListener componentFormChangedListener : componentFormChangedListeners) {
						componentFormChangedListener.componentHasChanged();
					}
				}
			}
		});
	}
	
	public boolean hasChanged() {
		// Stops at the first editor that differs; an empty form reports no change.
		for(EditElement editElement : editElements) {
			if(editElement.hasChanged())
				return true;
		}
		return false;
	}
	
	/**
	 * The component that is currently being edited
	 * @return
	 */
	public ComponentType getEditComponent() {
		return component;
	}
	
	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Every editor widget is registered with this form in rebuildForm, so leaving any of them
		// triggers a change check.
		changed();
	}

	private void rebuildForm() {
		// Refreshes the current editors from the elements they are still bound to before the
		// structure is compared.
		if(lastBean != null) {
			beanIntoGui();
		}
		
		if(!hasFormChangedStructure()) {
			// Same layout: the existing widgets are kept and pointed at the new component's
			// elements.
			rebindForm();
		} else {
			// Different layout or missing component: all widgets and editors are discarded, which
			// leaves an empty panel when component is null.
			removeAll();
			editElements.clear();
			lastBean = component;
			if(component != null) {
				lastBean = component;
				String currentGroupName = null;
				JPanel currentPanel = null;
				
				// Each group panel gets its own row in column 0, starting at row 1 and stretched
				// to the full width.
				GridBagConstraints mainGbc = new GridBagConstraints();
				mainGbc.anchor = GridBagConstraints.WEST;
				mainGbc.fill = GridBagConstraints.BOTH;
				mainGbc.gridx = 0;
				mainGbc.gridy = 1;
				mainGbc.weighty = 0;
				mainGbc.weightx = 100;
				mainGbc.insets = new Insets(3, 5, 3, 5);
				GridBagConstraints gbc = null;
				// Hidden properties get no editor, matching the counting in rebindForm.
				for(ComponentElement componentElement : component.getProperties()) {
					if(componentElement.show) {
						String group = "";
						String name = componentElement.name;
						// For example "Layout/Width" gives group "Layout" and label "Width". A
						// name without a slash goes in a group with an empty title.
						if(name.indexOf("/") != -1) {
							group = name.substring(0, name.indexOf("/"));
							name = name.substring(name.indexOf("/") + 1);
						}
						
						// A new titled panel starts whenever the group differs from the previous
						// shown property's group. So properties A/x, B/y, A/z produce three
						// panels, two of them titled A.
						if(currentPanel == null || ! group.equals(currentGroupName)) {
							currentGroupName = group;
							currentPanel = new JPanel(new GridBagLayout());
							currentPanel.setBorder(BorderFactory.createTitledBorder(group));
							
							add(currentPanel, mainGbc);
							mainGbc.gridy ++;
							
							// Row numbering restarts inside each new group panel, with labels in
							// column 0 and editors in column 1.
							gbc = new GridBagConstraints();
							gbc.gridx = 0;
							gbc.gridy = 1;
							gbc.weightx = 0;
							gbc.anchor = GridBagConstraints.WEST;
							gbc.fill = GridBagConstraints.BOTH;
							gbc.insets = new Insets(2, 5, 2, 5);
						}
						
						EditElement editElement = createEditComponent(componentElement);
						// Loads the current value before the widget is shown.
						editElement.beanIntoGui();
						
						if(editElement.getComponent() != null)
							editElement.getComponent().addFocusListener(this);
						
						JComponent labelComponent = editElement.getLabelComponent();
						// Editors without a label component, such as the checkbox, get no label
						// cell. Otherwise a new label with the group prefix removed goes in column
						// 0.
						if(labelComponent != null) {
							currentPanel.add(new JLabel(name), gbc);
						}
						// The editor takes column 1 with the horizontal weight, then the
						// constraints move back to column 0 on the next row.
						gbc.gridx = 1;
						gbc.weightx = 50;
						editElements.add(editElement);
						currentPanel.add(editElement.getComponent(), gbc);
						
						gbc.gridx = 0;
						gbc.weightx = 0;
						gbc.gridy ++;
					}
				}
				
				// The trailing empty label absorbs all spare vertical space so the group panels
				// stay packed at the top.
				mainGbc.weighty = 100;
				mainGbc.weightx = 100;
				
				add(new JLabel(), mainGbc);
			}
			
			if(component != null && lastBean.equals(component)) {
				beanIntoGui();
			}
		}
	}

	private EditElement createEditComponent(ComponentElement componentElement) {
		// Audio, Font, Image and Style editors list choices read from projectModel, so it must be
		// set before the form is built, which both setComponentType methods do. Selection uses the
		// element's own options, and any other edit type falls back to a placeholder editor.
		switch (componentElement.editType) {
		case Audio:
		{
			AudioComboBoxModel audioComboBoxModel = new AudioComboBoxModel();
			audioComboBoxModel.refresh(projectModel);
			return new EditElementSelection(componentElement, audioComboBoxModel);
		}
		case Boolean:
			return new EditElementBoolean(componentElement);
		case Font: {
			FontComboBoxModel fontComboBoxModel = new FontComboBoxModel();
			fontComboBoxModel.refresh(projectModel);
			return new EditElementSelection(componentElement, fontComboBoxModel);
		}
		case Image:  {
			ImageComboBoxModel imageComboBoxModel = new ImageComboBoxModel();
			imageComboBoxModel.refresh(projectModel);
			return new EditElementSelection(componentElement, imageComboBoxModel);
		}
		case Integer: return new EditElementInt(componentElement);
		case Double: return new EditElementDouble(componentElement);
		case Selection: return new EditElementSelection(componentElement);
		case String: return new EditElementString(componentElement);
		case Display: return new EditElementDisplay(componentElement);
		case Style: {
			StyleComboBoxModel styleComboBoxModel = new StyleComboBoxModel(null);
			styleComboBoxModel.refresh(projectModel);
			return new EditElementSelection(componentElement, styleComboBoxModel);
		}
		default:
			return new EditElementUnknown(componentElement);
		}
	}

	private boolean hasFormChangedStructure() {
		// A missing bean on either side always needs a rebuild
		if(lastBean == null || component == null)
			return true;
		
		// These checks compare only the layout, never the values: property count, component name,
		// then each property's name, edit type and visibility by index. Two separate instances
		// with the same layout therefore count as the same structure.
		if(lastBean.getProperties().size() != component.getProperties().size())
			return true;
		
		if(!lastBean.getName().equals(component.getName()))
			return true;
		
		for(int t = 0; t < lastBean.getProperties().size(); t ++) {
			ComponentElement p1 = lastBean.getProperties().get(t);
			ComponentElement p2 = component.getProperties().get(t);
			
			if(!p1.name.equals(p2.getName()) || p1.editType != p2.editType || p1.show != p2.show)
				return true;
		}
		
		return false;
	}

	/**
	 * Rebinds the form elements in case the component changes to a new instance
	 */
	public void rebindForm() {
		// pos advances only for shown properties, mirroring how rebuildForm filled editElements.
		// This is valid only when hasFormChangedStructure has found the layout unchanged and
		// component is not null.
		int pos = 0;
		for(ComponentElement componentElement : component.getProperties()) {
			if(componentElement.show) {
				editElements.get(pos ++).rebind(componentElement);
			}
		}
	}

	/**
	 * Changes the edit component
	 * @param component
	 * @param projectModel
	 */
	public void setComponentType(ComponentType component, ProjectModel projectModel) {
		// Order matters: pending edits are written into the old component's elements before the
		// editors are rebound to the new one or replaced.
		this.projectModel = projectModel;
		if(this.component != null) {
			guiIntoBean();
		}
		this.component = component;
		rebuildForm();
	}
	
	/**
	 * Sets the component list
	 * @param layoutProperties the properties of the component
	 */
	public void setComponentType(List<ComponentElement> layoutProperties, ProjectModel projectModel) {
		this.projectModel = projectModel;
		if(component != null) {
			guiIntoBean();
		}
		// Wraps the bare list in a component with empty name strings. Consecutive lists with the
		// same property layout therefore compare as the same structure and are rebound rather than
		// rebuilt.
		this.component = new ComponentType("", "", layoutProperties, null);
		rebuildForm();
	}

	 /**
	 * Copies the properties into the GUI
	 */
	public void beanIntoGui() {
		for(EditElement editElement : editElements)
			editElement.beanIntoGui();
	}

	/**
	 * Copies the GUI into the bean
	 */
	public void guiIntoBean() {
		for(EditElement editElement : editElements)
			editElement.guiIntoBean();
	}
	
	/**
	 * Holds the optional separate label. A null label name leaves getLabelComponent returning
	 * null, which rebuildForm treats as no label cell.
	 */
	public abstract class AbstractEditElement implements EditElement {
		private JLabel label = null;
		
		protected AbstractEditElement(String labelName) {
			if(labelName != null) {
				label = new JLabel(getNameFromComplexName(labelName));
			}
		}
		
		protected String getNameFromComplexName(String labelName) {
			// Strip any group name
			if(labelName.indexOf("/") != -1) {
				labelName = labelName.substring(labelName.indexOf("/") + 1);
			}
			return labelName;
		}
		
		@Override
		public JComponent getLabelComponent() {
			return label;
		}
	}
	
	class EditElementUnknown extends AbstractEditElement {
		private JLabel label;

		EditElementUnknown(ComponentElement componentElement) {
			super(componentElement.name);
			// Shows the unsupported edit type's name; this editor never stores a value and never
			// reports a change.
			label = new JLabel("Unknown[" + componentElement.editType.name() + "]");
		}

		@Override
		public void beanIntoGui() {
		}

		@Override
		public void guiIntoBean() {
		}

		@Override
		public JComponent getComponent() {
			return label;
		}

		@Override
		public boolean hasChanged() {
			return false;
		}

		@Override
		public void rebind(ComponentElement componentElement) {
			label.setText("Unknown[" + componentElement.editType.name() + "]");
		}
	}

	class EditElementString extends AbstractEditElement {
		private ComponentElement componentElement;
		private JTextField text = new JTextField();

		EditElementString(ComponentElement componentElement) {
			super(componentElement.name);
			this.componentElement = componentElement;
			// Fills a missing value with the default on the bound element itself, so the element
			// is modified as soon as the editor is created; the other editors do the same.
			if(componentElement.currentValue == null) {
				componentElement.currentValue = componentElement.defaultValue;
			}
		}

		@Override
		public void rebind(ComponentElement componentElement) {
			this.componentElement = componentElement;
			beanIntoGui();
		}
		
		@Override
		public void beanIntoGui() {
			// The cast requires currentValue to be a String or null.
			text.setText((String)componentElement.currentValue);
		}

		@Override
		public void guiIntoBean() {
			componentElement.currentValue = text.getText();
		}

		@Override
		public JComponent getComponent() {
			return text;
		}
		
		@Override
		public boolean hasChanged() {
			String editedText = text.getText();
			if(editedText == null)
				editedText = "";
			// Null text and a null value both count as empty, so an empty field over a null value
			// is unchanged. The text is compared with the stored object, so a stored non-String
			// value always counts as changed.
			return !editedText.equals(componentElement.currentValue == null ? "" : componentElement.currentValue);
		}
	}

	class EditElementInt extends AbstractEditElement {
		private ComponentElement componentElement;
		/**
		 * The field uses an integer format, but values are read and stored as plain text strings,
		 * not numbers.
		 */
		private JFormattedTextField text = new JFormattedTextField(NumberFormat.getIntegerInstance());

		EditElementInt(ComponentElement componentElement) {
			super(componentElement.name);
			this.componentElement = componentElement;
			if(componentElement.currentValue == null) {
				componentElement.currentValue = componentElement.defaultValue;
			}
		}

		@Override
		public void rebind(ComponentElement componentElement) {
			this.componentElement = componentElement;
			beanIntoGui();
		}
		
		@Override
		public void beanIntoGui() {
			text.setText((String)componentElement.currentValue);
		}

		@Override
		public void guiIntoBean() {
			componentElement.currentValue = text.getText();
		}

		@Override
		public JComponent getComponent() {
			return text;
		}

		@Override
		public boolean hasChanged() {
			String editedText = text.getText();
			if(editedText == null)
				editedText = "";
			return !editedText.equals(componentElement.currentValue == null ? "" : componentElement.currentValue);
		}
	}

	class EditElementDouble extends AbstractEditElement {
		private ComponentElement componentElement;
		/**
		 * Stores values as text like the integer editor, with a general number format on the
		 * field.
		 */
		private JFormattedTextField text = new JFormattedTextField(NumberFormat.getNumberInstance());

		EditElementDouble(ComponentElement componentElement) {
			super(componentElement.name);
			this.componentElement = componentElement;
			if(componentElement.currentValue == null) {
				componentElement.currentValue = componentElement.defaultValue;
			}
		}

		@Override
		public void rebind(ComponentElement componentElement) {
			this.componentElement = componentElement;
			beanIntoGui();
		}
		
		@Override
		public void beanIntoGui() {
			text.setText((String)componentElement.currentValue);
		}

		@Override
		public void guiIntoBean() {
			componentElement.currentValue = text.getText();
		}

		@Override
		public JComponent getComponent() {
			return text;
		}
		

		@Override
		public boolean hasChanged() {
			String editedText = text.getText();
			if(editedText == null)
				editedText = "";
			return !editedText.equals(componentElement.currentValue == null ? "" : componentElement.currentValue);
		}
	}

	class EditElementDisplay extends AbstractEditElement {
		private ComponentElement componentElement;
		/**
		 * Read-only bold text: guiIntoBean does nothing and hasChanged is always false.
		 */
		private JLabel details = new JLabel();

		EditElementDisplay(ComponentElement componentElement) {
			super(componentElement.name);
			this.componentElement = componentElement;
			if(componentElement.currentValue == null) {
				componentElement.currentValue = componentElement.defaultValue;
			}
			details.setFont(details.getFont().deriveFont(Font.BOLD));
		}

		@Override
		public void rebind(ComponentElement componentElement) {
			this.componentElement = componentElement;
			beanIntoGui();
		}
		
		@Override
		public void beanIntoGui() {
			details.setText((String)componentElement.currentValue);
		}

		@Override
		public void guiIntoBean() {
		}

		@Override
		public JComponent getComponent() {
			return details;
		}

		@Override
		public boolean hasChanged() {
			return false;
		}
	}

	class EditElementSelection extends AbstractEditElement {
		private ComponentElement componentElement;
		private JComboBox<String> comboBox;

		EditElementSelection(ComponentElement componentElement) {
			super(componentElement.name);
			this.componentElement = componentElement;
			if(componentElement.currentValue == null) {
				componentElement.currentValue = componentElement.defaultValue;
			}
			// Choices come from the element's own option list.
			comboBox = new JComboBox<String>(componentElement.getOptions());
		}

		EditElementSelection(ComponentElement componentElement, ComboBoxModel<String> model) {
			super(componentElement.name);
			this.componentElement = componentElement;
			if(componentElement.currentValue == null) {
				componentElement.currentValue = componentElement.defaultValue;
			}
			// Choices come from a project-backed model supplied by createEditComponent.
			comboBox = new JComboBox<String>(model);
		}

		@Override
		public void rebind(ComponentElement componentElement) {
			this.componentElement = componentElement;
			beanIntoGui();
		}
		
		@Override
		public void beanIntoGui() {
			comboBox.setSelectedItem((String)componentElement.currentValue);
		}

		@Override
		public void guiIntoBean() {
			// Stores the selected item, which is null when nothing is selected.
			componentElement.currentValue = comboBox.getSelectedItem();
		}

		@Override
		public JComponent getComponent() {
			return comboBox;
		}
		
		@Override
		public boolean hasChanged() {
			String editedText = (String)comboBox.getSelectedItem();
			if(editedText == null)
				editedText = "";
			// A null selection and a null value both count as empty.
			return !editedText.equals(componentElement.currentValue == null ? "" : componentElement.currentValue);
		}
	}

	class EditElementBoolean extends AbstractEditElement {
		private ComponentElement componentElement;
		private JCheckBox checkBox;

		EditElementBoolean(ComponentElement componentElement) {
			// No separate label: the checkbox carries the property name with any group prefix
			// removed.
			super(null);
			this.componentElement = componentElement;
			if(componentElement.currentValue == null) {
				componentElement.currentValue = componentElement.defaultValue;
			}
			checkBox = new JCheckBox(getNameFromComplexName(componentElement.name));
		}
		
		@Override
		public void rebind(ComponentElement componentElement) {
			this.componentElement = componentElement;
			beanIntoGui();
		}

		@Override
		public void beanIntoGui() {
			// A null or non-Boolean value shows as unchecked.
			checkBox.setSelected(componentElement.currentValue != null && componentElement.currentValue instanceof Boolean
					&& (boolean)componentElement.currentValue);
		}

		@Override
		public void guiIntoBean() {
			// Stores a Boolean object, replacing whatever type the value had before.
			componentElement.currentValue = checkBox.isSelected();
		}

		@Override
		public JComponent getComponent() {
			return checkBox;
		}
		
		@Override
		public boolean hasChanged() {
			// Unboxes currentValue, so unlike beanIntoGui this needs the value to hold a Boolean.
			return ((boolean)componentElement.currentValue) != checkBox.isSelected();
		}
	}
	
	/**
	 * Used to edit the component
	 */
	interface EditElement {
		/**
		 * Copies the bean into the GUI
		 */
		public void beanIntoGui();
		
		/**
		 * Copies the GUI into the bean
		 */
		public void guiIntoBean();
		
		/**
		 * The element to display on the screen
		 * @return
		 */
		public JComponent getComponent();

		/**
		 * Gets the label component
		 * @return label or null if none 
		 */
		public JComponent getLabelComponent();
		
		/**
		 * Indicates if the GUI element has had the data changed
		 * @return
		 */
		public boolean hasChanged();

		/**
		 * Changes the bean being edited but keeps the editor
		 * @param componentElement
		 */
		public void rebind(ComponentElement componentElement);
	}

	/**
	 * Notified on the event dispatch thread after focus leaves an editor, when at least one
	 * editor's widget differs from its bound value.
	 */
	public interface ComponentFormChangedListener {
		/**
		 * The data in the component has been changed since the form was created
		 */
		public void componentHasChanged();
	}
}
