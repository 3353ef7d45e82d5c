/*
 * Checks both copy routes of ObjectMapper. serializeClone must give an equal object that is not
 * shared, down to the nested inset. copyFields must put a serialized snapshot's values back over
 * later changes.
 */
package snap.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import torrerix.design.ProjectScriptFile;
import torrerix.design.Style;

public class ObjectMapperTest {

  @Test
  public void serializeCloneGivesAnEqualSeparateCopy() throws Exception {
    Style style = new Style();
    style.setColor("#102030");
    style.getImageNormalInset().setLeft(2);
    Style copy = ObjectMapper.serializeClone(style);
    assertEquals(style, copy);
    assertNotSame(style, copy);
    assertNotSame(style.getImageNormalInset(), copy.getImageNormalInset());
  }

  @Test
  public void copyFieldsRestoresOwnAndInheritedFields() throws Exception {
    ProjectScriptFile script = new ProjectScriptFile("a.lua", "-- order: 5".getBytes());
    // The snapshot is a separate copy, so the setters that follow change only script.
    ProjectScriptFile snapshot = ObjectMapper.serializeClone(script);
    script.setName("b.lua");
    script.setOrder(7);
    // Fields whose values differ from the snapshot's, here name and order, are set back to its
    // values.
    ObjectMapper.copyFields(snapshot, script);
    assertEquals("a.lua", script.getName());
    assertEquals(5, script.getOrder());
  }
}
