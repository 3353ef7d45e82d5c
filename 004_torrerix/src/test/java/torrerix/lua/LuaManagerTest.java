/*
 * Tests LuaManager against a ControlerModel that never connects to a game, so its output stream
 * stays null and nothing is sent. Most tests first compile the base and components packages, read
 * from JSON resources, then any extra scripts. They then check the component types that Lua
 * declares, compile errors and their lines, and painting into a BufferedImage through
 * ImageGraphics. They also check that a button press reaches the Environment as an action, and
 * that model values pass both from Lua to Java and from Java to Lua.
 */
package torrerix.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import torrerix.design.Project;
import torrerix.design.ProjectScriptFile;
import torrerix.design.ScriptCompileError;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentType;
import torrerix.model.Alignment;
import torrerix.model.ControlerModel;
import torrerix.model.GeneralInterface;
import torrerix.model.GraphicsInterface;
import torrerix.model.ModelChangeListener;

public class LuaManagerTest {

  /** Like ProjectModel's generated resources script: a red style that Text components take. */
  private static final String RESOURCES = "-- package:generated\n-- order:-10000\nmodel=model or {}\n"
      + "images={}\naudio={}\nfonts={\n}\nstyles={}\nstyles.Red={\n\tname='Red',\n\tfont='Sans',\n"
      + "\tfontSize=40.0,\n\tfontType=Normal,\n\thorizontalAlignment='Center',\n\tverticleAlignment='Center',\n"
      + "\tcolor={red=1.0,green=0.0,blue=0.0,alpha=1.0},\n\ttextInset={top=0.0,left=0.0,bottom=0.0,right=0.0},\n"
      + "\tuseRegEx='Text'\n}";

  /** Like ProjectModel's generated pages script: a page whose vertical panel holds a text and a button. */
  private static final String PAGES = "-- package:generated\n-- order:10000\n"
      + "project={\n\tname='Test',\n\tdefautPage='Main',\n\tpages={}\n}\n\ncomponents={}\n\n"
      + "components[2]=Text({\n\ttext='WWW',\n\tlayoutConstraint={\n\t\tweight=1\n\t}\n})\n"
      + "components[3]=Button({\n\ttext='Go',\n\tcommand='fire',\n\targuments='1,2',\n\tlayoutConstraint={\n\t\tweight=1\n\t}\n})\n"
      + "components[1]=VerticalPanel({\n\tspacing=0,\n\t_children={components[2],components[3]}\n})\n"
      + "components['go']=components[3]\n"
      + "project.pages.Main=Page({\n\tbaseComponent=components[1]\n})\n"
      + "model.components=components\nbase=base or {}\nbase.nextId=4\n";

  /**
   * connect is never called here, so values set from Lua are only stored and passed to listeners.
   */
  private final ControlerModel controlerModel = new ControlerModel("");
  /**
   * Constructing the manager registers it as the model's LuaInterface, which is how
   * updateModelData with fromLua false reaches Lua's model table in modelValuesTravelBothWays.
   */
  private final LuaManager luaManager = new LuaManager(controlerModel, false);

  /** Compiles the two packages and the given scripts in header order, as ProjectModel does. */
  @SuppressWarnings("unchecked")
  private void compile(String... scripts) throws Exception {
    // Holds nothing but the list of script files; it is never loaded.
    Project project = new Project(new byte[0]);
    for (String trp : new String[] {"base.trp", "components.trp"}) {
      // Each .trp resource is a JSON object that maps a script name to its text. base.trp is added
      // before components.trp.
      Map<String, String> files = new ObjectMapper().readValue(
          getClass().getResourceAsStream("/torrerix/lua/" + trp), HashMap.class);
      files.forEach((name, text) -> project.getScriptFiles().add(new ProjectScriptFile(name, text.getBytes())));
    }
    for (int t = 0; t < scripts.length; t++) {
      // The extra scripts are named S0, S1 and so on, and are compiled after both packages.
      project.getScriptFiles().add(new ProjectScriptFile("S" + t, scripts[t].getBytes()));
    }
    for (ProjectScriptFile file : project.getScriptFiles()) {
      // compileLuaScript returns null on success and a ScriptCompileError otherwise; the file name
      // serves as the failure message.
      assertNull(file.getName(), luaManager.compileLuaScript(file.getName(), new String(file.getData())));
    }
  }

  @Test
  public void packagesDefineTheTypes() throws Exception {
    compile();
    // A TreeMap keeps the names sorted, so the expected string below does not depend on the order
    // in which LuaManager lists the types.
    Map<String, String> icons = new TreeMap<>();
    Set<ComponentElement.EditType> editTypes = EnumSet.noneOf(ComponentElement.EditType.class);
    List<ComponentType> types = new ArrayList<>(luaManager.getKnownComponentTypes());
    types.addAll(luaManager.getKnownPanelComponentTypes());
    types.add(luaManager.getPageComponentType());
    for (ComponentType type : types) {
      icons.put(type.getName(), type.getIcon());
      type.getProperties().forEach(element -> editTypes.add(element.editType));
      if (type.getLayoutProperties() != null) {
        type.getLayoutProperties().forEach(element -> editTypes.add(element.editType));
      }
    }
    assertEquals("{Button=button.ico, HorizontalPanel=layout_horizontal.ico, Image=photo_landscape.ico, Page=null, "
        + "Text=text.ico, VerticalPanel=layout_vertical.ico}", icons.toString());
    // Every EditType must be used by at least one property or layout property of some type.
    assertEquals(EnumSet.allOf(ComponentElement.EditType.class), editTypes);

    ComponentType button = luaManager.getKnownComponentTypes().stream()
        .filter(type -> type.getName().equals("Button")).findFirst().get();
    List<String> keys = new ArrayList<>();
    button.getProperties().forEach(element -> keys.add(element.property));
    // The keys must come back in the order in which the package declares them.
    assertEquals(List.of("text", "command", "arguments", "sound", "volume", "style"), keys);
    // The default value of the first panel type's first layout property comes back as the text
    // "1", not as a number.
    ComponentElement weight = luaManager.getKnownPanelComponentTypes().get(0).getLayoutProperties().get(0);
    assertEquals("weight", weight.property);
    assertEquals("1", weight.defaultValue);
  }

  @Test
  public void typesWithoutTheOptionalTablesAreListed() throws Exception {
    // These types give only their property list and leave out the optional tables; Plain is added
    // under base.components and Free under base.panels.
    compile("base.components.Plain = {{name = 'Plain/Text', property = 'text', type = 'String'}}\n"
        + "base.panels.Free = {{name = 'Free/Gap', property = 'gap', type = 'Integer'}}");
    ComponentType plain = luaManager.getKnownComponentTypes().stream()
        .filter(type -> type.getName().equals("Plain")).findFirst().get();
    assertEquals("text", plain.getProperties().get(0).property);
    ComponentType free = luaManager.getKnownPanelComponentTypes().stream()
        .filter(type -> type.getName().equals("Free")).findFirst().get();
    assertEquals("gap", free.getProperties().get(0).property);

    // Removing base.page after compiling makes getPageComponentType return null.
    luaManager.compileLuaScript("nopage.lua", "base.page = nil");
    assertNull(luaManager.getPageComponentType());
  }

  @Test
  public void dottedKeyWithIndexesCompiles() {
    // The path mixes a plain name, a numeric index and a name with a space; the resulting key must
    // compile as an assignment target once player holds two tables.
    String key = luaManager.createLuaKeyStringTable("player.2.my key");
    assertNull(luaManager.compileLuaScript("key.lua", "player = {{}, {}}\n" + key + " = 1"));
  }

  @Test
  public void pagePaintsAndItsButtonSendsItsCommand() throws Exception {
    BlockingQueue<String> actions = new ArrayBlockingQueue<>(5);
    luaManager.setLuaToEnvionmentInterface(new Environment() {
      @Override
      public void SendAction(String name, String[] args) {
        // Records each action as its name followed by its comma-joined arguments, so the command
        // fire with arguments 1 and 2 becomes "fire1,2".
        actions.add(name + String.join(",", args));
      }
    });
    compile(RESOURCES, PAGES);
    // The bounds match the 200x200 image, so the vertical panel splits it into two halves of
    // weight 1 each, rows 0 to 99 and 100 to 199.
    luaManager.setBounds(0, 0, 200, 200);
    luaManager.setCurrentPage("Main");

    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    // Repaints until a red pixel shows, giving up after 100 rounds of 20 ms.
    for (int t = 0; t < 100 && redRows(image)[0] == 0; t++) {
      Thread.sleep(20);
      luaManager.rePaint(new ImageGraphics(image.createGraphics()));
    }
    // The text takes the top half and draws in its red style; the button's default text is black.
    int[] rows = redRows(image);
    // Red pixels must exist, and the lowest of them must lie above row 100, inside the text's
    // half.
    assertTrue(rows[0] > 0 && rows[1] < 100);
    assertEquals(0, redRows(image.getSubimage(0, 100, 200, 100))[0]);

    // The first press and release both land at (100, 150), inside the button, so they fire its
    // command.
    luaManager.pressed("1", 100, 150);
    luaManager.released("1", 100, 150);
    // This press starts on the button but is released at (100, 50) over the text, so no second
    // action may arrive.
    luaManager.pressed("1", 100, 150);
    luaManager.released("1", 100, 50);
    assertEquals("fire1,2", actions.poll(2, TimeUnit.SECONDS));
    // Waits 200 ms to make sure that only one action came from the two presses.
    assertNull(actions.poll(200, TimeUnit.MILLISECONDS));
  }

  /** The count of red pixels and the lowest row holding one. */
  private int[] redRows(BufferedImage image) {
    // rows[0] counts the red pixels, and rows[1] is overwritten by each red pixel found, so it
    // ends as the greatest y.
    int[] rows = new int[2];
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        // Only an exact match with pure red counts, so anti-aliased edge pixels in blended colours
        // are not counted.
        if (image.getRGB(x, y) == Color.RED.getRGB()) {
          rows[0]++;
          rows[1] = y;
        }
      }
    }
    return rows;
  }

  @Test
  public void errorsComeBackWithTheirLine() {
    ScriptCompileError syntax = luaManager.compileLuaScript("bad.lua", "x = 1\n\ny = = 2\n");
    // Lines count from zero: "y = = 2" is the third line and is reported as 2.
    assertEquals(2, syntax.line);
    ScriptCompileError runtime = luaManager.compileLuaScript("bad.lua", "local a\n\n\na.b = 1\n");
    // The error at run time is reported on the line of the failing "a.b = 1" assignment, the
    // fourth line, again counted from zero.
    assertEquals(3, runtime.line);
  }

  @Test
  public void modelValuesTravelBothWays() throws Exception {
    List<String> heard = new ArrayList<>();
    ModelChangeListener listener = new ModelChangeListener() {
      public void modelChanged(String name, String oldValue, String newValue) {
        heard.add(name + oldValue + newValue);
      }

      public void modelChanged(String name, Double oldValue, Double newValue) {
        heard.add(name + oldValue + newValue);
      }

      public void modelChanged(String name, Boolean oldValue, Boolean newValue) {
        heard.add(name + oldValue + newValue);
      }
    };
    controlerModel.addModelChangeListener("x", listener);
    controlerModel.addModelChangeListener("score", listener);
    // Each assignment to model from Lua goes to the model with fromLua true. The x listener hears
    // "xnulla" and then "xab"; y has no listener.
    luaManager.compileLuaScript("w.lua", "model.x = 'a'\nmodel.x = 'b'\nmodel.y = true");
    assertEquals("b", controlerModel.getModelStringData("x"));

    // The int 7 widens to the double overload, so the listener hears 7.0, with null as the old
    // value because score had none.
    controlerModel.updateModelData("score", 7, false);
    // The value is read from the second of the results that the script returns.
    assertEquals(7, luaManager.executeLuaScript("r.lua", "return model.score").arg(2).toint());
    assertEquals(List.of("xnulla", "xab", "scorenull7.0"), heard);
  }

  /** Draws shapes and text into an image, placing text by its Alignment. */
  static class ImageGraphics implements GraphicsInterface {
    private final Graphics2D graphics;

    ImageGraphics(Graphics2D graphics) {
      this.graphics = graphics;
    }

    /**
     * The font name and fit are ignored: every text uses the plain sans-serif font at the size
     * truncated to an int. For example, Center places a 100x50 string bound in the area (0, 0,
     * 200, 100) at (50, 25).
     */
    public void DrawText(String font, String text, float size, int x, int y, int w, int h, Alignment align, boolean fit) {
      graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) size));
      Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(text, graphics);
      Point2D at = align.position(bounds, new Rectangle2D.Double(x, y, w, h));
      // position gives the top of the box, but drawString takes the baseline, so the ascent is
      // added.
      graphics.drawString(text, (float) at.getX(), (float) at.getY() + graphics.getFontMetrics().getAscent());
    }

    public void SetColor(double r, double g, double b, double a) {
      // The float Color constructor takes components from 0 to 1, the same range that the red
      // style uses.
      graphics.setColor(new Color((float) r, (float) g, (float) b, (float) a));
    }

    public void FillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
    }

    public GraphicsInterface CreateSubGraphics(int x, int y, int w, int h) {
      // The child graphics translates its origin to (x, y) and clips to w by h, so a component
      // draws in its own coordinates.
      return new ImageGraphics((Graphics2D) graphics.create(x, y, w, h));
    }

    /**
     * The remaining calls draw nothing, since these tests check only filled areas and text.
     */
    public void SetLineWidth(double width) {}
    public void SetImageAlpha(double a) {}
    public void DrawImagePiece(String name, int x, int y, int x0, int y0, int x1, int y1, int w, int h) {}
    public void DrawImageCut(String name, int x, int y, int sx, int sy, int sw, int sh, int px, int py, int pw, int ph, int mw, int mh) {}
    public void DrawImageStretch(String name, int x, int y, int w, int h) {}
    public void DrawImage(String image, int x, int y) {}
    public void DrawLine(int x0, int y0, int x1, int y1) {}
    public void DrawRect(int x, int y, int w, int h) {}
    public void DrawCircle(int x, int y, int radius) {}
    public void FillCircle(int x, int y, int radius) {}
  }

  /** A device with a 160 dpi screen that does nothing. */
  static class Environment implements GeneralInterface {
    public void Repaint() {}
    public void SetLandscape() {}
    public void SetPortrait() {}
    public void StopSleep(boolean b) {}
    public void SendAction(String name, String[] args) {}
    public void PlayAudio(String sound, double volume, double panorama) {}
    public void Vibrate(double duration) {}
    public void SetAccelerometerModelOn(boolean b) {}
    public void SetOrientationModelOn(boolean b) {}
    /**
     * The only value that is not zero or empty which this environment gives LuaManager.
     */
    public double GetDpi() { return 160; }
    public double GetSeconds() { return 0; }
  }
}
