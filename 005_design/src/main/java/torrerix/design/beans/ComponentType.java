package torrerix.design.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A component type defined in Lua, and, held by a component, that component's values: its own
 * properties, the layout properties a panel gives its children and the injected layout
 * properties the component got from its parent panel.
 */
public class ComponentType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String icon;
	private List<ComponentElement> properties;
	private List<ComponentElement> layoutProperties;
	private List<ComponentElement> injectedLayoutProperties = new ArrayList<>();

	public ComponentType() {

	}

	public ComponentType(String name, String icon, List<ComponentElement> properties, List<ComponentElement> layoutProperties) {
		this.name = name;
		this.icon = icon;
		this.properties = properties;
		this.layoutProperties = layoutProperties;
	}

	/**
	 * A deep copy whose values are fresh: each property starts at its default.
	 */
	public ComponentType cloneNew() {
		ComponentType componentType = merge(null, this);
		for (ComponentElement element : componentType.properties)
			element.currentValue = element.defaultValue;
		return componentType;
	}

	/**
	 * The compiled definition carrying the stored current values, matched by property key;
	 * merge(null, type) is a deep copy of type and merge(stored, null) is stored.
	 */
	public static ComponentType merge(ComponentType stored, ComponentType compiled) {
		if (compiled == null)
			return stored;
		ComponentType merged = new ComponentType(compiled.name, compiled.icon, copy(compiled.properties), copy(compiled.layoutProperties));
		merged.injectedLayoutProperties = copy((stored == null ? compiled : stored).injectedLayoutProperties);
		if (stored != null)
			copyValues(merged, stored);
		return merged;
	}

	/**
	 * Sets the current values of target's elements from source's elements with the same property
	 * key.
	 */
	public static void copyValues(ComponentType target, ComponentType source) {
		copyValues(target.properties, source.properties);
		copyValues(target.layoutProperties, source.layoutProperties);
		copyValues(target.injectedLayoutProperties, source.injectedLayoutProperties);
	}

	/**
	 * Takes new injected layout properties from the parent panel, keeping the values of those
	 * whose property key is unchanged.
	 */
	public void changeInjectedLayoutProperties(List<ComponentElement> layoutProperties) {
		List<ComponentElement> old = injectedLayoutProperties;
		injectedLayoutProperties = copy(layoutProperties);
		copyValues(injectedLayoutProperties, old);
	}

	private static List<ComponentElement> copy(List<ComponentElement> elements) {
		if (elements == null)
			return null;
		List<ComponentElement> copies = new ArrayList<>();
		for (ComponentElement element : elements)
			copies.add(new ComponentElement(element));
		return copies;
	}

	private static void copyValues(List<ComponentElement> target, List<ComponentElement> source) {
		if (target == null || source == null)
			return;
		for (ComponentElement element : target)
			for (ComponentElement sourceElement : source)
				if (Objects.equals(element.property, sourceElement.property))
					element.currentValue = sourceElement.currentValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<ComponentElement> getProperties() {
		return properties;
	}

	public void setProperties(List<ComponentElement> properties) {
		this.properties = properties;
	}

	public List<ComponentElement> getLayoutProperties() {
		return layoutProperties;
	}

	public void setLayoutProperties(List<ComponentElement> layoutProperties) {
		this.layoutProperties = layoutProperties;
	}

	public List<ComponentElement> getInjectedLayoutProperties() {
		return injectedLayoutProperties;
	}

	public void setInjectedLayoutProperties(List<ComponentElement> injectedLayoutProperties) {
		this.injectedLayoutProperties = injectedLayoutProperties;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, icon, properties, layoutProperties, injectedLayoutProperties);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ComponentType other = (ComponentType) obj;
		return Objects.equals(name, other.name) && Objects.equals(icon, other.icon) && Objects.equals(properties, other.properties)
				&& Objects.equals(layoutProperties, other.layoutProperties)
				&& Objects.equals(injectedLayoutProperties, other.injectedLayoutProperties);
	}

}
