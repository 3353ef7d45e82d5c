/*
 * Drives the designer's ProjectModel the way the running designer does: actions, changes and
 * recorded edits run on the Swing event thread, and the helpers then drain whatever that work
 * queued, so recompiles and tree updates are done before any assertion. Most tests build a fresh
 * project in a temporary folder with the known script packages imported, make a change, check the
 * Lua in the generated pages script, then undo or redo it. The user home is moved to a temporary
 * directory once per class, so the history file the designer writes lands there. Tests that open
 * modal dialogs answer them from a repeating Swing timer.
 */
package torrerix.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torrerix.client.phones.PhoneStats;
import torrerix.client.view.ClientTestFrame;
import torrerix.client.view.JavaLuaPanel;
import torrerix.client.view.ProjectPanel;
import torrerix.comms.message.ModelValueMessage;
import torrerix.comms.message.ProjectMessage;
import torrerix.comms.rest.request.LogoffRequest;
import torrerix.defaultstyles.DefaultStyles;
import torrerix.design.Orientation;
import torrerix.design.Page;
import torrerix.design.Project;
import torrerix.design.ProjectScriptFile;
import torrerix.design.Style;
import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.Panel;
import torrerix.designer.changes.ChangeAddPage;
import torrerix.designer.changes.ChangeAddScript;
import torrerix.designer.changes.ChangeAddStyle;
import torrerix.designer.changes.ChangeBeanValue;
import torrerix.designer.changes.ChangeComponentValue;
import torrerix.designer.changes.ChangeDeletePage;
import torrerix.designer.changes.ChangeDeleteScript;
import torrerix.designer.changes.ChangeDeleteStyle;
import torrerix.designer.changes.ChangeMoveComponent;
import torrerix.designer.changes.ChangeRenameStyle;
import torrerix.designer.forms.ComponentForm;
import torrerix.designer.forms.PageForm;
import torrerix.designer.forms.ProjectForm;
import torrerix.designer.history.History;
import torrerix.designer.page.PageDesigner;
import torrerix.designer.style.StyleComboBoxModel;
import torrerix.designer.swingstuff.ConsoleFrame;
import torrerix.designer.swingstuff.MessageConsole;
import torrerix.designer.swingstuff.ScriptEditor;
import torrerix.designer.tree.BaseNodes;
import torrerix.designer.tree.DesignTreeModel;
import torrerix.designer.tree.ScriptNodeFile;
import torrerix.designer.tree.ScriptNodePackage;
import torrerix.designer.tree.SmartTree;

/**
 * The designer's jobs through ProjectModel, joined to a project tree as Designer joins them. Runs
 * under a display (xvfb-run): the model owns the log console frame.
 */
public class ProjectModelTest {

  /**
   * Each test gets its own directory for project files, images and exported packages, removed
   * after the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static File home;

  /**
   * Runs before any test, and History reads user.home only when its single instance is first
   * built, so the history file goes to this directory and never to the real home.
   */
  @BeforeClass
  public static void homeForHistory() throws Exception {
    home = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", home.getPath());
  }

  /** A new project with the Base and Components packages imported, as the Scripts menu does. */
  private ProjectModel newProject(String name) throws Exception {
    ProjectModel model = new ProjectModel(new Project(new File(folder.getRoot(), name)));
    // The tree model gets its JTree and the model gets that tree's selection model, as the
    // designer joins them, so tests can select nodes through the model.
    JTree tree = new SmartTree(model.getDesignTreeModel());
    model.getDesignTreeModel().setMyTree(tree);
    model.setTreeSelectionModel(tree.getSelectionModel());
    // Each known package import action runs in turn, so every project starts with those script
    // packages, which is why the script tree later lists base and components.
    for (Action action : model.getKnownPackageImportActions()) {
      act(action);
    }
    return model;
  }

  /** Runs the action, then what it left for the event thread. */
  private static void act(Action action) throws Exception {
    // Going through onEdt means the action's own work and anything it posts afterwards, such as a
    // recompile, have finished before the caller continues.
    onEdt(() -> action.actionPerformed(new ActionEvent(new JButton(), 0, "")));
  }

  /**
   * Lets a test body throw checked exceptions, which a Runnable handed to invokeAndWait cannot.
   */
  private interface Step {
    void run() throws Exception;
  }

  /** Runs the step on the event thread, as the designer does, then what it left there. */
  private static void onEdt(Step step) throws Exception {
    // A one-element array carries the failure out of the lambda, which may only capture
    // effectively final locals; it is rethrown on the test thread so JUnit reports the real cause.
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        step.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    settle();
  }

  /** Runs what is queued for the event thread, and what that queues in turn. */
  private static void settle() throws Exception {
    // Each round waits until everything queued so far has run, and stops once the queue is empty;
    // the limit of 20 rounds keeps a test from hanging when events keep arriving, as with a
    // running timer.
    for (int round = 0; round < 20; round++) {
      // An empty task posted with invokeAndWait returns only after every event queued before it
      // has been dispatched.
      SwingUtilities.invokeAndWait(() -> {});
      // peekEvent looks without removing, so a null here means the work just run queued nothing
      // further.
      if (java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent() == null) {
        return;
      }
    }
  }

  /** Records the change, then runs what the recompile left for the event thread. */
  private static void change(ProjectModel model, torrerix.designer.changes.Change change) throws Exception {
    onEdt(() -> model.addChange(change));
  }

  /**
   * Matches on Action.NAME, the label a toolbar shows; an unknown name fails the test with that
   * name as its message.
   */
  private static Action action(List<Action> actions, String name) {
    for (Action action : actions) {
      if (name.equals(action.getValue(Action.NAME))) {
        return action;
      }
    }
    throw new AssertionError(name);
  }

  /** Adds page Main holding a vertical panel with a button, through the Pages toolbar actions. */
  private Component addButtonPage(ProjectModel model) throws Exception {
    // The panel action makes a VerticalPanel the page's base component, and the Button action puts
    // the button inside it, which is why the button is read back as the panel's first child.
    change(model, new ChangeAddPage(model, "Main"));
    act(action(model.getPanelComponentActions(), "VerticalPanel"));
    act(action(model.getComponentActions(), "Button"));
    return ((Panel) model.findPage("Main").getBaseComponent()).getComponents().get(0);
  }

  /**
   * A property is read and set through currentValue on this entry of the component type; an
   * unknown property name fails the test with that name.
   */
  private static ComponentElement element(Component component, String property) {
    for (ComponentElement element : component.getComponentType().getProperties()) {
      if (property.equals(element.property)) {
        return element;
      }
    }
    throw new AssertionError(property);
  }

  /**
   * The Lua the pages are compiled to; tests check a change by searching it for text such as
   * "Button({" or a quoted value like 'Go'.
   */
  private static String pagesScript(ProjectModel model) {
    return new String(model.findScript("PagesScript.generated").getData());
  }

  @Test
  public void pageWithPanelAndButtonCompilesAndUndoes() throws Exception {
    ProjectModel model = newProject("a.tr");
    Component button = addButtonPage(model);
    assertTrue(pagesScript(model).contains("Button({"));
    // Adding the page must leave every script, generated or imported, compiling without an error.
    for (ProjectScriptFile script : model.getProject().getScriptFiles()) {
      assertFalse(script.getName(), script.hasError());
    }

    // The panel is held before undoing, because redo must put the button back into this same panel
    // object for the later read through it to see the button.
    Panel panel = (Panel) model.findPage("Main").getBaseComponent();
    act(model.getUndoAction());
    assertTrue(panel.getComponents().isEmpty());
    assertFalse(pagesScript(model).contains("Button({"));
    // The second undo takes back the panel itself, leaving the page with no base component.
    act(model.getUndoAction());
    assertNull(model.findPage("Main").getBaseComponent());
    act(model.getRedoAction());
    act(model.getRedoAction());
    // Two redos bring back the panel and then a button equal to the original, and the Lua again
    // contains it.
    assertEquals(button, panel.getComponents().get(0));
    assertTrue(pagesScript(model).contains("Button({"));
  }

  @Test
  public void propertyEditUndoesAfterTheRecompile() throws Exception {
    ProjectModel model = newProject("a.tr");
    Component button = addButtonPage(model);
    // A standalone form bound to the button's type; the text field showing the default "Button" is
    // changed to "Go" as typing would do.
    ComponentForm form = new ComponentForm();
    form.setComponentType(button.getComponentType(), model);
    for (JTextField field : find(form, JTextField.class)) {
      if ("Button".equals(field.getText())) {
        field.setText("Go");
      }
    }
    change(model, new ChangeComponentValue(model, form));
    assertTrue(pagesScript(model).contains("'Go'"));

    // Undo must restore both the element's currentValue and the compiled Lua, so the recompile
    // after the undo sees the old text.
    act(model.getUndoAction());
    assertEquals("Button", element(button, "text").currentValue);
    assertFalse(pagesScript(model).contains("'Go'"));
  }

  @Test
  public void untouchedButtonFormWithEmptyValuesHasNoChange() throws Exception {
    // Binding the form to the type, with no typing, must leave hasChanged false.
    ProjectModel model = newProject("a.tr");
    ComponentForm form = new ComponentForm();
    form.setComponentType(addButtonPage(model).getComponentType(), model);
    assertFalse(form.hasChanged());
  }

  /** The panel's children, told apart by identity. */
  private static List<Integer> children(Panel panel) {
    // Identity hash codes tell the children apart even where equals would call two components the
    // same, so the list records order by object.
    List<Integer> children = new ArrayList<>();
    panel.getComponents().forEach(child -> children.add(System.identityHashCode(child)));
    return children;
  }

  /** Steps the history until the panel's children change, as a user presses Undo or Redo. */
  private static List<Integer> stepMove(Action step, Panel panel) throws Exception {
    // A press may undo or redo a step that does not touch this panel, so it keeps pressing until
    // the order changes or the action is disabled.
    List<Integer> before = children(panel);
    while (step.isEnabled() && children(panel).equals(before)) {
      act(step);
    }
    return children(panel);
  }

  @Test
  public void treeMovesUndoAndRedoInTurn() throws Exception {
    ProjectModel model = newProject("a.tr");
    // The button and two Text components give the panel three children; each move names a source
    // and a target index within that same panel.
    addButtonPage(model);
    act(action(model.getComponentActions(), "Text"));
    act(action(model.getComponentActions(), "Text"));
    Panel panel = (Panel) model.findPage("Main").getBaseComponent();
    List<List<Integer>> states = new ArrayList<>();
    states.add(children(panel));
    for (int[] move : new int[][] { { 2, 0 }, { 0, 3 }, { 1, 0 } }) {
      // The drag selects the component in the tree, then the transfer handler records the move.
      Component moving = panel.getComponents().get(move[0]);
      onEdt(() -> model.getTreeSelectionModel().setSelectionPath(new TreePath(model.getDesignTreeModel().findTreePath(moving))));
      change(model, new ChangeMoveComponent(model, moving, move[0], panel, move[1], panel));
      states.add(children(panel));
    }
    // Undo walks back from state 2 to state 0, then redo walks forward from state 1 to state 3,
    // each step landing on the order recorded after that move.
    for (int t = 2; t >= 0; t--) {
      assertEquals(states.get(t), stepMove(model.getUndoAction(), panel));
    }
    for (int t = 1; t <= 3; t++) {
      assertEquals(states.get(t), stepMove(model.getRedoAction(), panel));
    }
  }

  @Test
  public void undoneFormEditsKeepTheProjectsOwnPagesAndComponents() throws Exception {
    ProjectModel model = newProject("a.tr");
    addButtonPage(model);
    Page page = model.findPage("Main");
    List<Page> pages = model.getProject().getDesign().getPages();
    Component base = page.getBaseComponent();
    // The name is set on the design directly; the ChangeBeanValue is then built from the design
    // and a ProjectForm over it.
    model.getProject().getDesign().setName("Game");
    change(model, new ChangeBeanValue(model, model.getProject().getDesign(), new ProjectForm(model.getProject().getDesign(), model)));
    PageForm pageForm = new PageForm();
    pageForm.setCurrentBean(page);
    // The first combo box on the page form is taken as the orientation, and choosing Landscape is
    // the page edit.
    find(pageForm, JComboBox.class).get(0).setSelectedItem(Orientation.Landscape);
    change(model, new ChangeBeanValue(model, page, pageForm));

    // Undoing the page edit and then the name edit must restore the values into the existing
    // objects: the design keeps the same pages list and the page its same base component.
    act(model.getUndoAction());
    act(model.getUndoAction());
    assertEquals(Orientation.Portrait, page.getOrientation());
    assertSame(pages, model.getProject().getDesign().getPages());
    assertSame(base, page.getBaseComponent());
  }

  /**
   * Saving before each step means each assertion checks that this step alone marked the project as
   * needing a save.
   */
  @Test
  public void saveIsEnabledAfterAnUndoADroppedImageAndAnImport() throws Exception {
    ProjectModel model = newProject("a.tr");
    change(model, new ChangeAddPage(model, "P"));
    model.save();
    act(model.getUndoAction());
    assertTrue("after an undo", model.getSaveAction().isEnabled());
    model.save();
    File image = folder.newFile("red.png");
    // A 4×2 RGB PNG, small but valid, so the image is read as a real one.
    ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", image);
    onEdt(() -> model.addFiles(new File[] { image }));
    assertTrue("after a dropped image", model.getSaveAction().isEnabled());
    model.save();
    act(model.getKnownPackageImportActions().get(0));
    assertTrue("after Import Base", model.getSaveAction().isEnabled());
  }

  /**
   * The style is only chosen in a drop-down; selecting another component must still record it,
   * because setComponent first hands what the forms hold to their edit listeners.
   */
  @Test
  public void stylePickedThenAnotherComponentSelectedIsRecorded() throws Exception {
    ProjectModel model = newProject("a.tr");
    Component button = addButtonPage(model);
    act(action(model.getComponentActions(), "Text"));
    Page page = model.findPage("Main");
    Panel panel = (Panel) page.getBaseComponent();
    change(model, new ChangeAddStyle(model, "Big"));
    PageDesigner designer = new PageDesigner(model);
    onEdt(() -> designer.setComponent(page, panel, button));
    for (JComboBox<?> comboBox : find(designer, JComboBox.class)) {
      // Only style drop-downs use StyleComboBoxModel; each one found gets Big, with no focus
      // change or other commit.
      if (comboBox.getModel() instanceof StyleComboBoxModel) {
        onEdt(() -> comboBox.setSelectedItem("Big"));
      }
    }
    onEdt(() -> designer.setComponent(page, panel, panel.getComponents().get(1)));
    assertTrue(pagesScript(model).contains("'Big'"));
    act(model.getUndoAction());
    // After one undo the pages script and the button's style element no longer hold Big.
    assertFalse(pagesScript(model).contains("'Big'"));
    assertFalse("Big".equals(element(button, "style").currentValue));
  }

  @Test
  public void scriptPackageSelectedShowsTheScriptView() throws Exception {
    Designer[] designer = new Designer[1];
    // The Designer is built on the event thread like any Swing frame; the tree and its model are
    // then found inside its content pane.
    onEdt(() -> designer[0] = new Designer(new Project(new File(folder.getRoot(), "a.tr"))));
    JTree tree = find(designer[0].getContentPane(), SmartTree.class).get(0);
    DesignTreeModel treeModel = (DesignTreeModel) tree.getModel();
    // The first child under Scripts is a package node, and selecting it must show the script
    // editor.
    onEdt(() -> tree.setSelectionPath(new TreePath(treeModel.findTreePath(treeModel.getChild(BaseNodes.Scripts, 0)))));
    assertTrue(find(designer[0].getContentPane(), ScriptEditor.class).get(0).isVisible());
    onEdt(designer[0]::dispose);
  }

  @Test
  public void projectArgumentThatFailsToLoadOpensNoDesigner() throws Exception {
    // A zip whose design.json holds only an opening brace, so loading the project fails.
    File file = folder.newFile("bad.tr");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
      zip.putNextEntry(new ZipEntry("design.json"));
      zip.write("{".getBytes());
    }
    // A Swing timer repeats every 200 ms on the event thread, and a modal dialog keeps dispatching
    // events while it blocks, so the timer can close any dialog PickProject shows.
    Timer answer = new Timer(200, e -> {
      for (Window window : Window.getWindows()) {
        if (window.isShowing() && window instanceof javax.swing.JDialog) {
          window.dispose();
        }
      }
    });
    answer.start();
    onEdt(() -> new PickProject(file));
    answer.stop();
    // No Designer window may be showing once PickProject returns.
    for (Window window : Window.getWindows()) {
      assertFalse(window instanceof Designer && window.isShowing());
    }
  }

  @Test
  public void scriptRenamedToANameInUseStaysAsItWas() throws Exception {
    ProjectModel model = newProject("a.tr");
    ProjectScriptFile game = new ProjectScriptFile("game.lua", "x = 1".getBytes());
    ProjectScriptFile other = new ProjectScriptFile("other.lua", "y = 2".getBytes());
    change(model, new ChangeAddScript(model, game));
    change(model, new ChangeAddScript(model, other));
    // Selecting the other script's node makes the rename act on it.
    model.setSelectedItem(new ScriptNodeFile(other));
    // Answers the name dialog with "game", then the message that follows.
    Timer answer = new Timer(200, e -> {
      for (Window window : Window.getWindows()) {
        if (window.isShowing() && window instanceof javax.swing.JDialog) {
          find((javax.swing.JDialog) window, JTextField.class).forEach(field -> field.setText("game"));
          // Each showing dialog gets "game" in its text fields and its first button pressed.
          find((javax.swing.JDialog) window, JButton.class).get(0).doClick();
        }
      }
    });
    answer.start();
    act(model.getRenameScriptAction());
    answer.stop();
    // The clashing name is refused: the script keeps its name and game.lua still appears only
    // once.
    assertEquals("other.lua", other.getName());
    assertEquals(1, model.getProject().getScriptFiles().stream().filter(script -> script.getName().equals("game.lua")).count());
  }

  @Test
  public void renamedStyleIsFollowedByTheButton() throws Exception {
    ProjectModel model = newProject("a.tr");
    Component button = addButtonPage(model);
    change(model, new ChangeAddStyle(model, "Big"));
    // The button's style is set directly, so only the rename is recorded as a change.
    element(button, "style").currentValue = "Big";
    change(model, new ChangeRenameStyle(model, model.findStyle("Big"), "Huge"));
    assertEquals("Huge", element(button, "style").currentValue);
    assertTrue(pagesScript(model).contains("'Huge'"));
  }

  @Test
  public void addAndDeletePageStyleAndScript() throws Exception {
    ProjectModel model = newProject("a.tr");
    change(model, new ChangeAddPage(model, "P"));
    change(model, new ChangeAddStyle(model, "S"));
    ProjectScriptFile script = new ProjectScriptFile("s.lua", "x = 1".getBytes());
    change(model, new ChangeAddScript(model, script));
    assertNotNull(model.findPage("P"));
    assertNotNull(model.findStyle("S"));
    // findScript takes the name without its .lua ending, so s.lua is looked up as "s".
    assertNotNull(model.findScript("s"));

    change(model, new ChangeDeletePage(model, "P"));
    change(model, new ChangeDeleteStyle(model, "S"));
    change(model, new ChangeDeleteScript(model, script));
    assertNull(model.findPage("P"));
    assertNull(model.findStyle("S"));
    assertNull(model.findScript("s"));
  }

  @Test
  public void undoneDeleteReportsTheTreeInsertWhereThePageGoesBack() throws Exception {
    ProjectModel model = newProject("a.tr");
    change(model, new ChangeAddPage(model, "A"));
    change(model, new ChangeAddPage(model, "B"));
    change(model, new ChangeDeletePage(model, "A"));
    // The listener is added after the setup, so it records only the insert the undo reports.
    List<Integer> inserted = new ArrayList<>();
    model.getDesignTreeModel().addTreeModelListener(new TreeModelListener() {
      public void treeNodesInserted(TreeModelEvent e) { inserted.add(e.getChildIndices()[0]); }
      public void treeNodesChanged(TreeModelEvent e) {}
      public void treeNodesRemoved(TreeModelEvent e) {}
      public void treeStructureChanged(TreeModelEvent e) {}
    });
    act(model.getUndoAction());
    assertEquals("A", model.getProject().getDesign().getPages().get(0).getName());
    // With pages A and B and then A deleted, the undo must put A back at index 0 and report
    // exactly one insert at index 0.
    assertEquals(List.of(0), inserted);
  }

  @Test
  public void pagesAddedAndRemovedShowInTheTree() throws Exception {
    ProjectModel model = newProject("a.tr");
    JTree tree = model.getDesignTreeModel().getMyTree();
    // The tree path runs from the project root to the Pages node; expanding it makes each page a
    // visible row.
    onEdt(() -> tree.expandPath(new TreePath(new Object[] { model.getProject(), BaseNodes.Pages })));
    int rows = tree.getRowCount();
    Page page = new Page();
    // The design's page list is changed directly, then the tree model is told, so the row count
    // rises by one and falls back.
    model.getProject().getDesign().getPages().add(page);
    onEdt(model.getDesignTreeModel()::pagesAdded);
    assertEquals(rows + 1, tree.getRowCount());
    model.getProject().getDesign().getPages().remove(page);
    onEdt(model.getDesignTreeModel()::pagesRemoved);
    assertEquals(rows, tree.getRowCount());
  }

  @Test
  public void treeSearchBeforeTheScriptNodesAreBuiltFindsNothing() throws Exception {
    // The path starts as a non-null placeholder, so the null asserted later proves the search
    // really ran and returned null.
    Object[][] path = { {} };
    // A model with no tree attached and no packages imported; searching for a page that is in no
    // project must give null rather than fail.
    onEdt(() -> path[0] = new ProjectModel(new Project(new File(folder.getRoot(), "a.tr"))).getDesignTreeModel().findTreePath(new Page()));
    assertNull(path[0]);
  }

  @Test
  public void addFilesTakesImageFontScriptAndPackage() throws Exception {
    ProjectModel model = newProject("a.tr");
    File image = folder.newFile("red.png");
    ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", image);
    File font = folder.newFile("Sans.ttf");
    Files.write(font.toPath(), DefaultStyles.openSansRegular.getData());
    File lua = folder.newFile("extra.lua");
    Files.write(lua.toPath(), "function Extra() end".getBytes());
    File trp = folder.newFile("more.trp");
    // The .trp holds a JSON object from script file name to Lua text; the leading "--
    // package:more" line is expected to give the script package "more".
    Files.write(trp.toPath(), "{\"More.lua\":\"-- package:more\\nmore = 1\"}".getBytes());

    onEdt(() -> model.addFiles(new File[] { image, font, lua, trp }));
    // The width of 4 comes from the 4×2 image written above.
    assertEquals(4, model.findImage("red.png").getWidth());
    assertNotNull(model.findFont("Sans.ttf"));
    assertNotNull(model.findScript("extra"));
    assertEquals("more", model.findScript("More").getPackageName());
  }

  @Test
  public void exportedPackageImportsBack() throws Exception {
    ProjectModel model = newProject("a.tr");
    File exported = new File(folder.getRoot(), "base.trp");
    // The root script package's nodes are searched for the package named base, which is then
    // selected for export.
    for (Object node : model.getBaseScriptNodePackage().getNodes()) {
      if (node instanceof ScriptNodePackage && ((ScriptNodePackage) node).getName().equals("base")) {
        model.setSelectedItem(node);
      }
    }
    // Approves any file chooser that appears with the target path, answering the export's save
    // prompt.
    Timer chooseFile = new Timer(200, e -> {
      for (Window window : Window.getWindows()) {
        for (JFileChooser chooser : find(window, JFileChooser.class)) {
          chooser.setSelectedFile(exported);
          chooser.approveSelection();
        }
      }
    });
    chooseFile.start();
    act(model.getExportPackageAction());
    chooseFile.stop();

    ProjectScriptFile base = model.findScript("Base");
    // The exported script is deleted, then the package file is dropped back in; the re-imported
    // script must hold the same text.
    change(model, new ChangeDeleteScript(model, base));
    onEdt(() -> model.addFiles(new File[] { exported }));
    assertEquals(new String(base.getData()), new String(model.findScript("Base").getData()));
  }

  /**
   * Depth-first search through nested containers; a matching component is not searched further
   * inside.
   */
  private static <T> List<T> find(java.awt.Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (java.awt.Component part : container.getComponents()) {
      if (type.isInstance(part)) {
        found.add(type.cast(part));
      } else if (part instanceof java.awt.Container) {
        found.addAll(find((java.awt.Container) part, type));
      }
    }
    return found;
  }

  @Test
  public void savedProjectLoadsBackAndIsFirstInTheHistoryOnce() throws Exception {
    ProjectModel model = newProject("a.tr");
    addButtonPage(model);
    model.save();
    // a.tr is saved, then b.tr, then a.tr again; the history keeps one entry per file with the
    // latest first, so the order is a.tr then b.tr.
    newProject("b.tr").save();
    model.save();

    Project loaded = new Project(model.getProject().getProjectFile());
    loaded.load();
    assertEquals(model.getProject().getDesign(), loaded.getDesign());
    List<String> locations = new ArrayList<>();
    // Only entries under this test's folder are kept, since the history file may also hold other
    // tests' projects.
    History.getHistory().getKnownProjects().stream().filter(known -> known.getFileLocation().startsWith(folder.getRoot().getPath()))
        .forEach(known -> locations.add(new File(known.getFileLocation()).getName()));
    assertEquals(List.of("a.tr", "b.tr"), locations);
    assertTrue(new String(Files.readAllBytes(new File(home, ".torrerix-history").toPath())).contains("b.tr"));
  }

  @Test
  public void scriptWithAnErrorHasItWithItsLine() throws Exception {
    ProjectModel model = newProject("a.tr");
    // The script's first line is empty and the error is on the second; error lines count from 0,
    // so the expected line is 1.
    ProjectScriptFile script = new ProjectScriptFile("bad.lua", "\nx = = 1".getBytes());
    change(model, new ChangeAddScript(model, script));
    assertTrue(script.hasError());
    assertEquals(1, script.getScriptCompileError().line);
  }

  @Test
  public void defaultStylesAddTheFontAndOneStylePerUnstyledType() throws Exception {
    ProjectModel model = newProject("a.tr");
    change(model, new ChangeAddStyle(model, "Mine"));
    // Mine already styles Text through its regular expression, so the default styles add no Text
    // style.
    model.findStyle("Mine").setUseRegEx("Text");
    // Running the action twice checks that the font and each default style are added only once.
    act(model.getAddDefaultStylesAction());
    act(model.getAddDefaultStylesAction());

    assertEquals(1, model.getProject().getFontFiles().size());
    Style button = model.findStyle("Button");
    assertEquals("OpenSans-Regular.ttf", button.getFont());
    assertEquals("Button", button.getUseRegEx());
    assertNull(model.findStyle("Text"));
    assertNotNull(model.findStyle("VerticalPanel"));
    // Mine, then Button, Image, VerticalPanel and HorizontalPanel once each.
    assertEquals(5, model.getProject().getDesign().getStyles().size());
  }

  @Test
  public void scriptTreeGivesAPackageItsOwnNodeEachTimeItReappears() throws Exception {
    ProjectModel model = newProject("a.tr");
    // Drains once more, so the script tree's nodes are built before they are counted.
    settle();
    List<String> labels = new ArrayList<>();
    for (int t = 0; t < model.getDesignTreeModel().getChildCount(BaseNodes.Scripts); t++) {
      labels.add(model.getDesignTreeModel().getChild(BaseNodes.Scripts, t).toString());
    }
    // The generated package reappears after components and gets its own node.
    assertEquals(List.of("generated", "base", "components", "generated"), labels);
    // getIndexOfChild on the fourth node gives 3, not 0: the two generated packages share a name
    // but not their nodes, and package equality compares both.
    assertEquals(3, model.getDesignTreeModel().getIndexOfChild(BaseNodes.Scripts, model.getDesignTreeModel().getChild(BaseNodes.Scripts, 3)));
  }

  @Test
  public void consoleKeepsTheLastLines() throws Exception {
    // System.out is saved because redirectOut replaces it, and it is put back before settle so
    // later output does not reach the pane.
    PrintStream out = System.out;
    JTextPane pane = new JTextPane();
    MessageConsole console = new MessageConsole(pane);
    console.setMessageLines(2);
    console.redirectOut();
    System.out.println("one");
    System.out.println("two");
    System.out.println("three");
    System.setOut(out);
    settle();
    // Each println flushes one line to the pane on the event thread; with two lines kept, "one" is
    // removed once "three" arrives.
    assertEquals("two\nthree\n", pane.getText());
  }

  @Test
  public void projectFormEditIsRecordedAndUndone() throws Exception {
    ProjectModel model = newProject("a.tr");
    ProjectForm form = new ProjectForm(model.getProject().getDesign(), model);
    form.setCurrentBean(model.getProject().getDesign());
    JTextField name = find(form, JTextField.class).get(0);
    name.setText("Game");
    // The field's focus listeners are called directly, gained then lost, as a real focus change
    // would call them; losing focus records the edit.
    for (FocusListener listener : name.getFocusListeners()) {
      listener.focusGained(new FocusEvent(name, FocusEvent.FOCUS_GAINED));
      listener.focusLost(new FocusEvent(name, FocusEvent.FOCUS_LOST));
    }
    assertEquals("Game", model.getProject().getDesign().getName());
    act(model.getUndoAction());
    // After the undo the design's name is null again and the field shows an empty string.
    assertNull(model.getProject().getDesign().getName());
    assertEquals("", name.getText());
  }

  @Test
  public void previewDrawsThePageThroughLua() throws Exception {
    ProjectModel model = newProject("a.tr");
    addButtonPage(model);
    ProjectPanel preview = new ProjectPanel(model);
    // The preview is not on screen, so its size and layout are set by hand; its second child is
    // the part that gets painted.
    preview.setSize(500, 400);
    preview.doLayout();
    preview.showPage(model.findPage("Main"));
    assertTrue("the button's black text", drawsBlack(preview.getComponent(1), true));
  }

  @Test
  public void consoleRunsATypedLuaCommand() throws Exception {
    // The console's text pane is expected to show what Lua prints, so System.out is saved and put
    // back afterwards.
    PrintStream out = System.out;
    ProjectModel model = newProject("a.tr");
    act(model.getShowConsoleAction());
    ConsoleFrame console = null;
    for (Window window : Window.getWindows()) {
      if (window instanceof ConsoleFrame && window.isShowing()) {
        console = (ConsoleFrame) window;
      }
    }
    find(console.getContentPane(), RSyntaxTextArea.class).get(0).setText("print('from ' .. 'lua')");
    for (JButton button : find(console.getContentPane(), JButton.class)) {
      if ("Execute".equals(button.getText())) {
        button.doClick();
      }
    }
    System.setOut(out);
    settle();
    assertTrue(find(console.getContentPane(), JTextPane.class).get(0).getText().contains("from lua"));
    console.dispose();
  }

  @Test
  public void draggingTheRulerSetsTheScale() throws Exception {
    // invokeLater is used rather than waiting, since the dialog may block; the ruler is then
    // polled for up to 50 times, 100 ms apart.
    SwingUtilities.invokeLater(SettingsDialog::new);
    java.awt.Component ruler = null;
    for (int tries = 0; tries < 50 && ruler == null; tries++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows()) {
        if (window instanceof SettingsDialog && window.isShowing()) {
          ruler = find((SettingsDialog) window, SettingsDialog.RulerSlider.class).get(0);
        }
      }
    }
    // A left-button drag event sent straight to the ruler is expected to set the static scale to
    // 100.
    ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 632, 90, 1, false));
    assertEquals(100.0, SettingsDialog.scale, 0.001);
    SwingUtilities.getWindowAncestor(ruler).dispose();
  }

  /** Paints the panel until it does, or does not, show black (text), for at most five seconds. */
  private static boolean drawsBlack(java.awt.Component panel, boolean wanted) throws Exception {
    // Paints off screen into a 500×400 image, so no window needs to be showing.
    BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
    for (int tries = 0; tries < 50; tries++) {
      Thread.sleep(100);
      settle();
      panel.setSize(500, 400);
      panel.paint(image.getGraphics());
      boolean black = false;
      for (int x = 0; x < 500 && !black; x++) {
        for (int y = 0; y < 400 && !black; y++) {
          // The mask drops the alpha byte, so only a pixel whose red, green and blue are all 0
          // counts as black.
          black = (image.getRGB(x, y) & 0xffffff) == 0;
        }
      }
      if (black == wanted) {
        return wanted;
      }
    }
    // After 50 tries the opposite of wanted is returned, so the caller's assertion fails.
    return !wanted;
  }

  @Test
  public void testDeviceShowsTheProjectAndFollowsTheGame() throws Exception {
    ProjectModel model = newProject("a.tr");
    addButtonPage(model);
    change(model, new ChangeAddPage(model, "Other"));
    model.getProject().getDesign().setDefaultPage("Main");
    model.save();
    // Port 0 gives a free port; this socket stands in for the game, and the device's port field,
    // found by its 13000 default, is set to it.
    try (ServerSocket game = new ServerSocket(0)) {
      ClientTestFrame device = new ClientTestFrame(model.getPhones().getPhoneStats().toArray(new PhoneStats[0]));
      for (JTextField field : find(device.getContentPane(), JTextField.class)) {
        if ("13000".equals(field.getText())) {
          field.setText("" + game.getLocalPort());
        }
      }
      for (JButton button : find(device.getContentPane(), JButton.class)) {
        if ("Connect".equals(button.getText())) {
          SwingUtilities.invokeAndWait(button::doClick);
        }
      }
      // Both timeouts make a silent device fail the test after ten seconds instead of hanging it.
      game.setSoTimeout(10000);
      Socket socket = game.accept();
      socket.setSoTimeout(10000);
      // The output stream is made first because an ObjectInputStream constructor blocks until it
      // reads the other side's stream header; creating input first on both ends would wait
      // forever.
      ObjectOutputStream toDevice = new ObjectOutputStream(socket.getOutputStream());
      ObjectInputStream fromDevice = new ObjectInputStream(socket.getInputStream());
      // The device speaks first, with a model value named "id"; the game then sends the saved
      // project file's bytes.
      assertEquals("id", ((ModelValueMessage) fromDevice.readObject()).getName());
      toDevice.writeObject(new ProjectMessage(Files.readAllBytes(model.getProject().getProjectFile().toPath())));
      java.awt.Component page = find(device.getContentPane(), JavaLuaPanel.class).get(0);
      // The page is shown, and can be painted, once the device titles itself with the game's id.
      for (int tries = 0; tries < 100 && !device.getTitle().startsWith("ID:"); tries++) {
        Thread.sleep(100);
      }
      assertTrue("the default page's button", drawsBlack(page, true));

      toDevice.writeObject(new ModelValueMessage("page", "Other"));
      toDevice.flush();
      // With wanted false, drawsBlack returns false once a paint shows no black, which is the
      // empty Other page.
      assertFalse("the empty Other page", drawsBlack(page, false));
      toDevice.writeObject(new ModelValueMessage("page", "Main"));
      toDevice.flush();
      assertTrue("back on Main", drawsBlack(page, true));
      SwingUtilities.invokeAndWait(device::dispose);
      // Disposing the device makes it log off; the two messages it sends before the LogoffRequest
      // are read and skipped.
      for (int read = 0; read < 2; read++) {
        fromDevice.readObject();
      }
      assertTrue(fromDevice.readObject() instanceof LogoffRequest);
    }
  }
}
