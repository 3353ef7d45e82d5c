/*
 * Tests for how component types carry edited values between copies. Values are matched by property
 * key, not by list position. A merge takes its layout and icon from the compiled type and its
 * values from the stored one. Cloning resets each value to its default, and replacing injected
 * layout properties keeps any value whose key is still present.
 */
package torrerix.design.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import torrerix.design.beans.ComponentElement.EditType;

public class ComponentTypeTest {

	/**
	 * Each element uses its property name as both label and key and has default "d", so a reset to
	 * the default can be seen as "d".
	 */
	private static ComponentElement element(String property, Object value) {
		ComponentElement element = new ComponentElement(property, property, EditType.String, "d", null);
		element.currentValue = value;
		return element;
	}

	private static List<ComponentElement> elements(ComponentElement... elements) {
		return new ArrayList<>(Arrays.asList(elements));
	}

	private static Object value(List<ComponentElement> elements, int index) {
		return elements.get(index).currentValue;
	}

	@Test
	public void mergeCarriesStoredValuesIntoCompiledDefinition() {
		ComponentType stored = new ComponentType("Text", "old.ico", elements(element("kept", "mine"), element("removed", "gone")), null);
		stored.changeInjectedLayoutProperties(elements(element("weight", "2")));
		ComponentType compiled = new ComponentType("Text", "text.ico", elements(element("added", null), element("kept", null)), null);

		// The merge keeps the compiled icon and the compiled property list in compiled order.
		// "kept" takes the stored "mine", "added" stays null and "removed" is dropped. Injected
		// layout values come from the stored type.
		ComponentType merged = ComponentType.merge(stored, compiled);
		assertEquals("text.ico", merged.getIcon());
		assertEquals(2, merged.getProperties().size());
		assertEquals("added", merged.getProperties().get(0).property);
		assertNull(value(merged.getProperties(), 0));
		assertEquals("mine", value(merged.getProperties(), 1));
		assertEquals("2", value(merged.getInjectedLayoutProperties(), 0));
		// The compiled argument itself is left unchanged by the merge.
		assertNull(value(compiled.getProperties(), 1));

		// With no stored type, merge returns an equal copy whose elements are distinct objects.
		// With no compiled type it returns the stored instance, and with neither it returns null.
		ComponentType copy = ComponentType.merge(null, merged);
		assertEquals(merged, copy);
		assertNotSame(merged.getProperties().get(1), copy.getProperties().get(1));
		assertSame(stored, ComponentType.merge(stored, null));
		assertNull(ComponentType.merge(null, null));
	}

	@Test
	public void cloneNewStartsFromDefaults() {
		ComponentType type = new ComponentType("Text", "text.ico", elements(element("text", "edited")), elements(element("weight", "1")));
		ComponentType clone = type.cloneNew();
		// The clone starts from the default "d" rather than "edited", and editing the clone leaves
		// the original unchanged.
		assertEquals("d", value(clone.getProperties(), 0));
		clone.getProperties().get(0).currentValue = "changed";
		assertEquals("edited", value(type.getProperties(), 0));
		assertEquals(type.getLayoutProperties(), clone.getLayoutProperties());
	}

	@Test
	public void valuesFollowPropertyKeys() {
		ComponentType target = new ComponentType("Text", null, elements(element("a", "1"), element("b", "2")), null);
		ComponentType source = new ComponentType("Text", null, elements(element("b", "B"), element("c", "C")), null);
		source.changeInjectedLayoutProperties(elements(element("w", "W")));
		target.changeInjectedLayoutProperties(elements(element("w", null)));
		// "a" keeps "1" because the source has no "a", "b" takes "B", and the source's "c" has no
		// target slot and is ignored.
		ComponentType.copyValues(target, source);
		assertEquals("1", value(target.getProperties(), 0));
		assertEquals("B", value(target.getProperties(), 1));
		assertEquals("W", value(target.getInjectedLayoutProperties(), 0));

		List<ComponentElement> parentLayout = elements(element("h", null), element("w", null));
		// The new parent list adds "h" before "w". "h" starts empty, "w" keeps "W", and the list
		// passed in stays null, so the component holds its own copies.
		target.changeInjectedLayoutProperties(parentLayout);
		assertNull(value(target.getInjectedLayoutProperties(), 0));
		assertEquals("W", value(target.getInjectedLayoutProperties(), 1));
		assertNull(value(parentLayout, 1));
	}

}
