/*
 * Adds a list of child components to Component; it starts empty.
 */
package torrerix.design.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * A component that lays out child components.
 */
public class Panel extends Component {

	private static final long serialVersionUID = 1L;

	private List<Component> components = new ArrayList<Component>();

	public List<Component> getComponents() {
		return components;
	}

	public void setComponents(List<Component> components) {
		this.components = components;
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals first checks that both objects have the same class, so the cast runs only
		// when obj is a Panel.
		return super.equals(obj) && components.equals(((Panel) obj).components);
	}

}
