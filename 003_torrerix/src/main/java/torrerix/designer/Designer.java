/*
 * A Swing main window for editing a project: a tree of the project's contents on the left, and an
 * editing area plus a context toolbar that change with the tree selection. A ProjectModel built
 * from the Project supplies the tree model, the shared selection model, every menu and toolbar
 * Action, and the undo history that changes are added to. Tree selection events go to
 * updateSelectedItemView, which loads the chosen item into its editor and flips two CardLayouts:
 * one for the editing area, one for the toolbar. The model calls back through changeEffected after
 * each change and luaRecompiled after each script recompile, and the window refreshes its error
 * icons, page toolbar and current view in response. Tree drag and drop moves components between
 * panels as undoable changes, and files dropped on the window are passed to the model for import.
 */
package torrerix.designer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.swing.Form;

import torrerix.design.Design;
import torrerix.design.Page;
import torrerix.design.Project;
import torrerix.design.ProjectAudioFile;
import torrerix.design.ProjectFontFile;
import torrerix.design.ProjectImageFile;
import torrerix.design.ProjectScriptFile;
import torrerix.design.Style;
import torrerix.design.beans.Component;
import torrerix.design.beans.Panel;
import torrerix.designer.changes.ChangeBeanValue;
import torrerix.designer.changes.ChangeMoveComponent;
import torrerix.designer.changes.ProjectChangeListener;
import torrerix.designer.forms.ProjectForm;
import torrerix.designer.page.PageDesigner;
import torrerix.designer.style.StyleDesigner;
import torrerix.designer.swingstuff.ScriptEditor;
import torrerix.designer.tree.BaseNodes;
import torrerix.designer.tree.ScriptNodeFile;
import torrerix.designer.tree.ScriptNodePackage;
import torrerix.designer.tree.SmartTree;
import torrerix.images.Images;

/**
 * Main designer frame. It listens to its own tree's selection and, once build has registered it,
 * to the model's change and recompile events.
 */
public class Designer extends JFrame implements TreeSelectionListener, ProjectChangeListener, ProjectModel.RecompileListener {

    private static final Logger log = LoggerFactory.getLogger(Designer.class);
    private static final long serialVersionUID = 1L;

    /**
     * The project tree, the model wrapping the project, and the project itself; build sets up the
     * first two from the third.
     */
    private JTree projectTree;
    private ProjectModel projectModel;
    private Project project;

    /**
     * The constant names double as CardLayout keys for the folder-level cards in editPanel. Single
     * items use literal card names instead: "Page", "Image", "Font", "Style" and "Script".
     */
    public enum Panels {
        None,
        Project,
        Pages,
        Audio,
        Fonts,
        Images,
        Styles,
        Scripts
    }

    /**
     * Shared preview labels: imageLabel shows the selected image file, and fontLabel shows sample
     * text in the selected font.
     */
    private JLabel imageLabel = new JLabel();
    private JLabel fontLabel;

    /**
     * editPanel swaps one editor card at a time; showToolsAndCard picks the card by name.
     */
    private CardLayout cardLayout = new CardLayout();
    private JPanel editPanel = new JPanel(cardLayout);

    /**
     * The second card stack holds one toolbar per context, keyed "Empty", "PageTools",
     * "ImagesTools", "AudioTools", "FontTools", "StyleTools" and "ScriptTools".
     */
    private CardLayout toolBarCardLayout = new CardLayout();
    private JPanel toolBarsPanel = new JPanel(toolBarCardLayout);

    private PageDesigner pageDesigner;
    private StyleDesigner styleDesigner;
    private ScriptEditor scriptEditor;

    /**
     * Tree icons keyed by the node's exact runtime class, in four sets: closed or expanded, each
     * in a normal and a white (selected) variant. DesignCellRenderer chooses among them by the
     * selected and expanded flags.
     */
    private Map<Class<?>,Icon> treeIcons = new HashMap<Class<?>,Icon>();
    private Map<Class<?>,Icon> treeIconsOpen = new HashMap<Class<?>,Icon>();
    private Map<Class<?>,Icon> treeIconsWhite = new HashMap<Class<?>,Icon>();
    private Map<Class<?>,Icon> treeIconsOpenWhite = new HashMap<Class<?>,Icon>();

    /**
     * Error variants that the renderer puts ahead of the class icons: a code icon for a script
     * file with an error, and folder icons for a top-level folder listed in baseNodesErrorSet.
     */
    private Icon codeErrorIcon;
    private Icon codeErrorWhiteIcon;
    private Icon folderOpenErrorIcon;
    private Icon folderClosedErrorIcon;
    private Icon folderOpenErrorWhiteIcon;
    private Icon folderClosedErrorWhiteIcon;
    
    /**
     * The top-level folders currently drawn with an error icon. updateErrors replaces this set
     * rather than mutating it, so it can compare the old contents with the new.
     */
    private Set<BaseNodes> baseNodesErrorSet = new HashSet<BaseNodes>();

    /**
     * The project settings form; valueChanged reads it to record an undoable change when the
     * selection leaves the project node.
     */
    private Form<Design> designForm;

    /**
     * Page toolbar kept as a field because rebuildToolBar refills it whenever the model's action
     * lists may have changed.
     */
    private JToolBar pageToolBar;

    /**
     * Loads every icon before build() so the renderer installed there can read the maps, then lays
     * out and sizes the frame and computes the first error state.
     */
    public Designer (Project project) {
        super("Table Realms - Designer");
        this.project = project;

        // Top-level nodes (project, folders, pages) use 24-pixel icons; panels, components, files,
        // styles and scripts use 16-pixel ones.
        treeIcons.put(Project.class, new ImageIcon(Images.getImageBySize(24, Images.folderZip)));
        treeIcons.put(BaseNodes.class, new ImageIcon(Images.getImageBySize(24, Images.folderClosed)));
        treeIcons.put(Page.class, new ImageIcon(Images.getImageBySize(24, Images.documentEmpty)));
        treeIcons.put(Panel.class, new ImageIcon(Images.getImageBySize(16, Images.layoutVertical)));
        treeIcons.put(Component.class, new ImageIcon(Images.getImageBySize(16, Images.text)));
        
        treeIcons.put(ProjectImageFile.class, new ImageIcon(Images.getImageBySize(16, Images.photoLandscape)));
        treeIcons.put(ProjectAudioFile.class, new ImageIcon(Images.getImageBySize(16, Images.music)));
        treeIcons.put(ProjectFontFile.class, new ImageIcon(Images.getImageBySize(16, Images.font)));
        
        treeIcons.put(Style.class, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrush)));
        
        treeIcons.put(ScriptNodeFile.class, new ImageIcon(Images.getImageBySize(16, Images.code)));
        treeIcons.put(ScriptNodePackage.class, new ImageIcon(Images.getImageBySize(16, Images.packageIco)));

        // The expanded set differs from the closed set only for folders (open folder), and for
        // audio and font files, which are 24 pixels here.
        treeIconsOpen.put(Project.class, new ImageIcon(Images.getImageBySize(24, Images.folderZip)));
        treeIconsOpen.put(BaseNodes.class, new ImageIcon(Images.getImageBySize(24, Images.folderOpen)));
        treeIconsOpen.put(Page.class, new ImageIcon(Images.getImageBySize(24, Images.documentEmpty)));
        treeIconsOpen.put(Panel.class, new ImageIcon(Images.getImageBySize(16, Images.layoutVertical)));
        treeIconsOpen.put(Component.class, new ImageIcon(Images.getImageBySize(16, Images.text)));
        
        treeIconsOpen.put(ProjectImageFile.class, new ImageIcon(Images.getImageBySize(16, Images.photoLandscape)));
        treeIconsOpen.put(ProjectAudioFile.class, new ImageIcon(Images.getImageBySize(24, Images.music)));
        treeIconsOpen.put(ProjectFontFile.class, new ImageIcon(Images.getImageBySize(24, Images.font)));
        
        treeIconsOpen.put(Style.class, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrush)));
        
        treeIconsOpen.put(ScriptNodeFile.class, new ImageIcon(Images.getImageBySize(16, Images.code)));
        treeIconsOpen.put(ScriptNodePackage.class, new ImageIcon(Images.getImageBySize(16, Images.packageIco)));

        // The white variants are drawn while a row is selected.
        treeIconsWhite.put(Project.class, new ImageIcon(Images.getImageBySize(24, Images.folderZipWhite)));
        treeIconsWhite.put(BaseNodes.class, new ImageIcon(Images.getImageBySize(24, Images.folderClosedWhite)));
        treeIconsWhite.put(Page.class, new ImageIcon(Images.getImageBySize(24, Images.documentEmptyWhite)));
        treeIconsWhite.put(Panel.class, new ImageIcon(Images.getImageBySize(16, Images.layout)));
        treeIconsWhite.put(Component.class, new ImageIcon(Images.getImageBySize(16, Images.textWhite)));
        
        treeIconsWhite.put(ProjectImageFile.class, new ImageIcon(Images.getImageBySize(16, Images.photoLandscapeWhite)));
        treeIconsWhite.put(ProjectAudioFile.class, new ImageIcon(Images.getImageBySize(16, Images.musicWhite)));
        treeIconsWhite.put(ProjectFontFile.class, new ImageIcon(Images.getImageBySize(16, Images.fontWhite)));
        
        treeIconsWhite.put(Style.class, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrushWhite)));
        
        treeIconsWhite.put(ScriptNodeFile.class, new ImageIcon(Images.getImageBySize(16, Images.codeWhite)));
        treeIconsWhite.put(ScriptNodePackage.class, new ImageIcon(Images.getImageBySize(16, Images.packageIcoWhite)));

        treeIconsOpenWhite.put(Project.class, new ImageIcon(Images.getImageBySize(24, Images.folderZipWhite)));
        treeIconsOpenWhite.put(BaseNodes.class, new ImageIcon(Images.getImageBySize(24, Images.folderOpenWhite)));
        treeIconsOpenWhite.put(Page.class, new ImageIcon(Images.getImageBySize(24, Images.documentEmptyWhite)));
        treeIconsOpenWhite.put(Panel.class, new ImageIcon(Images.getImageBySize(16, Images.layoutWhite)));
        treeIconsOpenWhite.put(Component.class, new ImageIcon(Images.getImageBySize(16, Images.textWhite)));
        
        treeIconsOpenWhite.put(ProjectImageFile.class, new ImageIcon(Images.getImageBySize(16, Images.photoLandscapeWhite)));
        treeIconsOpenWhite.put(ProjectAudioFile.class, new ImageIcon(Images.getImageBySize(16, Images.musicWhite)));
        treeIconsOpenWhite.put(ProjectFontFile.class, new ImageIcon(Images.getImageBySize(16, Images.fontWhite)));
        
        treeIconsOpenWhite.put(Style.class, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrushWhite)));
        
        treeIconsOpenWhite.put(ScriptNodeFile.class, new ImageIcon(Images.getImageBySize(16, Images.codeWhite)));
        treeIconsOpenWhite.put(ScriptNodePackage.class, new ImageIcon(Images.getImageBySize(16, Images.packageIcoWhite)));

        codeErrorIcon = new ImageIcon(Images.getImageBySize(24, Images.codeError));
        codeErrorWhiteIcon = new ImageIcon(Images.getImageBySize(24, Images.codeErrorWhite));
        folderOpenErrorIcon = new ImageIcon(Images.getImageBySize(24, Images.folderOpenError));
        folderClosedErrorIcon = new ImageIcon(Images.getImageBySize(24, Images.folderClosedError));
        folderOpenErrorWhiteIcon = new ImageIcon(Images.getImageBySize(24, Images.folderOpenErrorWhite));
        folderClosedErrorWhiteIcon = new ImageIcon(Images.getImageBySize(24, Images.folderClosedErrorWhite));

        // build() must come before setSize and updateErrors, because updateErrors goes through
        // projectModel, which build creates.
        build();
        // With the frame maximised, the 800x600 size only applies when the user restores the
        // window.
        setSize(800, 600);
        setIconImages(Images.icons);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        
        // Starts from an empty error set, so any folder that already has errors gets a
        // nodesChanged call and is drawn with its error icon from the start.
        updateErrors();
    }

    /**
     * Builds the model first, because the menu, tree, toolbars and editors all take their Actions
     * or data from it.
     */
    private void build () {
        projectModel = new ProjectModel(project);
        // Compiles the project's scripts before any view exists; the true argument is passed
        // through to the model.
        projectModel.recompileLua(true);
        projectModel.addProjectChangeListener(this);

        buildMenu();

        // The tree model is given a reference back to the tree, and the tree's selection model is
        // later given to the model, so model code can drive and read the tree's selection.
        projectTree = new SmartTree(projectModel.getDesignTreeModel());
        projectModel.getDesignTreeModel().setMyTree(projectTree);
        projectTree.setCellRenderer(new DesignCellRenderer());
        // Single selection is required: updateSelectedItemView and createTransferable both work
        // from a single selection path.
        projectTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        projectTree.addTreeSelectionListener(this);

        // INSERT drop mode makes the drop location report an insertion index between children,
        // which importData uses as the target index.
        projectTree.setDragEnabled(true);
        projectTree.setDropMode(DropMode.INSERT);
        projectTree.setTransferHandler(new ProjectTreeTransferHandler());

        projectModel.setTreeSelectionModel(projectTree.getSelectionModel());

        JPanel panel = new JPanel(new BorderLayout());

        JScrollPane jScrollPane = new JScrollPane(projectTree);
        jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Equal minimum, maximum and preferred sizes hold the tree column at 250 pixels wide in
        // the BorderLayout WEST slot.
        jScrollPane.setMinimumSize(new Dimension(250, 250));
        jScrollPane.setMaximumSize(new Dimension(250, 250));
        jScrollPane.setPreferredSize(new Dimension(250, 250));

        panel.add(jScrollPane, BorderLayout.WEST);
        panel.add(editPanel, BorderLayout.CENTER);
        
        // A frame-level drop target for importing files from the desktop; dragging nodes inside
        // the tree goes through ProjectTreeTransferHandler instead.
        panel.setDropTarget(new DesignerDropFile());

        getContentPane().add(panel);

        buildTopToolbar();
        buildEditPanels();

        // Registered only after buildEditPanels, because luaRecompiled dereferences pageDesigner,
        // which is null until then.
        projectModel.addRecompileListener(this);

        // Called last, once every listener and view exists, so they can react to the rebuilt
        // script package nodes.
        projectModel.rebuildBaseScriptNodePackage();
    }

    /**
     * Every menu item wraps a model Action. The Edit menu and the top toolbar share the same undo
     * and redo Actions, so their enabled state and text stay in step.
     */
    private void buildMenu () {
        JMenuBar menuBar = new JMenuBar();

        JMenuItem showSetting = new JMenuItem(projectModel.getShowSettingAction());
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.add(showSetting);

        JMenuItem undo = new JMenuItem(projectModel.getUndoAction());
        JMenuItem redo = new JMenuItem(projectModel.getRedoAction());

        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);
        editMenu.add(undo);
        editMenu.add(redo);

        JMenuItem addPage = new JMenuItem(projectModel.getAddPageAction());
        JMenuItem deletePage = new JMenuItem(projectModel.getDeletePageAction());

        JMenu pageMenu = new JMenu("Pages");
        pageMenu.setMnemonic(KeyEvent.VK_P);
        pageMenu.add(addPage);
        pageMenu.add(deletePage);

        JMenu scriptsMenu = new JMenu("Scripts");
        scriptsMenu.setMnemonic(KeyEvent.VK_S);
        // Adds one menu entry per known package import Action that the model has when the window
        // is built.
        for (Action action : projectModel.getKnownPackageImportActions()) {
            scriptsMenu.add(new JMenuItem(action));
        }

        JMenuItem showConsoleMenu = new JMenuItem(projectModel.getShowConsoleAction());

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(showConsoleMenu);

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(pageMenu);
        menuBar.add(scriptsMenu);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Builds the fixed toolbar (logo, save, play, undo, redo) on the left and the context toolbar
     * card stack beside it, filling the rest of the row.
     */
    private void buildTopToolbar () {
        JLabel icon = new JLabel(new ImageIcon(Images.logo32));
        
        icon.setOpaque(true);
        icon.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 15));

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        toolBar.add(icon);

        toolBar.addSeparator();
        toolBar.add(new JButton(projectModel.getSaveAction()));
        toolBar.addSeparator();
        toolBar.add(new JButton(projectModel.getPlayAction()));
        toolBar.addSeparator();
        toolBar.add(new JButton(projectModel.getUndoAction()));
        toolBar.add(new JButton(projectModel.getRedoAction()));
        toolBar.addSeparator();

        // Empty
        JToolBar emptyToolBar = new JToolBar();
        emptyToolBar.setFloatable(false);
        emptyToolBar.setRollover(true);

        // PageTools
        pageToolBar = new JToolBar();
        pageToolBar.setFloatable(false);
        pageToolBar.setRollover(true);
        // The page toolbar's buttons depend on model action lists, so they come from
        // rebuildToolBar rather than being added once here.
        rebuildToolBar();

        // ImagesTools
        JToolBar imagesBar = new JToolBar();
        imagesBar.setFloatable(false);
        imagesBar.setRollover(true);

        imagesBar.add(new JButton(projectModel.getRenameImageAction()));
        imagesBar.add(new JButton(projectModel.getDeleteImageAction()));

        // AudioTools
        JToolBar audioBar = new JToolBar();
        audioBar.setFloatable(false);
        audioBar.setRollover(true);

        audioBar.add(new JLabel("Audio"));

        // FontTools
        JToolBar fontBar = new JToolBar();
        fontBar.setFloatable(false);
        fontBar.setRollover(true);

        fontBar.add(new JButton(projectModel.getRenameFontAction()));
        fontBar.add(new JButton(projectModel.getDeleteFontAction()));

        // StyleTools
        JToolBar styleBar = new JToolBar();
        styleBar.setFloatable(false);
        styleBar.setRollover(true);

        styleBar.add(new JButton(projectModel.getAddStyleAction()));
        styleBar.add(new JButton(projectModel.getRenameStyleAction()));
        styleBar.add(new JButton(projectModel.getDeleteStyleAction()));
        styleBar.addSeparator();
        styleBar.add(new JButton(projectModel.getAddDefaultStylesAction()));

        // ScriptTools
        JToolBar scriptBar = new JToolBar();
        scriptBar.setFloatable(false);
        scriptBar.setRollover(true);

        scriptBar.add(new JButton(projectModel.getExportPackageAction()));
        scriptBar.add(new JButton(projectModel.getAddScriptAction()));
        scriptBar.add(new JButton(projectModel.getRenameScriptAction()));
        scriptBar.add(new JButton(projectModel.getDeleteScriptAction()));

        // These card names must match the second argument of each showToolsAndCard call.
        toolBarsPanel.add(emptyToolBar, "Empty");
        toolBarsPanel.add(pageToolBar, "PageTools");
        toolBarsPanel.add(imagesBar, "ImagesTools");
        toolBarsPanel.add(audioBar, "AudioTools");
        toolBarsPanel.add(fontBar, "FontTools");
        toolBarsPanel.add(styleBar, "StyleTools");
        toolBarsPanel.add(scriptBar, "ScriptTools");

        JPanel toolBarPanel = new JPanel(new BorderLayout());
        toolBarPanel.add(toolBar, BorderLayout.WEST);
        toolBarPanel.add(toolBarsPanel);

        // JFrame.add places this in the content pane's NORTH slot, above the tree and editor panel
        // that build added to the centre.
        add(toolBarPanel, BorderLayout.NORTH);
    }

    /**
     * Clears and refills the page toolbar from the model's current panel and component action
     * lists. luaRecompiled and changeEffected call it, because those lists can change after a
     * recompile or an edit.
     */
    private void rebuildToolBar () {
        // update pageToolBar
        pageToolBar.removeAll();
        pageToolBar.add(new JButton(projectModel.getAddPageAction()));
        pageToolBar.add(new JButton(projectModel.getRenamePageAction()));
        pageToolBar.add(new JButton(projectModel.getDeletePageAction()));
        pageToolBar.addSeparator();
        pageToolBar.add(new JButton(projectModel.getDeleteComponentAction()));
        pageToolBar.addSeparator();
        // The panel actions and component actions each get their own separated group, in the order
        // the model returns them.
        for (Action action : projectModel.getPanelComponentActions()) pageToolBar.add(new JButton(action));
        pageToolBar.addSeparator();
        for (Action action : projectModel.getComponentActions()) pageToolBar.add(new JButton(action));
    }
    
    /**
     * Registers every editor card once. Folder cards are empty placeholders, and item cards hold
     * the real editors that updateSelectedItemView fills.
     */
    private void buildEditPanels () {
        editPanel.add(new JPanel(), Panels.None.name());
        buildProjectPanel();
        buildPageDesigner(); // Page - card name is "Page"

        buildPagesView();

        buildImagesView();
        buildImageView(); // Image - card name is "Image"

        buildAudioView();

        buildFontsView();
        buildFontView(); // Font - card name is "Font"

        buildStylesView();
        buildStyleView(); // Style - card name is "Style"

        buildScriptView(); // Script - card name is "Script"
    }

    /**
     * The form is bound to the project's Design bean; edits made in it are recorded as an undoable
     * change when the selection moves off the project node.
     */
    private void buildProjectPanel () {
        designForm = new ProjectForm(project.getDesign(), projectModel);

        editPanel.add(designForm, Panels.Project.name());
    }

    private void buildPagesView () {
        // "Page" card belongs to PageDesigner

    	editPanel.add(new JPanel(), Panels.Pages.name());
    }

    private void buildImagesView () {
        editPanel.add(new JPanel(), Panels.Images.name());
    }

    /**
     * Centres the image inside a scroll pane, so images larger than the area can be scrolled
     * rather than clipped.
     */
    private void buildImageView () {
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.add(new JScrollPane(imageLabel), BorderLayout.CENTER);
        editPanel.add(imagePanel, "Image");
    }

    private void buildAudioView () {
        editPanel.add(new JPanel(), Panels.Audio.name());
    }
    
    private void buildFontsView () {
        editPanel.add(new JPanel(), Panels.Fonts.name());
    }
    
    /**
     * The subclass sets the quality rendering hint before normal painting, so the large sample
     * text in the chosen font is drawn with the quality hint.
     */
    private void buildFontView () {
        fontLabel = new JLabel () {
            private static final long serialVersionUID = 1L;
            public void paint (java.awt.Graphics g) {
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                super.paint(g);
            }
        };
        // Top alignment keeps the multi-line HTML sample pinned to the top of the white panel
        // instead of centred vertically.
        fontLabel.setVerticalAlignment(JLabel.TOP);
        fontLabel.setForeground(Color.black);
        fontLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel fontPanel = new JPanel(new BorderLayout());
        fontPanel.setBackground(Color.white);
        fontPanel.add(fontLabel, BorderLayout.CENTER);
        editPanel.add(fontPanel, "Font");
    }
    
    /**
     * PageDesigner owns the "Page" card and is shared by page and component selections.
     */
    private void buildPageDesigner () {
        pageDesigner = new PageDesigner(projectModel);

        editPanel.add(pageDesigner, "Page");
    }

    private void buildStylesView () {
        editPanel.add(new JPanel(), Panels.Styles.name());
    }

    private void buildStyleView () {
        styleDesigner = new StyleDesigner(projectModel);

        editPanel.add(styleDesigner, "Style");
    }

    private void buildScriptView () {
        scriptEditor = new ScriptEditor(projectModel);

        editPanel.add(scriptEditor, "Script");
    }

    /**
     * Runs after the model recompiles scripts. It refreshes the script-dependent page actions,
     * tells the Lua manager which page is open, and refreshes the current view.
     */
    @Override
    public void luaRecompiled() {
        rebuildToolBar();
        // Only a page that is open in the designer is reported, by name, to the Lua manager.
        if (pageDesigner.getPage() != null) {
            projectModel.getLuaManager().setCurrentPage(pageDesigner.getPage().getName());
        }

        // updateSelectedItemView does nothing when the model's selected item is the same object as
        // the last view, so this call only changes the screen if the selection has moved.
        updateSelectedItemView(projectModel.getSelectedItem());
    }

    /**
     * Passes files straight to the model; DesignerDropFile catches any DesignException it throws
     * and reports it.
     */
    public void addFiles (File[] files) throws DesignException {
        projectModel.addFiles(files);
    }

    /**
     * The last shown card and toolbar names. They start empty so the first showToolsAndCard call
     * switches both.
     */
    private String oldCardName = "";
    private String oldToolbarName = "";

    /**
     * Switches the editor card and the toolbar card independently, and only when a name differs
     * from the previous one. For example, moving from a Style to another Style changes neither
     * card, while moving from a Style to a Page changes both.
     */
    private void showToolsAndCard (String cardName, String toolsName) {
        if (!oldCardName.equals(cardName)) {
            cardLayout.show(editPanel, cardName);
            oldCardName = cardName;
        }
        if (!oldToolbarName.equals(toolsName)) {
            toolBarCardLayout.show(toolBarsPanel, toolsName);
            oldToolbarName = toolsName;
        }
    }

    /**
     * The node currently shown, compared by identity so that reselecting the same object skips
     * reloading its editor.
     */
    private Object lastSelectedView = null;

    /**
     * Chooses an editor and toolbar for the selected tree node by checking its type. The order
     * matters: the project itself first, then folders, then each item type, with anything else
     * falling back to the blank card.
     */
    private void updateSelectedItemView (Object node) {
        if (lastSelectedView != node) {
            lastSelectedView = node;

            // The project node is matched by identity and reloads its Design bean into the
            // settings form before showing it.
            if (node == project) {
                designForm.setCurrentBean(project.getDesign());
                showToolsAndCard(Panels.Project.name(), "Empty");
            } else if (node instanceof BaseNodes) {
                switch ((BaseNodes)node) {
                    case Audio:
                        showToolsAndCard(Panels.Audio.name(), "AudioTools");
                        break;
                        
                    case Fonts:
                        showToolsAndCard(Panels.Fonts.name(), "FontTools");
                        break;
                        
                    case Images:
                        showToolsAndCard(Panels.Images.name(), "ImagesTools");
                        break;
                        
                    case Pages:
                        showToolsAndCard(Panels.Pages.name(), "PageTools");
                        break;
                        
                    case Styles:
                        showToolsAndCard(Panels.Styles.name(), "StyleTools");
                        break;
                        
                    case Scripts:
                        showToolsAndCard("Script", "ScriptTools");
                        break;
                        
                    default:
                        showToolsAndCard("Empty", "Empty");
                        break;
                }
            } else if (node instanceof ScriptNodePackage) {
                showToolsAndCard("Script", "ScriptTools");
            } else if (node instanceof Style) {
                styleDesigner.setStyle((Style)node);
                showToolsAndCard("Style", "StyleTools");
            } else if (node instanceof ScriptNodeFile) {
                scriptEditor.setScript((ScriptNodeFile)node);
                showToolsAndCard("Script", "ScriptTools");
            } else if (node instanceof ProjectImageFile) {
                // If the image cannot be read, the error is logged, the label keeps the previous
                // image, and the Image card is still shown.
                try { imageLabel.setIcon(new ImageIcon(projectModel.findImage(((ProjectImageFile)node).getName()))); } catch (IOException e) { log.error(e.getMessage(), e); }
                showToolsAndCard("Image", "ImagesTools");
            } else if (node instanceof ProjectFontFile) {
                try {
                    ProjectFontFile projectFontFile = (ProjectFontFile)node;
                    // The text is set before the font is loaded, so when loading fails the new
                    // sample appears in the previously set font.
                    fontLabel.setText("<html>" + projectFontFile.getName() + "<br /><br />" +
                                      "0123456789<br />" +
                                      "!@#$%^&*()<br />" +
                                      "ABCDEFGHIJKLMNOPQRSTUVWYXZ<br />" +
                                      "abcdefghijklmnopqrstuvwxyz<br />" +
                                      "The quick brown fox jumped over the lazy dog.</html>");
                    // Derives a 32-point copy of the project font, so every line of the sample is
                    // drawn large in that typeface.
                    fontLabel.setFont(projectModel.findFont(projectFontFile.getName()).deriveFont(32.0F));
                } catch (IOException | FontFormatException e) { log.error(e.getMessage(), e); }
                showToolsAndCard("Font", "FontTools");
            } else if (node instanceof ProjectAudioFile) {
                showToolsAndCard(Panels.Audio.name(), "AudioTools");
            } else if (node instanceof Page) {
                pageDesigner.setPage((Page)node, true);
                showToolsAndCard("Page", "PageTools");
            } else if (node instanceof torrerix.design.beans.Component) {
                // go up the tree until we find a page entry or a panel
                Object[] pathObjects = projectModel.getTreeSelectionModel().getSelectionPath().getPath();
                // Walks the selection path from the leaf to the root. currentPage becomes the
                // nearest Page, and panel becomes the nearest enclosing Panel, not counting the
                // selected node itself. For path [project, Pages, page, panelA, panelB, comp]:
                // index 5 is skipped, index 4 sets panel to panelB, index 3 is ignored because
                // panel is set, and index 2 sets currentPage and ends the loop.
                Page currentPage = null;
                Panel panel = null;
                for (int i = pathObjects.length - 1; i >= 0; i--) {
                    if (pathObjects[i] instanceof Page) {
                        currentPage = (Page)pathObjects[i];
                        break;
                    } else if (i != pathObjects.length - 1 && panel == null && pathObjects[i] instanceof Panel) {
                        panel = (Panel)pathObjects[i];
                    }
                }
                pageDesigner.setComponent(currentPage, panel, (torrerix.design.beans.Component)node);
                showToolsAndCard("Page", "PageTools");
            } else {
                showToolsAndCard(Panels.None.name(), "Empty");
            }

            // Repaints the whole frame after a new node is shown, so the switched cards and the
            // reloaded editor are drawn.
            repaint();
        }
    }

    /**
     * The work runs later on the event thread, after the tree has finished handling the selection
     * change.
     */
    @Override
    public void valueChanged (final TreeSelectionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // record the project settings as a bean value change when leaving the project node
                TreePath oldpath = e.getOldLeadSelectionPath();
                Object oldnode = (oldpath != null) ? oldpath.getLastPathComponent() : null;
                // Leaving the project node records the settings form's state against the Design
                // bean as one undoable change; a DesignException here is only logged.
                if (oldnode == project) {
                    try {
                        projectModel.addChange(new ChangeBeanValue(projectModel, project.getDesign(), designForm));
                    } catch (DesignException e1) {
                        log.error(e1.getMessage(), e1);
                    }
                }
        
                // The new selection is read from the event, not from the model, so the view
                // follows exactly the path this event reports.
                Object node = e.getPath().getLastPathComponent();
                updateSelectedItemView(node);
            }
        });
    }
    
    /**
     * Rebuilds the set of folders in error. Only Scripts can enter it, and it does so as soon as
     * any project script file has an error. Only folders whose membership flipped get
     * nodesChanged, so the tree redraws just those rows. For example, a first script error turns
     * {} into {Scripts} and repaints the Scripts row alone.
     */
    private void updateErrors () {
        Set<BaseNodes> oldErrors = baseNodesErrorSet;
        
        baseNodesErrorSet = new HashSet<BaseNodes>();
        // The loop stops at the first script with an error, since a single error is enough to flag
        // the folder.
        for (ProjectScriptFile psf : project.getScriptFiles()) {
            if (psf.hasError()) {
                baseNodesErrorSet.add(BaseNodes.Scripts);
                break;
            }
        }
        
        // Any folder that gained or lost its error flag triggers nodesChanged, so its icon is
        // redrawn after fixes as well as after new errors.
        for (BaseNodes bn : BaseNodes.values()) {
            if (oldErrors.contains(bn) != baseNodesErrorSet.contains(bn)) {
                projectModel.getDesignTreeModel().nodesChanged(bn);
            }
        }
    }

    /**
     * Called after each change the model applies. Script errors and the page action lists may both
     * have changed, and the page canvas may show what was edited.
     */
    @Override
    public void changeEffected() {
        updateErrors();
        rebuildToolBar();
        pageDesigner.repaint();
    }

    /**
     * Returns one reused JLabel for every row, copying the colours and opacity that the default
     * renderer computed for the row. It only swaps in the text and an icon chosen by error state
     * first, then by node type.
     */
    class DesignCellRenderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = 1L;
        
        /**
         * The single label returned for every row; JTree paints each row with it before the next
         * call reconfigures it.
         */
        private JLabel label;
        /**
         * Cache of component type icons by name, including the "white/" prefix, so each file is
         * loaded only once.
         */
        private Map<String,Icon> mappedIcons = new HashMap<String,Icon>();

        DesignCellRenderer () { label = new JLabel(); }
        
        /**
         * A component whose type names an icon gets that icon, from the "white/" subfolder while
         * selected. Otherwise the icon comes from the class-keyed maps, so a selected, expanded
         * Page gets treeIconsOpenWhite.get(Page.class). Because lookup uses the exact runtime
         * class, a class with no entry gets a null icon.
         */
        private Icon getValueIcon (Object value, boolean expanded, boolean selected) {
            Icon icon = null;
            // do we have our own icon
            if (value instanceof Component) {
                // Component here is the imported design bean type, not the AWT class, which is why
                // the renderer's return type is written as java.awt.Component.
                String iconName = ((Component)value).getComponentType().getIcon();
                if (iconName != null) {
                    if (selected) iconName = "white/" + iconName;
                    if (mappedIcons.containsKey(iconName)) {
                        icon = mappedIcons.get(iconName);
                    } else {
                        icon = new ImageIcon(Images.getImageBySize(16, iconName));
                        if (icon != null) mappedIcons.put(iconName, icon);
                    }
                }
            }
            
            // if we don't have an icon use the default.
            if (icon == null) {
                if (selected) {
                    if (expanded) {
                        return treeIconsOpenWhite.get(value.getClass());
                    } else {
                        return treeIconsWhite.get(value.getClass());
                    }
                } else {
                    if (expanded) {
                        return treeIconsOpen.get(value.getClass());
                    } else {
                        return treeIcons.get(value.getClass());
                    }
                }
            } else {
                return icon;
            }
        }
        
        @Override
        public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass call is still made because it works out the selection background,
            // foreground and opacity that the reused label copies.
            java.awt.Component base = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            
            label.setBackground(base.getBackground());
            label.setForeground(base.getForeground());
            label.setOpaque(base.isOpaque());
            label.setText(value.toString());

            // Selected and unselected rows follow the same checks and differ only in using the
            // white icon variants. A script with an error comes first, then a folder in the error
            // set (open or closed icon), then the normal icon.
            if (selected) {
                if (value instanceof ScriptNodeFile && ((ScriptNodeFile)value).getProjectScriptFile().hasError()) {
                    label.setIcon(codeErrorWhiteIcon);
                } else {
                    if (expanded) {
                        if (value instanceof BaseNodes && baseNodesErrorSet.contains(value)) {
                            label.setIcon(folderOpenErrorWhiteIcon);
                        } else {
                            label.setIcon(getValueIcon(value, expanded, selected));
                        }
                    } else {
                        if (value instanceof BaseNodes && baseNodesErrorSet.contains(value)) {
                            label.setIcon(folderClosedErrorWhiteIcon);
                        } else {
                            label.setIcon(getValueIcon(value, expanded, selected));
                        }
                    }
                }
            } else {
                if (value instanceof ScriptNodeFile && ((ScriptNodeFile)value).getProjectScriptFile().hasError()) {
                    label.setIcon(codeErrorIcon);
                } else {
                    if (expanded) {
                        if (value instanceof BaseNodes && baseNodesErrorSet.contains(value)) {
                            label.setIcon(folderOpenErrorIcon);
                        } else {
                            label.setIcon(getValueIcon(value, expanded, selected));
                        }
                    } else {
                        if (value instanceof BaseNodes && baseNodesErrorSet.contains(value)) {
                            label.setIcon(folderClosedErrorIcon);
                        } else {
                            label.setIcon(getValueIcon(value, expanded, selected));
                        }
                    }
                }
            }

            // The label is returned in place of the superclass component, whose only use was as a
            // source of colours.
            return label;
        }
    }

    /**
     * The flavor's representation class is the bean Component. This constructor gives it the
     * serialized-object MIME type and uses the string only as the display name.
     */
    private DataFlavor componentDataFlavor = new DataFlavor(torrerix.design.beans.Component.class, "torrerix/component");

    /**
     * Moves component nodes inside the tree. Drag starts only on a selected Component, a drop must
     * land on a Component node, and the move is recorded as an undoable ChangeMoveComponent rather
     * than applied here.
     */
    class ProjectTreeTransferHandler extends TransferHandler {

        private static final long serialVersionUID = 1L;

        /**
         * Offers both move and copy as source actions; canImport then forces each drop to be a
         * move.
         */
        @Override
        public int getSourceActions (JComponent c) {
            return TransferHandler.MOVE | TransferHandler.COPY;
        }

        @Override
        public boolean canImport (TransferHandler.TransferSupport support) {
            // Rejects clipboard paste, so only drag-and-drop gestures reach this handler.
            if (!support.isDrop()) return false; // don't allow paste
            support.setShowDropLocation(true);
            // Forcing MOVE means the drop is always treated as a move, whatever modifier keys the
            // user holds.
            support.setDropAction(TransferHandler.MOVE); // only allow moves from me

            if (!support.isDataFlavorSupported(componentDataFlavor)) {
                return false;
            }

            // Only allow a drop onto a component node.
            JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
            TreePath path = dl.getPath();
            // Only a Component node is accepted as a drop target; the tree root, folders and pages
            // are rejected.
            if (path != null && (path.getLastPathComponent() instanceof torrerix.design.beans.Component)) {
                return true;
            }else {
                return false;
            }
        }

        /**
         * Repeats the canImport checks, then rebuilds the move from the model rather than from the
         * tree. Any failure while finding or casting the nodes is logged and reported as a refused
         * drop.
         */
        @Override
        public boolean importData (TransferHandler.TransferSupport support) {
            // if we can't handle the import, say so
            Transferable t = support.getTransferable();
            if (t == null || !t.isDataFlavorSupported(componentDataFlavor)) return false;

            // fetch the drop location
            JTree.DropLocation dl = (JTree.DropLocation)support.getDropLocation();
            TreePath path = dl.getPath();

            // get the node, if it can't be dropped on, fail
            if (path == null || !(path.getLastPathComponent() instanceof torrerix.design.beans.Component)) return false;

            // fetch the drop transfer component and panel
            try {
                // The transfer data is the dragged Component object itself, and the model finds
                // its path in the tree so its parent can be read.
                Object[] fromNodes = projectModel.getDesignTreeModel().findTreePath((torrerix.design.beans.Component)t.getTransferData(componentDataFlavor));
                Component movingComponent = (torrerix.design.beans.Component)fromNodes[fromNodes.length - 1];
                // The node just above the component on its path is cast to Panel and is the panel
                // it moves out of.
                Panel fromPanel = (Panel)fromNodes[fromNodes.length - 2];
                int fromIndex = fromPanel.getComponents().indexOf(fromNodes[fromNodes.length - 1]);
                // In INSERT mode this is the index among the target's children where the component
                // is to be inserted. For example, moving index 2 of panelA to position 0 of panelB
                // builds ChangeMoveComponent(comp, 2, panelA, 0, panelB).
                int toIndex = dl.getChildIndex();
                // The drop target node, already checked to be a Component, is cast to Panel as the
                // destination container.
                Panel toPanel = (Panel)path.getLastPathComponent();

                // make the change: move this component
                projectModel.addChange(new ChangeMoveComponent(projectModel, movingComponent, fromIndex, fromPanel, toIndex, toPanel));
                return true;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return false;
            }
        }

        /**
         * Builds the drag payload from the shared selection path rather than from the component
         * argument. Returning null cancels the drag when nothing is selected or the selection is
         * not a Component.
         */
        @Override
        protected Transferable createTransferable (JComponent c) {
            // find selected path
            TreePath path = projectModel.getTreeSelectionModel().getSelectionPath();

            // fail if not available for drag
            if (path == null || !(path.getLastPathComponent() instanceof torrerix.design.beans.Component)) return null;

            // return a transferable object
            return new ComponentTransferable(path);
        }
    }

    /**
     * Carries a direct reference to the dragged Component within this JVM; no copy or
     * serialization is made for a move inside the tree.
     */
    class ComponentTransferable implements Transferable {
        private DataFlavor[] dataFlavors = null;
        private torrerix.design.beans.Component component;

        public ComponentTransferable (TreePath path) {
            this.component = (torrerix.design.beans.Component)path.getLastPathComponent();
            dataFlavors = new DataFlavor[] { componentDataFlavor };
        }

        /**
         * Returns the component for any requested flavor, relying on callers having checked
         * isDataFlavorSupported first.
         */
        @Override
        public Object getTransferData (DataFlavor flavor) throws UnsupportedFlavorException, IOException { return component; }

        @Override
        public DataFlavor[] getTransferDataFlavors () { return dataFlavors; }

        /**
         * Matches any flavor whose representation class is exactly the bean Component class,
         * regardless of its MIME type.
         */
        @Override
        public boolean isDataFlavorSupported (DataFlavor flavor) { return (flavor.getRepresentationClass() == torrerix.design.beans.Component.class); }
    }
    
    /**
     * Accepts files dragged onto the designer window and passes them to addFiles for import into
     * the project.
     */
    class DesignerDropFile extends DropTarget {

        private static final long serialVersionUID = 1L;
        
        /**
         * Any failure, including a drop that is not a file list or a rejected import, ends the
         * drop as unsuccessful, logs it and shows an error dialog with the exception message.
         */
        @Override
        public void drop (DropTargetDropEvent evt) {
            try {
                // The drop must be accepted before the transfer data can be read, and it is
                // accepted as a copy so the source files are left in place.
                evt.acceptDrop(DnDConstants.ACTION_COPY);
                @SuppressWarnings("unchecked")
                java.util.List<File> droppedFiles = (java.util.List<File>)evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                // Converts the dropped list to an array, keeping the order it came in, to match
                // the addFiles signature.
                addFiles(droppedFiles.toArray(new File[droppedFiles.size()]));
                evt.dropComplete(true);
            } catch (Exception ex) {
                evt.dropComplete(false);
                log.error(ex.getMessage(), ex);
                JOptionPane.showMessageDialog (null, ex.getMessage(), "Error importing files.", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
