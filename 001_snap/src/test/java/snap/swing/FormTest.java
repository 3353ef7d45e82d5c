/*
 * Drives a Form over a Style bean from end to end, using a test subclass that lays out one field
 * of each kind. The test checks the values shown when the form is built. It then checks that
 * writing back unchanged editors leaves the bean equal to a freshly built copy, and that edited
 * text, numbers and a choice reach the bean. Finally, a non-number must keep the old value, and a
 * new bean must refresh the editors.
 */
package snap.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.Test;

import torrerix.design.HorizontalAlignment;
import torrerix.design.Style;

public class FormTest {

  /** A form laid out as StyleForm lays out its fields. */
  static class StyleTestForm extends Form<Style> {
    private static final long serialVersionUID = 1L;
    /**
     * These count the hook calls, so the test can check that construction shows the bean once and
     * that each guiIntoBean ends in newScreenValues.
     */
    int newBeanValues, newScreenValues;

    StyleTestForm(Style style) {
      super(style, 120);
    }

    protected void initForm() {
      FieldGroup fg = addFieldGroup("Text", 0, 0, 1, 1, 1, 1);
      fg.addField("Name", FieldType.STRING_INFO, 0, 0, 2, 1);
      fg.addField("UseRegEx", FieldType.STRING, 0, 1, 2, 1);
      // CUSTOM takes its component from params[0]; JColorCustomField is a JTextField, so the
      // text() helper can read it.
      fg.addField("Color", FieldType.CUSTOM, 0, 2, 2, 1, new Object[] { new JColorCustomField() });
      fg.addField("FontSize", FieldType.FRACTION, 0, 3, 2, 1);
      fg.addField("HorizontalAlignment", FieldType.DROP_DOWN, 0, 4, 2, 1);
      // The dotted path reaches Top through getTextDpInset(), and the label here differs from the
      // path.
      fg.addField("TextDpInset.Top", "Text Dp Top", FieldType.REAL_NUMBER, 0, 5, 2, 1);
      fg.addVerticleSpacer(6);
    }

    public void newBeanValues() {
      newBeanValues++;
    }

    public void newScreenValues() {
      newScreenValues++;
    }
  }

  private static String text(JComponent editor) {
    return ((JTextField) editor).getText();
  }

  @Test
  public void showsAndWritesBackTheBeansValues() {
    Style style = new Style();
    style.setName("title");
    style.setColor("#FF8000");
    style.setFontSize(12.5f);
    style.getTextDpInset().setTop(3);
    StyleTestForm form = new StyleTestForm(style);
    // Editor sets keep the order of the addField calls, so indexes 0 to 5 match the fields in
    // initForm.
    List<Form<Style>.EditorSet> sets = form.getEditorSets();

    assertNull(sets.get(0).getEditor());
    assertEquals("", text(sets.get(1).getEditor()));
    assertEquals("#FF8000", text(sets.get(2).getEditor()));
    // 12.5f shows as "12.5", and the 3 set on Top shows as "3.0", so Top's value prints as a
    // floating-point number.
    assertEquals("12.5", text(sets.get(3).getEditor()));
    // A fresh Style's alignment is Left, which the combo box, filled from the enum's constants,
    // selects.
    assertEquals(HorizontalAlignment.Left, ((JComboBox<?>) sets.get(4).getEditor()).getSelectedItem());
    assertEquals("3.0", text(sets.get(5).getEditor()));
    assertEquals(1, form.newBeanValues);

    // unchanged fields leave the bean equal: an empty text stays null
    Style before = new Style();
    before.setName("title");
    before.setColor("#FF8000");
    before.setFontSize(12.5f);
    before.getTextDpInset().setTop(3);
    // Number fields are parsed back through valueOf of the wrapper type and give the same values,
    // so style stays equal to before.
    form.guiIntoBean();
    assertEquals(before, style);

    ((JTextField) sets.get(2).getEditor()).setText("#80112233");
    ((JTextField) sets.get(3).getEditor()).setText("14");
    ((JComboBox<?>) sets.get(4).getEditor()).setSelectedItem(HorizontalAlignment.Right);
    ((JTextField) sets.get(5).getEditor()).setText("4.25");
    // This is the second write-back, which brings newScreenValues to 2.
    form.guiIntoBean();
    assertEquals("#80112233", style.getColor());
    assertEquals(14f, style.getFontSize(), 0);
    assertEquals(HorizontalAlignment.Right, style.getHorizontalAlignment());
    assertEquals(4.25, style.getTextDpInset().getTop(), 0);
    // Name is a STRING_INFO label, which guiIntoBean skips, so it keeps "title".
    assertEquals("title", style.getName());
    assertEquals(2, form.newScreenValues);

    // text that is no number keeps the value, and the next show puts it back
    ((JTextField) sets.get(3).getEditor()).setText("big");
    // "big" makes valueOf throw; Form catches the InvocationTargetException and leaves 14 in the
    // bean.
    form.guiIntoBean();
    assertEquals(14f, style.getFontSize(), 0);

    Style other = new Style();
    // Showing the new bean overwrites "big" with the fresh default 0.0 and empties the colour
    // text.
    form.setCurrentBean(other);
    assertEquals("0.0", text(sets.get(3).getEditor()));
    assertEquals("", text(sets.get(2).getEditor()));
  }
}
