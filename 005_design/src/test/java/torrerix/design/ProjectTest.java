/*
 * Round-trip tests for a saved project file, plus a check that loading refuses a design naming a
 * class outside the design's own types. The helpers build pages whose panels and components take
 * ids from the same design, so each page's ids continue the design's sequence. The second test
 * writes its own zip by hand, so it can plant a foreign typed value where a property value
 * belongs.
 */
package torrerix.design;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.map.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentElement.EditType;
import torrerix.design.beans.ComponentType;
import torrerix.design.beans.Panel;

public class ProjectTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Properties are cloned from defaults and then edited: index 0 (text) takes the given value
	 * and index 2 (bold) becomes true, so saved values differ from the defaults.
	 */
	private static ComponentType type(String name, Object value) {
		ComponentElement text = new ComponentElement("Text/Text", "text", EditType.String, "x", null);
		ComponentElement align = new ComponentElement("Align", "align", EditType.Selection, "Left", new String[] { "Left", "Right" });
		ComponentElement bold = new ComponentElement("Bold", "font.bold", EditType.Boolean, false, null);
		ComponentType componentType = new ComponentType(name, "text.ico", Arrays.asList(text, align, bold), null).cloneNew();
		componentType.getProperties().get(0).currentValue = value;
		componentType.getProperties().get(2).currentValue = true;
		return componentType;
	}

	/**
	 * The panel takes its id before the component, so on a fresh design the first page's panel
	 * gets the first generated id.
	 */
	private static Page page(Design design, String name) {
		Panel panel = new Panel();
		panel.setId(design.generateNextId());
		panel.setComponentType(type("VerticalPanel", "p"));
		Component component = new Component();
		component.setId(design.generateNextId());
		component.setName("label");
		component.setComponentType(type("Text", "hello"));
		// The component receives the panel's properties as injected layout properties, so a saved
		// page also carries layout values.
		component.getComponentType().changeInjectedLayoutProperties(panel.getComponentType().getProperties());
		panel.getComponents().add(component);
		Page page = new Page();
		page.setName(name);
		page.setOrientation(Orientation.Landscape);
		page.setPageComponentType(type("Page", name));
		page.setBaseComponent(panel);
		return page;
	}

	@Test
	public void savesAndLoadsBack() throws Exception {
		File file = folder.newFile("test.tr");
		Project project = new Project(file);
		Design design = project.getDesign();
		design.setName("Game");
		design.getPages().add(page(design, "Main"));
		design.getPages().add(page(design, "Other"));
		design.setDefaultPage("Main");
		Style style = new Style();
		style.setName("Big");
		style.setFontSize(20f);
		style.getTextDpInset().setLeft(2.5);
		design.getStyles().add(style);
		project.getImageFiles().add(new ProjectImageFile("a.png", new byte[] { 1, 2 }));
		project.getFontFiles().add(new ProjectFontFile("f.ttf", new byte[] { 3 }));
		// This script has no ".lua" suffix and a package header with order 5, while the next has
		// order -3.
		project.getScriptFiles().add(new ProjectScriptFile("late", "-- package: base\n-- order: 5\n".getBytes()));
		project.getScriptFiles().add(new ProjectScriptFile("early.lua", "-- order: -3\nx=1\n".getBytes()));
		project.save();

		Project loaded = new Project(file);
		loaded.load();
		// One save leaves the loaded design at version 1.
		assertEquals(1L, loaded.getDesign().getVersionNumber());
		assertEquals(design, loaded.getDesign());
		// The first page's panel took the first generated id, so the test expects it to print as
		// "VerticalPanel 1".
		assertEquals("VerticalPanel 1", loaded.getDesign().getPages().get(0).getBaseComponent().toString());
		assertEquals("a.png", loaded.getImageFiles().get(0).getName());
		assertArrayEquals(new byte[] { 3 }, loaded.getFontFiles().get(0).getData());
		// Loaded scripts sort by their order header, -3 before 5, and the package header makes
		// "late" print as "base.late.lua".
		assertEquals("[early.lua, base.late.lua]", loaded.getScriptFiles().toString());

		ProjectScriptFile script = loaded.getScriptFiles().get(1);
		assertTrue(script.isChanged());
		script.setChanged(false);
		// New data drops the package header and sets order -9, so this script prints as "late.lua"
		// and moves ahead of "early.lua".
		script.setData("-- order: -9\n".getBytes());
		assertTrue(script.isChanged());
		assertEquals("[late.lua, early.lua]", loaded.getScriptFiles().toString());
	}

	@Test
	public void designNamesOnlyItsOwnClasses() throws Exception {
		Design design = new Design();
		design.getPages().add(page(design, "Main"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("design.json"));
		ObjectMapper objectMapper = new ObjectMapper();
		// Default typing writes class names into the JSON, which makes it possible to plant a
		// typed value in the next line.
		objectMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
		// The text property's value "hello" becomes a java.util.Date entry, a class that belongs
		// to no design type.
		zip.write(objectMapper.writeValueAsString(design).replace("\"hello\"", "[\"java.util.Date\",0]").getBytes());
		zip.close();
		try {
			new Project(bytes.toByteArray()).load();
			fail();
		} catch (IOException e) {
			// The load error has to name the rejected class.
			assertTrue(e.getMessage().contains("java.util.Date"));
		}
	}

}
