package torrerix.design.beans;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One property of a component type, as defined in Lua: the label (may be "Group/Field"), the
 * Lua property key (may be dotted), how it is edited, and its default and current values.
 */
public class ComponentElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * How a property is edited in the designer.
	 */
	public enum EditType {
		Audio, Boolean, Font, Image, Integer, Double, Selection, String, Display, Style
	}

	/**
	 * The names of the edit types, the type names a Lua definition may use.
	 */
	public static final Set<String> KNOWNEDIT_TYPES = new HashSet<>();

	static {
		for (EditType editType : EditType.values())
			KNOWNEDIT_TYPES.add(editType.name());
	}

	public String name;
	public String property;
	public EditType editType;
	public Object defaultValue;
	public Object currentValue;
	public boolean show = true;
	public String[] options;

	public ComponentElement() {

	}

	public ComponentElement(String name, String property, EditType editType, Object defaultValue, String[] options) {
		this.name = name;
		this.property = property;
		this.editType = editType;
		this.defaultValue = defaultValue;
		this.options = options;
	}

	/**
	 * A copy carrying the same values.
	 */
	ComponentElement(ComponentElement element) {
		this(element.name, element.property, element.editType, element.defaultValue, element.options);
		currentValue = element.currentValue;
		show = element.show;
	}

	public String getName() {
		return name;
	}

	public EditType getEditType() {
		return editType;
	}

	public String[] getOptions() {
		return options;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, property, editType, defaultValue, currentValue, show) * 31 + Arrays.hashCode(options);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ComponentElement other = (ComponentElement) obj;
		return Objects.equals(name, other.name) && Objects.equals(property, other.property) && editType == other.editType
				&& Objects.equals(defaultValue, other.defaultValue) && Objects.equals(currentValue, other.currentValue)
				&& show == other.show && Arrays.equals(options, other.options);
	}

}
