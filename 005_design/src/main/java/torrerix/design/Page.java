package torrerix.design;

import java.io.Serializable;
import java.util.Objects;

import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentType;

/**
 * A page of the design: the page type's properties and the root of its component tree.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Orientation orientation = Orientation.Portrait;
	private ComponentType pageComponentType;
	private Component baseComponent;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public ComponentType getPageComponentType() {
		return pageComponentType;
	}

	public void setPageComponentType(ComponentType pageComponentType) {
		this.pageComponentType = pageComponentType;
	}

	public Component getBaseComponent() {
		return baseComponent;
	}

	public void setBaseComponent(Component baseComponent) {
		this.baseComponent = baseComponent;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The name alone, so the project tree finds the page again after its values are edited.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Page other = (Page) obj;
		return Objects.equals(name, other.name) && orientation == other.orientation
				&& Objects.equals(pageComponentType, other.pageComponentType) && Objects.equals(baseComponent, other.baseComponent);
	}

}
