package torrerix.design.beans;

import java.io.Serializable;
import java.util.Objects;

/**
 * A component placed on a page: its id, an optional name and its type with the current values.
 */
public class Component implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private ComponentType componentType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	/**
	 * The tree label: the name, else the type name and the id.
	 */
	@Override
	public String toString() {
		if (name != null && name.length() > 0)
			return name;
		return (componentType == null ? "" : componentType.getName()) + " " + id;
	}

	/**
	 * The id alone, which never changes: the project tree keeps components in hash tables while
	 * they are edited and moved.
	 */
	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Component other = (Component) obj;
		return id == other.id && Objects.equals(name, other.name) && Objects.equals(componentType, other.componentType);
	}

}
