/*
 * Holds one open design project for the designer window and turns user actions on it into recorded
 * edits. Tree selection events arrive through valueChanged, which tracks the selected node, the
 * page and panel that enclose it, and which Swing actions apply to it. The actions build Change
 * objects and hand them to addChange, which keeps them in a 500-slot ring for undo and redo. Edits
 * regenerate two Lua scripts that describe the resources and the pages, and recompileLua runs
 * every project script through the LuaManager to refresh the known component types, the
 * add-component actions and the script package tree. Images, fonts and audio are decoded when
 * first asked for and cached by file name.
 */
package torrerix.designer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.client.phones.PhoneStats;
import torrerix.client.phones.Phones;
import torrerix.client.view.AudioSource;
import torrerix.client.view.ClientTestFrame;
import torrerix.defaultstyles.DefaultStyles;
import torrerix.design.Inset;
import torrerix.design.Page;
import torrerix.design.ProjectAudioFile;
import torrerix.design.ProjectFontFile;
import torrerix.design.ProjectImageFile;
import torrerix.design.ProjectScriptFile;
import torrerix.design.Style;
import torrerix.design.beans.Component;
import torrerix.design.beans.ComponentElement;
import torrerix.design.beans.ComponentType;
import torrerix.design.beans.Panel;
import torrerix.designer.changes.Change;
import torrerix.designer.changes.ChangeAddComponent;
import torrerix.designer.changes.ChangeAddPage;
import torrerix.designer.changes.ChangeAddPanel;
import torrerix.designer.changes.ChangeAddScript;
import torrerix.designer.changes.ChangeAddStyle;
import torrerix.designer.changes.ChangeDeleteComponent;
import torrerix.designer.changes.ChangeDeleteFont;
import torrerix.designer.changes.ChangeDeleteImage;
import torrerix.designer.changes.ChangeDeletePage;
import torrerix.designer.changes.ChangeDeleteScript;
import torrerix.designer.changes.ChangeDeleteStyle;
import torrerix.designer.changes.ChangeInsertScriptFiles;
import torrerix.designer.changes.ChangeRenameFont;
import torrerix.designer.changes.ChangeRenameImage;
import torrerix.designer.changes.ChangeRenamePage;
import torrerix.designer.changes.ChangeRenameScript;
import torrerix.designer.changes.ChangeRenameStyle;
import torrerix.designer.changes.ChangeSelection;
import torrerix.designer.changes.ProjectChangeListener;
import torrerix.designer.history.History;
import torrerix.designer.swingstuff.ConsoleFrame;
import torrerix.designer.tree.BaseNodes;
import torrerix.designer.tree.DesignTreeModel;
import torrerix.designer.tree.ScriptNodeFile;
import torrerix.designer.tree.ScriptNodePackage;
import torrerix.images.Images;
import torrerix.lua.LuaManager;
import torrerix.model.ControlerModel;

public class ProjectModel implements TreeSelectionListener {
	static final Logger log= LoggerFactory.getLogger(ProjectModel.class);
	
    /**
     * The project being edited. addFile locks on it while it adds a file, and every list the model
     * reads or changes lives in it.
     */
    private torrerix.design.Project project;

    private DesignTreeModel designTreeModel;
    
    private TreeSelectionModel treeSelectionModel;
    
    /**
     * Root of the package tree shown under the scripts node. rebuildBaseScriptNodePackage replaces
     * it with a new object each time, so a caller holding an older root sees a stale tree after a
     * recompile or an import.
     */
    private ScriptNodePackage baseScriptNodePackage;

    /**
     * Notified through changeEffected after each recorded change and after every undo or redo
     * call, once the actions have been re-enabled.
     */
    private List<ProjectChangeListener> projectChangeListeners = new ArrayList<>();

    /**
     * The tree node last selected, compared by identity. It can be a page, panel, component,
     * style, file, script node or base node, and its type decides which actions are enabled and
     * what the action handlers work on.
     */
    private Object selectedItem= null;

    /**
     * Set by valueChanged from the selected path: the nearest Panel above the selected node, and
     * the Page containing it. Both are reset to null when the selection lies outside a page. The
     * delete, add-component and add-panel actions pass them on to their changes.
     */
    private Panel currentParentPanel= null;
    private Page currentPage= null;

    private SaveAction saveAction= new SaveAction();
    private PlayAction playAction= new PlayAction();
    private AddPageAction addPageAction= new AddPageAction();
    private DeletePageAction deletePageAction= new DeletePageAction();
    private RenamePageAction renamePageAction= new RenamePageAction();

    private RenameImageAction renameImageAction= new RenameImageAction();
    private DeleteImageAction deleteImageAction= new DeleteImageAction();

    private RenameFontAction renameFontAction= new RenameFontAction();
    private DeleteFontAction deleteFontAction= new DeleteFontAction();
    
    private ShowSettingAction showSettingAction= new ShowSettingAction();
    
    private AddScriptAction addScriptAction= new AddScriptAction();
    private DeleteScriptAction deleteScriptAction= new DeleteScriptAction();
    private RenameScriptAction renameScriptAction= new RenameScriptAction();
    
    private ExportPackageAction exportPackageAction= new ExportPackageAction();

    private DeleteComponentAction deleteComponentAction= new DeleteComponentAction();

    /**
     * Filled by recompileLua with one action per compiled panel type. The same list object is
     * cleared and refilled, so a holder of getPanelComponentActions sees the new entries without
     * fetching the list again.
     */
    private List<Action> panelComponentActions= new ArrayList<>();
    /**
     * One add action per compiled leaf component type, rebuilt the same way as the panel list.
     */
    private List<Action> componentActions= new ArrayList<>();

    private AddStyleAction addStyleAction= new AddStyleAction();
    private RenameStyleAction renameStyleAction= new RenameStyleAction();
    private DeleteStyleAction deleteStyleAction= new DeleteStyleAction();
    private AddDefaultStylesAction addDefaultStylesAction= new AddDefaultStylesAction();
    
    /**
     * One import action per package stored as a classpath resource, added in the constructor.
     */
    private List<Action> knownPackageImportActions= new ArrayList<>();

    private UndoAction undoAction= new UndoAction();
    private RedoAction redoAction= new RedoAction();

    /**
     * True while an undo or redo runs: the tree selection events and form edits it causes record
     * no change.
     */
    private boolean undoRedoRunning= false;
    
    private ShowConsoleAction showConsoleAction= new ShowConsoleAction();
    
    private ConsoleFrame consoleFrame= new ConsoleFrame(this);
    
    /**
     * Decoded resources keyed by file name, filled lazily by findImage, findFont and findAudio.
     * The rename methods move an entry to its new key so the decoded object is not loaded again.
     */
    private Map<String, BufferedImage> imagesMap= new HashMap<>();
    private Map<String, Font> fontMap= new HashMap<>();
    private Map<String, AudioSource> audioMap= new HashMap<>();

    private ControlerModel controlerModel;
    private LuaManager luaManager;
    
    /**
     * The two generated scripts. The constructor finds or creates them, and rebuildLuaModel
     * overwrites their text from the current design.
     */
    private ProjectScriptFile resourcesScript= null;
    private ProjectScriptFile pagesScript= null;

    /**
     * Ring of recorded changes. Slots run from index 0 to 499 and wrap around; the slot at
     * changeTail is a marker that undo never reverts, so at most 499 changes can be undone.
     */
    private Change[] changeStack= new Change[500];
    /**
     * changeHead is the newest recorded change, changePos the last applied one, and changeTail the
     * marker slot just before the oldest undoable change. All three start at 0, which means
     * nothing can be undone or redone.
     */
    private int changeHead= 0;
    private int changePos= 0;
    private int changeTail= 0;
    
    /**
     * Set once a non-selection change is recorded, undone or redone, or once a file is added or a
     * package imported. Only a successful save clears it. It enables the Save action and makes
     * play save first.
     */
    private boolean hasChanged= false;
    
    /**
     * Lower-case extensions that decide which project list addFile puts a file into. addFiles only
     * splits script files out, so that they can be grouped into one undoable change.
     */
    private Set<String> imageExtensions= new HashSet<>();
    private Set<String> audioExtensions= new HashSet<>();
    private Set<String> scriptExtensions= new HashSet<>();
    private Set<String> fontExtensions= new HashSet<>();
    private Set<String> packageExtensions= new HashSet<>();
    
    /**
     * Test frames opened by play. Each removes itself when its window closes, and play hides and
     * drops all of them after saving changes.
     */
    private List<ClientTestFrame> clientTestFrames= new ArrayList<>();

    /**
     * Types from the last compile that actually ran. updateComponent matches stored components
     * against these by name, and the add actions and AddDefaultStylesAction are built from them.
     */
    private List<ComponentType> knownTypes;

    private List<ComponentType> knownPanelTypes;

    /**
     * Page type from the last compile. addPage gives it to new pages, and recompileLua merges it
     * into every stored page.
     */
    private ComponentType pageComponentType;

    /**
     * Phone profiles read from phones.csv in the working directory. They stay null if that file
     * cannot be read.
     */
    private Phones phones;

    /**
     * Called after each compile that actually ran, in the order they were added.
     */
    private List<RecompileListener> recompileListeners= new ArrayList<>();
    
    public ProjectModel(torrerix.design.Project project) {
        this.project = project;

        imageExtensions.add("jpg");
        imageExtensions.add("png");
        
        audioExtensions.add("mp3");
        audioExtensions.add("wav");

        fontExtensions.add("ttf");

        scriptExtensions.add("lua");

        packageExtensions.add("trp");

        // Created before anything is compiled, since recompileLua reports scripts whose error
        // state flips to it.
        designTreeModel= new DesignTreeModel(this);
        
        try {
			// The path is relative to the process working directory. A failure to open or parse it
			// is logged, and construction carries on without phones.
			phones= new Phones(new FileInputStream("phones.csv"));
		} catch (IOException e) {
            log.error(e.getMessage(), e);
		}

        controlerModel= new ControlerModel("");
        // The manager has to exist before the generated scripts are built below, because both
        // script builders format Lua keys and strings through it.
        luaManager= new LuaManager(controlerModel, true);

        // findScript appends .lua, so this finds a stored script named
        // ResourcesScript.generated.lua. An existing one keeps its stored text until
        // rebuildLuaModel next rewrites it.
        resourcesScript= findScript("ResourcesScript.generated");
        
        if (resourcesScript== null) {
            // Created from the current design and appended to the project scripts, so a project
            // saved afterwards holds it.
            resourcesScript= new ProjectScriptFile("ResourcesScript.generated.lua", createResourcesScript().getBytes());
            
            project.getScriptFiles().add(resourcesScript);
        }

        pagesScript= findScript("PagesScript.generated");
        
        if (pagesScript== null) {
            pagesScript= new ProjectScriptFile("PagesScript.generated.lua", createProjectScript().getBytes());
            
            project.getScriptFiles().add(pagesScript);
        }

        knownPackageImportActions.add(new ImportKnownPackageAction("Base", "torrerix/lua/base.trp"));
        knownPackageImportActions.add(new ImportKnownPackageAction("Components", "torrerix/lua/components.trp"));
        
        // Not forced, so it compiles only if some script reports itself changed. The add actions
        // and known types are filled only by a compile that runs.
        recompileLua();
    }

    /**
     * Sets every action's enabled flag from the undo ring, the selection type and the unsaved
     * flag. It is called after edits, undo, redo, selection moves, file adds, saves and compiles,
     * so newly built add actions get their state too.
     */
    private void updateActionsAvailability() {
        // Redo is possible while the applied position trails the newest change, and undo while it
        // is past the marker slot. For example, after three adds and one undo, pos=2, head=3 and
        // tail=0, so both are enabled.
        redoAction.setEnabled(changePos!= changeHead);
        undoAction.setEnabled(changePos!= changeTail);
        
        deletePageAction.setEnabled(selectedItem instanceof Page);
        renamePageAction.setEnabled(selectedItem instanceof Page);

        // A panel may go onto a page, into a selected panel, or beside a selected component in its
        // parent, so all three selections enable the add-panel actions. Leaf components need an
        // existing panel, either selected or enclosing the selection.
        boolean canTakeAPanel= selectedItem instanceof Page || selectedItem instanceof Panel || selectedItem instanceof Component;
        for (Action action : panelComponentActions) {
            action.setEnabled(canTakeAPanel);
        }
        
        boolean canTakeAComponent= selectedItem instanceof Panel || selectedItem instanceof Component;
        for (Action action : componentActions) {
            action.setEnabled(canTakeAComponent);
        }
        
        boolean isComponent= selectedItem instanceof Component;
        deleteComponentAction.setEnabled(isComponent);

        boolean isImage= selectedItem instanceof ProjectImageFile;
        renameImageAction.setEnabled(isImage);
        deleteImageAction.setEnabled(isImage);
        
        boolean isFont= selectedItem instanceof ProjectFontFile;
        renameFontAction.setEnabled(isFont);
        deleteFontAction.setEnabled(isFont);
        
        boolean isScript= selectedItem instanceof ScriptNodeFile;
        
        if (isScript) {
            // Scripts whose names end in generated.lua hold builder output that rebuildLuaModel
            // rewrites, so renaming or deleting them is blocked. The two created by the
            // constructor match this suffix.
            boolean generated= ( (ScriptNodeFile) selectedItem).getProjectScriptFile().getName().endsWith("generated.lua");

            renameScriptAction.setEnabled(!generated);
            deleteScriptAction.setEnabled(!generated);
        }
        else {
            renameScriptAction.setEnabled(false);
            deleteScriptAction.setEnabled(false);
        }

        boolean isPackage= selectedItem instanceof ScriptNodePackage;
        
        exportPackageAction.setEnabled(isPackage);

        boolean isStyle= selectedItem instanceof Style;
        renameStyleAction.setEnabled(isStyle);
        deleteStyleAction.setEnabled(isStyle);
        
        saveAction.setEnabled(hasChanged);
    }
    
    /**
     * Reads a whole file into an array sized from File.length. The loop keeps reading at offset t
     * because one read may return fewer bytes than asked for.
     */
    private byte[] getFileBytes(File file) throws IOException {
        byte[] bytes= new byte[(int) file.length()];
        FileInputStream fileInputStream= new FileInputStream(file);
        
        for (int t=0; t<file.length(); t+= fileInputStream.read(bytes, t, (int) (file.length()-t)));
        
        fileInputStream.close();
        
        return bytes;
    }
    
    /**
     * Script files from one call are grouped into a single undoable ChangeInsertScriptFiles. Every
     * other file is added at once through addFile and is not recorded in the history; it only marks
     * the project changed.
     */
    public void addFiles(File[] files) throws DesignException {
        // Script files are held back here so that all of them become a single change after the
        // loop.
        List<File> scriptFiles= new ArrayList<>();
        
        for (File file : files) {
            // The extension is the text after the last dot, in lower case; for example Main.LUA
            // gives lua. A name with no dot is compared whole, so it never matches a script
            // extension and goes to addFile.
            String extension= file.getName();
            
            if (extension.lastIndexOf(".")!= -1) {
                extension= extension.substring(extension.lastIndexOf(".")+ 1).toLowerCase();
            }
            
            if (scriptExtensions.contains(extension)) {
                scriptFiles.add(file);
            }
            else {
                addFile(file);
            }
        }
        
        if (scriptFiles.size()> 0) {
            // The ChangeInsertScriptFiles constructor receives every script from this call at
            // once, so one undo removes them together.
            addChange(new ChangeInsertScriptFiles(this, scriptFiles.toArray(new File[scriptFiles.size()])));
        }
    }
    
    /**
     * Stores one file in the project list that matches its extension and selects its new tree
     * node. A name without a dot does nothing and leaves the project unmarked. Every failure
     * leaves as a DesignException, including the one thrown for an unknown extension, which the
     * catch below wraps again.
     */
    private void addFile(File file) throws DesignException {
        synchronized (project) {
            try {
                String extension= file.getName();
                
                if (extension.lastIndexOf(".")!= -1) {
                    extension= extension.substring(extension.lastIndexOf(".")+ 1).toLowerCase();
                    
                    if (imageExtensions.contains(extension)) {
                        // Bytes are read in full at add time, so later changes to the file on disk
                        // do not reach the project.
                        ProjectImageFile projectImageFile= new ProjectImageFile(file.getName(), getFileBytes(file));
                        project.getImageFiles().add(projectImageFile);
                        // Appended last, so the new node's index is the list size minus one, for
                        // example 2 when this is the third image.
                        nodesAdded(BaseNodes.Images, project.getImageFiles().size()- 1, projectImageFile);
                    }
                    else if (audioExtensions.contains(extension)) {
                        ProjectAudioFile projectAudioFile= new ProjectAudioFile(file.getName(), getFileBytes(file));
                        project.getAudioFiles().add(projectAudioFile);
                        nodesAdded(BaseNodes.Audio, project.getAudioFiles().size()- 1, projectAudioFile);
                    }
                    else if (scriptExtensions.contains(extension)) {
                        int index= project.getScriptFiles().size()- 1;
                        
                        if (index< 0) {
                            index= 0;
                        }
                        
                        ProjectScriptFile projectScriptFile= new ProjectScriptFile(file.getName(), getFileBytes(file));
                        project.getScriptFiles().add(projectScriptFile);
                        // Scripts are shown grouped by package, so the whole scripts subtree is
                        // refreshed rather than one node being inserted, and no node is selected.
                        designTreeModel.structureChanged(BaseNodes.Scripts);
                    }
                    else if (fontExtensions.contains(extension)) {
                        ProjectFontFile projectFontFile= new ProjectFontFile(file.getName(), getFileBytes(file));
                        project.getFontFiles().add(projectFontFile);
                        nodesAdded(BaseNodes.Fonts, project.getFontFiles().size()- 1, projectFontFile);
                    }
                    else if (packageExtensions.contains(extension)) {
                        ObjectMapper objectMapper= new ObjectMapper();
                        // A package file is a JSON object mapping script names to script text, the
                        // format ExportPackageAction writes.
                        Map<String, String> scripts= objectMapper.readValue(file, HashMap.class);
                        
                        importPackage(scripts);
                    }
                    else {
                        throw new DesignException("Unable to add file of type '"+ extension+ "'");
                    }
                    
                    // Reached only after one of the known branches succeeded, since the
                    // unknown-type branch throws before it.
                    hasChanged= true;
                    updateActionsAvailability();
                }
            }
            catch(Exception exception) {
                throw new DesignException(exception);
            }
        }
    }
    
    /**
     * Scripts whose names already exist are overwritten in place; the rest are appended.
     * Recompiling is forced instead of relying on change flags. The import is not recorded in the
     * undo history, but the project is marked changed so it can be saved.
     */
    private void importPackage(Map<String, String> scripts) {
        // findScript appends .lua before comparing, so a key without the suffix still updates an
        // existing script that has it. A script created here keeps its key exactly as given.
        for (String scriptName : scripts.keySet()) {
            ProjectScriptFile currentScript= findScript(scriptName);
            
            if (currentScript== null) {
                project.getScriptFiles().add(new ProjectScriptFile(scriptName, scripts.get(scriptName).getBytes()));
            }
            else {
                currentScript.setData(scripts.get(scriptName).getBytes());
            }
        }
        
        recompileLua(true);
        // Rebuilt here directly, besides the rebuild that recompileLua queues, so the tree shows
        // the new scripts as soon as this returns.
        rebuildBaseScriptNodePackage();
        designTreeModel.structureChanged(BaseNodes.Scripts);
        hasChanged= true;
        updateActionsAvailability();
    }
    
    /**
     * Records a change that has already taken effect; only redo calls executeChange. A change
     * whose hasChange() is false, or that comes while an undo or redo runs, is dropped without
     * touching the history, the actions or the listeners.
     */
    public void addChange(Change change) {
        // The existing change constructors apply their edit themselves; AddDefaultStylesAction,
        // for instance, finds the new style right after constructing its change. So dropping a
        // change here leaves its edit applied but unrecorded.
        if (change.hasChange() && !undoRedoRunning) {
            // The or-assignment never clears the flag, and a pure selection change never sets it,
            // so moving around the tree never enables Save.
            hasChanged|= !(change instanceof ChangeSelection);
            
            // Writing at pos+1 and making that the head discards any redo entries past the current
            // position. The modulus wraps the index, so from pos 499 the next slot is 0.
            changeHead= changePos= (changePos+ 1) % changeStack.length;
            
            // A full ring pushes the marker forward, and the oldest change becomes the new marker
            // that undo never reaches. For example, after 499 adds pos=head=499 and tail=0; the
            // 500th change goes into slot 0, tail moves to 1, and the first change in slot 1 can
            // no longer be undone.
            if (changeHead== changeTail) {
                changeTail= (changeTail+ 1) % changeStack.length;
            }
            
            changeStack[changeHead]= change;

            // The generated scripts' text is rewritten before any recompile, so that recompile
            // sees the new text.
            if (change.shouldRebuildLua()) {
                rebuildLuaModel();
            }

            if (change.shouldRecompile()) {
                recompileLua(false);
            }
            
            updateActionsAvailability();
            
            notifyProjectChangeListeners();
        }
    }
    
    public void addProjectChangeListener(ProjectChangeListener projectChangeListener) {
        // Removing first keeps a listener from being registered twice; re-adding one moves it to
        // the end of the notification order.
        projectChangeListeners.remove(projectChangeListener);
        projectChangeListeners.add(projectChangeListener);
    }

    public void removeProjectChangeListener(ProjectChangeListener projectChangeListener) {
        projectChangeListeners.remove(projectChangeListener);
    }
    
    private void notifyProjectChangeListeners() {
        for (ProjectChangeListener projectChangeListener : projectChangeListeners) {
            projectChangeListener.changeEffected();
        }
    }
    
    /**
     * Steps forward one slot and re-applies that change. undoRedoRunning is set for the duration,
     * so tree events and addChange calls that happen during executeChange are not recorded again.
     * An exception is logged, and the position stays advanced.
     */
    private void redo() {
        if (changePos!= changeHead) {
            // Incremented before reading, because pos names the last applied change and the one to
            // redo is the next slot.
            changePos= (changePos+ 1) % changeStack.length;
            undoRedoRunning= true;
            
            try {
                Change change= changeStack[changePos];
                hasChanged|= !(change instanceof ChangeSelection);
                
                change.executeChange();
                
                if (change.shouldRebuildLua()) {
                    rebuildLuaModel();
                }
                
                if (change.shouldRecompile()) {
                    recompileLua(false);
                }
            }
            catch(DesignException exception) {
                log.error(exception.getMessage(), exception);
            }
            finally {
                undoRedoRunning= false;
            }
        }

        // Actions and listeners are refreshed even when there was nothing to redo.
        updateActionsAvailability();
        notifyProjectChangeListeners();
    }

    /**
     * Reverts the change at pos and only then steps back, the reverse order of redo, so pos keeps
     * naming the last applied change. The undo also marks the project as changed unless the change
     * was a selection change.
     */
    private void undo() {
        if (changePos!= changeTail) {
            undoRedoRunning= true;
            
            try {
                Change change= changeStack[changePos];
                hasChanged|= !(change instanceof ChangeSelection);
                
                change.undoChange();
                
                if (change.shouldRebuildLua()) {
                    rebuildLuaModel();
                }
                
                if (change.shouldRecompile()) {
                    recompileLua(false);
                }
            }
            catch(DesignException exception) {
                log.error(exception.getMessage(), exception);
            }
            finally {
                undoRedoRunning= false;
            }
            
            // Adding the ring length before the modulus keeps the index non-negative; from pos 0
            // it goes to 499.
            changePos= (changePos- 1+ changeStack.length) % changeStack.length;
        }

        updateActionsAvailability();
        notifyProjectChangeListeners();
    }

    public torrerix.design.Project getProject() {
        return project;
    }

    public DesignTreeModel getDesignTreeModel() {
        return designTreeModel;
    }

    public ScriptNodePackage getBaseScriptNodePackage() {
        return baseScriptNodePackage;
    }

    public TreeSelectionModel getTreeSelectionModel() {
        return treeSelectionModel;
    }

    /**
     * Moves this model's listener from the old selection model to the new one. It has to run
     * before any node is added or removed, because nodesAdded and nodesRemoved set the selection
     * through this model.
     */
    public void setTreeSelectionModel(TreeSelectionModel treeSelectionModel) {
        if (this.treeSelectionModel != null) {
            this.treeSelectionModel.removeTreeSelectionListener(this);
        }
        
        treeSelectionModel.addTreeSelectionListener(this);
        
        this.treeSelectionModel = treeSelectionModel;
    }

    public List<Action> getPanelComponentActions() {
        // The live list that recompileLua clears and refills; it is not a copy.
        return panelComponentActions;
    }

    public List<Action> getComponentActions() {
        return componentActions;
    }

    public Phones getPhones() {
        return phones;
    }

    /**
     * Regenerates the text of both generated scripts from the current design. It does not compile
     * them; that happens when a change asks for a recompile or when the selection leaves a script.
     */
    public void rebuildLuaModel() {
        pagesScript.setData(createProjectScript().getBytes());
        resourcesScript.setData(createResourcesScript().getBytes());
    }
    
    public void recompileLua() {
        recompileLua(false);
    }
    
    /**
     * Parses #RRGGBB or #AARRGGBB. For example, #FF8000 gives red 255, green 128, blue 0 and alpha
     * 255, and #80FF0000 gives alpha 128 with red 255. Null, a value without the leading # and any
     * other length fall back to gray, and non-hex digits make parsing throw.
     */
    private Color getColor(String hexColor) {
        Color color= Color.gray;
        
        if (hexColor!= null && hexColor.startsWith("#")) {
            hexColor= hexColor.substring(1);
            
            if (hexColor.length()== 6) {
                int c=  Integer.parseInt(hexColor, 16);

                color= new Color(c, false);
            }
    
            if (hexColor.length()== 8) {
                // parseUnsignedInt is needed because an alpha of 80 or more sets the top bit, and
                // parseInt would reject such a value as out of int range.
                int c=  Integer.parseUnsignedInt(hexColor, 16);

                // With hasalpha set to true, bits 24 to 31 are read as the alpha channel, which is
                // why the alpha digits come first in the eight-digit form.
                color= new Color(c, true);
            }
        }
        
        return color;
    }
    
    /**
     * Builds the resources script. It defines global tables named images, audio, fonts and styles
     * that hold the sizes, names and style settings of every project resource and style. Image
     * entries need the decoded image, so findImage loads and caches each one here.
     */
    public String createResourcesScript() {
        StringBuffer sb= new StringBuffer();
        
        // The header comment lines carry a package tag and an order number: -10000 here and 10000
        // in the pages script. The compile time after them changes the text on every rebuild.
        sb.append("-- package:generated\n-- order:-10000\n-- Compiled ");
        sb.append(new Date());
        sb.append("\n-- Model\n");
        // In Lua, "or" keeps an existing model table and creates an empty one only when none is
        // set.
        sb.append("model=model or {}\n");

        sb.append("\n-- Images\n");
        sb.append("images={}\n");
        
        for (ProjectImageFile imageFile : project.getImageFiles()) {
            try {
                // The image is decoded before anything is appended, so an image whose load throws
                // IOException is logged and left out without leaving a half-written entry.
                BufferedImage image= findImage(imageFile.getName());
                
                sb.append("\nimages");
                sb.append(luaManager.createLuaKeyStringLeft(imageFile.getName()));
                sb.append("={\n");
                
                sb.append("\twidth=");
                sb.append(image.getWidth());
                sb.append(",\n\theight=");
                sb.append(image.getHeight());
                sb.append(",\n\talpha=");
                // alpha is true for any image whose transparency is not OPAQUE, meaning BITMASK or
                // TRANSLUCENT.
                sb.append(image.getTransparency()!= BufferedImage.OPAQUE);
                
                sb.append("\n}");
            }
            catch(IOException exception) {
                log.error(exception.getMessage(), exception);
            }
        }

        sb.append("\n-- Audio\n");
        sb.append("audio={}\n");
        
        for (ProjectAudioFile audioFile : project.getAudioFiles()) {
            sb.append("audio");
            sb.append(luaManager.createLuaKeyStringLeft(audioFile.getName()));
            sb.append("={\n");
            
            sb.append("\tsizeBytes=");
            sb.append(audioFile.getData().length);
                
            sb.append("\n}\n");
        }

        sb.append("\n-- Fonts\n");
        sb.append("fonts={");
        
        // Fonts are written as a single table literal, so entries need commas between them, placed
        // by the first flag. Images, audio and styles are written as separate assignment
        // statements instead.
        boolean first= true;
        
        for (ProjectFontFile fontFile : project.getFontFiles()) {
            if (first) {
                first=false;
            }
            else {
                sb.append(",");
            }
    
            sb.append("\n\t");
            sb.append(luaManager.createLuaKeyString(fontFile.getName()));
            sb.append("={name=");
            sb.append(luaManager.getLuaFormattedString(fontFile.getName()));
            sb.append("}");
        }
        
        sb.append("\n}\n");
        
        sb.append("\n-- Styles\n");
        sb.append("styles={}");
        
        for (Style style : project.getDesign().getStyles()) {
            sb.append("\nstyles");
            sb.append(luaManager.createLuaKeyStringLeft(style.getName()));
            sb.append("={");
            
            sb.append("\n\tname=");
            sb.append(luaManager.getLuaFormattedString(style.getName()));
            
            // Font details are written only when the style names a font. The color is turned into
            // fractions of 255; for example, red 255 becomes 1.0 and 128 becomes about 0.502.
            if (style.getFont()!= null) {
                sb.append(",\n\tfont=");
                sb.append(luaManager.getLuaFormattedString(style.getFont()));
                sb.append(",\n\tfontSize=");
                sb.append(style.getFontSize());
                sb.append(",\n\tfontType=");
                sb.append(style.getFontType().name());
                sb.append(",\n\thorizontalAlignment='");
                sb.append(style.getHorizontalAlignment().name());
                sb.append("',\n\tverticleAlignment='");
                sb.append(style.getVerticleAlignment().name());
                sb.append("',\n\tcolor={");
                Color color= getColor(style.getColor());
                sb.append("red=");
                sb.append(color.getRed()/ 255.0);
                sb.append(",green=");
                sb.append(color.getGreen()/ 255.0);
                sb.append(",blue=");
                sb.append(color.getBlue()/ 255.0);
                sb.append(",alpha=");
                sb.append(color.getAlpha()/ 255.0);
                sb.append("},\n\ttextInset={");
                Inset textInset= style.getTextDpInset();
                sb.append("top=");
                sb.append(textInset.getTop());
                sb.append(",left=");
                sb.append(textInset.getLeft());
                sb.append(",bottom=");
                sb.append(textInset.getBottom());
                sb.append(",right=");
                sb.append(textInset.getRight());
                sb.append("}");
            }
            
            // Each image block is written only when that image name is set, and it adds its own
            // leading comma after the fields before it.
            if (style.getImageNormal()!= null) {
                sb.append(",\n\timageNormal=");
                sb.append(luaManager.getLuaFormattedString(style.getImageNormal()));
                sb.append(",\n\timageNormalFillMode='");
                sb.append(style.getImageNormalFillMode().name());
                sb.append("',\n\timageNormalInset={");
                Inset imageNormalInset= style.getImageNormalInset();
                sb.append("top=");
                sb.append(imageNormalInset.getTop());
                sb.append(",left=");
                sb.append(imageNormalInset.getLeft());
                sb.append(",bottom=");
                sb.append(imageNormalInset.getBottom());
                sb.append(",right=");
                sb.append(imageNormalInset.getRight());
                sb.append("},\n\timageNormalDpInset={");
                Inset imageNormalDpInset= style.getImageNormalDpInset();
                
                // A style without a separate dp inset reuses the plain inset's four numbers.
                if (imageNormalDpInset== null) { 
                    imageNormalDpInset= imageNormalInset;
                }
                
                sb.append("top=");
                sb.append(imageNormalDpInset.getTop());
                sb.append(",left=");
                sb.append(imageNormalDpInset.getLeft());
                sb.append(",bottom=");
                sb.append(imageNormalDpInset.getBottom());
                sb.append(",right=");
                sb.append(imageNormalDpInset.getRight());
                sb.append("},\n\timageNormalHorizontalAlignment='");
                sb.append(style.getImageNormalHorizontalAlignment().name());
                sb.append("',\n\timageNormalVerticleAlignment='");
                sb.append(style.getImageNormalVerticleAlignment().name());
                sb.append("'");
            }
            
            if (style.getImageActive()!= null) {
                sb.append(",\n\timageActive=");
                sb.append(luaManager.getLuaFormattedString(style.getImageActive()));
                sb.append(",\n\timageActiveFillMode='");
                sb.append(style.getImageActiveFillMode().name());
                sb.append("',\n\timageActiveInset={");
                Inset imageActiveInset= style.getImageActiveInset();
                sb.append("top=");
                sb.append(imageActiveInset.getTop());
                sb.append(",left=");
                sb.append(imageActiveInset.getLeft());
                sb.append(",bottom=");
                sb.append(imageActiveInset.getBottom());
                sb.append(",right=");
                sb.append(imageActiveInset.getRight());
                sb.append("},\n\timageActiveDpInset={");
                Inset imageActiveDpInset= style.getImageActiveDpInset();
                
                if (imageActiveDpInset== null) { 
                    imageActiveDpInset= imageActiveInset;
                }
                
                sb.append("top=");
                sb.append(imageActiveDpInset.getTop());
                sb.append(",left=");
                sb.append(imageActiveDpInset.getLeft());
                sb.append(",bottom=");
                sb.append(imageActiveDpInset.getBottom());
                sb.append(",right=");
                sb.append(imageActiveDpInset.getRight());
                sb.append("},\n\timageActiveHorizontalAlignment='");
                sb.append(style.getImageActiveHorizontalAlignment().name());
                sb.append("',\n\timageActiveVerticleAlignment='");
                sb.append(style.getImageActiveVerticleAlignment().name());
                sb.append("'");
            }

            sb.append(",\n\tuseRegEx=");
            // useRegEx is written for every style, through the string formatter, whether or not
            // the style has a font or images.
            sb.append(luaManager.getLuaFormattedString(style.getUseRegEx()));
            
            sb.append("\n}");
        }
        
        return sb.toString();
    }

    /**
     * Builds the pages script. It writes a project table with the design name and default page,
     * then for each page the Lua constructor calls for its components and for the page itself, and
     * ends by publishing the components table and the design's next id.
     */
    public String createProjectScript() {
    	StringBuffer sb = new StringBuffer();

        sb.append("-- package:generated\n-- order:10000\n-- Compiled ");
        sb.append(new Date());
    	sb.append("\n-- Project \n");
    	sb.append("project={\n");
    	sb.append("\tname=");
    	sb.append(luaManager.getLuaFormattedString(project.getDesign().getName()));
    	sb.append(",\n\tdefautPage=");
    	sb.append(luaManager.getLuaFormattedString(project.getDesign().getDefaultPage()));
    	sb.append(",\n\tpages={}\n");
    	sb.append("}\n\n");
        sb.append("-- Components \n");
    	sb.append("components={}\n\n");
        
    	String tabs= "";
    	
    	// Pages are written in design order, and each one's components go into the shared
    	// components table before the page entry that refers to its base component.
    	for (int p=0; p< project.getDesign().getPages().size(); p++) {
    	    Page page= project.getDesign().getPages().get(p);
    	    
            sb.append("-- Page ");
            sb.append(page.getName());
            sb.append("\n");
            
            {
                List<Component> namedComponents= new ArrayList<>();
                Map<String, String> componentProperties= new LinkedHashMap<>();
                
                // Leaf components are collected first in depth-first order, then panels after
                // their children, all into one insertion-ordered map keyed by id. So every
                // component is defined before any panel whose _children list refers to it. For
                // example, base panel P (id 1) holding button B (2) and panel Q (3) with label L
                // (4) is written in the order B, L, Q, P.
                createComponentScripts(tabs, componentProperties, namedComponents, page.getBaseComponent());
                createPanelScripts(tabs, componentProperties, page.getBaseComponent());
                
                for (String componentName : componentProperties.keySet()) {
                    sb.append("components");
                    sb.append(luaManager.createLuaKeyStringLeft(componentName));
                    sb.append("=");
                    sb.append(componentProperties.get(componentName));
                    sb.append("\n");
                }
                
                // Named components, panels and the base component included, get a second entry
                // keyed by name that points at the id entry. These lines come after all
                // definitions, so the id entries they read already exist.
                for (Component namedComponent : namedComponents) {
                    sb.append("components");
                    sb.append("["+ luaManager.getLuaFormattedString(namedComponent.getName())+ "]");
                    sb.append("=");
                    sb.append("components");
                    sb.append(luaManager.createLuaKeyStringLeft(""+ namedComponent.getId()));
                    sb.append("\n");
                }
            }
            
            sb.append("project.pages");
            sb.append(luaManager.createLuaKeyStringLeft(page.getName()));
            sb.append("=");
            // The page constructor is the compiled page type's name. It is called with a table
            // built from the page type's properties plus orientation and baseComponent.
            sb.append(page.getPageComponentType().getName());
            sb.append("({\n");
            // Indentation rises by one tab for the page's fields and drops back afterwards, so
            // each page entry starts unindented.
            tabs+= "\t";
            
            Map<String, String> additionalProperties= new LinkedHashMap<>();
            additionalProperties.put("orientation", luaManager.getLuaFormattedString(page.getOrientation().name()));
            
            // A page without a base component gets no baseComponent field, only its properties and
            // orientation.
            if (page.getBaseComponent()!= null) {
                additionalProperties.put("baseComponent",
                        "components"+ luaManager.createLuaKeyStringLeft(""+ page.getBaseComponent().getId()));
            }
            
            sb.append(createComponentElementScript(tabs, page.getPageComponentType().getProperties(), additionalProperties));
            tabs= tabs.substring(0, tabs.length()- 1);
            sb.append(tabs);
            sb.append("})\n");
    	}

        sb.append("-- Model \n");
        sb.append("model.components=components\n");
        sb.append("base=base or {}\n");
        sb.append("base.nextId=");
        // The design's next free id is written so Lua code can continue numbering.
        sb.append(project.getDesign().getNextId());
        sb.append("\n");
        
        return sb.toString();
	}
    
    /**
     * Post-order walk: each panel's children, including nested panels, enter the map before the
     * panel itself. Leaf components are skipped here because createComponentScripts has already
     * written them.
     */
    private void createPanelScripts(String tabs, Map<String, String> additionalProperties, Component component) {
        if (component!= null && component instanceof Panel) {
            for (Component c : ((Panel) component).getComponents()) {
                createPanelScripts(tabs, additionalProperties, c);
            }
            
            additionalProperties.put(""+ component.getId(), createPanelScript(tabs, additionalProperties, (Panel) component));
        }
    }
    
    /**
     * Pre-order walk that notes every component with a non-empty name and writes the constructor
     * call for every leaf. Panels only recurse here; createPanelScripts writes them once their
     * children's entries exist.
     */
    private void createComponentScripts(String tabs, Map<String, String> additionalProperties, List<Component> namedComponents, Component component) {
        if (component!= null) {
            if (component.getName()!= null && component.getName().length()> 0) {
                namedComponents.add(component);
            }

            if (component instanceof Panel) {
                for (Component c : ((Panel) component).getComponents()) {
                    createComponentScripts(tabs, additionalProperties, namedComponents, c);
                }
            }
            else {
                StringBuffer sb = new StringBuffer();
                
                sb.append(component.getComponentType().getName());
                sb.append("({\n");
                
                Map<String, String> injectedLayoutProperties= new HashMap<>();
                
                // A type that the parent panel injects layout properties into gets a
                // layoutConstraint table, written two tabs deeper than the component's own line.
                if (component.getComponentType().getInjectedLayoutProperties().size()> 0) {
                    String layoutContraintsString= createComponentElementScript(tabs+ "\t\t", component.getComponentType().getInjectedLayoutProperties(), null);

                    // createComponentElementScript ends every result with a newline, so a length
                    // of 1 means no property was written, and the empty constraint is left out.
                    if (layoutContraintsString.length()> 1) {
	                    injectedLayoutProperties.put("layoutConstraint", "{\n"+ layoutContraintsString+ tabs+ "\t}");
                    }
                }

                sb.append(createComponentElementScript(tabs+ "\t", component.getComponentType().getProperties(), injectedLayoutProperties));
                sb.append(tabs);
                sb.append("})");
                
                // Keyed by id as text, so the same number used for a panel and a leaf would
                // collide in this map.
                additionalProperties.put(""+ component.getId(), sb.toString());
            }
        }
    }
    
    /**
     * Writes one panel constructor call. It holds the panel's own visible properties, then
     * _children listing one components reference per child id in panel order, then
     * layoutConstraint when the panel's type has injected layout properties set.
     */
    private String createPanelScript(String tabs, Map<String, String> additionalProperties, Panel panel) {
        StringBuffer sb = new StringBuffer();
        
        Map<String, String> componentProperties= new LinkedHashMap<>();
        
        if (panel.getComponents().size()> 0) {
            StringBuffer childrenBuffer= new StringBuffer();
            
            for (Component child : panel.getComponents()) {
                if (childrenBuffer.length()> 0) {
                    childrenBuffer.append(",");
                }
                
                childrenBuffer.append("components");
                childrenBuffer.append(luaManager.createLuaKeyStringLeft(""+ child.getId()));
            }
            
            // Left out for an empty panel, so Lua sees no _children field rather than an empty
            // table.
            componentProperties.put("_children", "{"+ childrenBuffer.toString()+ "}");
        }

        if (panel.getComponentType().getInjectedLayoutProperties().size()> 0) {
            String layoutContraintsString= createComponentElementScript(tabs+ "\t\t", panel.getComponentType().getInjectedLayoutProperties(), null);

            if (layoutContraintsString.length()> 1) {
                componentProperties.put("layoutConstraint", "{\n"+ layoutContraintsString+ tabs+ "\t}");
            }
        }

        sb.append(panel.getComponentType().getName());
        sb.append("({\n");
        sb.append(createComponentElementScript(tabs+ "\t", panel.getComponentType().getProperties(), componentProperties));
        sb.append(tabs);
        sb.append("})");
        
        return sb.toString();
    }

    /**
     * Turns property elements into Lua table fields at the given indentation, separated by a comma
     * and newline: plain fields first, then nested tables for dotted names, then the raw extra
     * fields. An element is written only when shown and set, and an empty value is kept only for
     * String elements, so an empty Integer is skipped while an empty text becomes an empty Lua
     * string. The result ends in a newline even when nothing was written.
     */
    private String createComponentElementScript(String tabs, List<ComponentElement> componentElements,
            Map<String, String> additionalProperties) {
        StringBuffer sb= new StringBuffer();
        Map<String, List<ComponentElement>> nestedElements= new HashMap<>();
        boolean firstLine= true;
        
        for (int t = 0; t< componentElements.size(); t++) {
            ComponentElement componentElement= componentElements.get(t);
            
            if (componentElement.show && componentElement.currentValue!= null && (!"".equals(componentElement.currentValue)
                    || componentElement.getEditType()== ComponentElement.EditType.String)) {
                int tableNameIndex= componentElement.property.indexOf(".");
                
                // A dotted name such as font.size is grouped under a table named font, with the
                // element copied and renamed size. The recursive call splits any further dot, so
                // a.b.c nests two levels deep.
                if (tableNameIndex!= -1) {
                    String tableName= componentElement.property.substring(0, tableNameIndex);
                    
                    List<ComponentElement> tableComponentsList= nestedElements.get(tableName);
                    
                    if (tableComponentsList== null) {
                        tableComponentsList= new ArrayList<>();
                        nestedElements.put(tableName, tableComponentsList);
                    }

                    // The copy is renamed instead of the element itself, so the stored type keeps
                    // its full dotted name for the next build.
                    ComponentElement copyComponentElement= new ComponentElement();
                    snap.bean.ObjectMapper.copyFields(componentElement, copyComponentElement);
                    copyComponentElement.property= componentElement.property.substring(tableNameIndex+ 1);
                    
                    tableComponentsList.add(copyComponentElement);
                }
                else {
                    if (!firstLine) {
                        sb.append(",\n");
                    }
                    else {
                        firstLine= false;
                    }
                    
                    sb.append(tabs);
                    sb.append(luaManager.createLuaKeyStringTable(componentElement.property));
                    sb.append("=");
                    
                    // Booleans and numbers are written as raw text, for example size=12, while the
                    // text-like types go through the Lua string formatter so that they are quoted.
                    switch(componentElement.getEditType()) {
                        case Boolean:
                        case Double:
                        case Integer: {
                            sb.append(componentElement.currentValue);
                            break;
                        }
                        
                        case Audio:
                        case Display:
                        case Font:
                        case Image:
                        case Selection:
                        case String:
                        case Style: {
                            sb.append(luaManager.getLuaFormattedString((String) componentElement.currentValue));
                            break;
                        }
                        
                        default: sb.append(luaManager.getLuaFormattedString(componentElement.currentValue.toString()));
                    }
                }
            }
        }

        // Nested tables follow the plain fields. They are gathered in a HashMap, so their order
        // among themselves is not fixed from one build to the next.
        for (String tableName : nestedElements.keySet()) {
            List<ComponentElement> tableComponentsList= nestedElements.get(tableName);
            
            if (!firstLine) {
                sb.append(",\n");
            }
            else {
                firstLine= false;
            }
            
            sb.append(tabs);
            sb.append(luaManager.createLuaKeyStringTable(tableName));
            sb.append("={\n");
            sb.append(createComponentElementScript(tabs+ "\t", tableComponentsList, null));
            sb.append(tabs);
            sb.append("}");
        }
        
        // Extra fields are raw Lua text written exactly as given, such as a components reference
        // or a table literal. Their separator test on the buffer length has the same effect as
        // firstLine, because only field text has been added so far.
        if (additionalProperties!= null) {
            for (String name : additionalProperties.keySet()) {
                if (sb.length()> 0) {
                    sb.append(",\n");
                }
                
                sb.append(tabs);
                
                sb.append(luaManager.createLuaKeyString(name));
                sb.append("=");
                sb.append(additionalProperties.get(name));
            }
        }

        sb.append("\n");
        
        return sb.toString();
    }
    
    /**
     * Compiles every project script with fresh globals when forced or when any script reports a
     * change. It then refreshes everything derived from the compiled code: the known types, each
     * page's stored types, the add actions, the recompile listeners and, queued on the event
     * thread, the script package tree. If nothing changed, nothing is compiled. Any exception is
     * logged and ends the run.
     */
    public void recompileLua(boolean force) {
        try {
            boolean changed= force;
            
            if (!force) {
	            // The loop stops at the first changed script, so changed ends true only if one was
	            // found, and an empty script list leaves it false.
	            for (ProjectScriptFile scriptFile : project.getScriptFiles()) {
	                changed= scriptFile.isChanged();
	                
	                if (changed) {
	                    break;
	                }
	            }
            }
            
            if (changed || luaManager== null) {
                if (luaManager== null) {
                    luaManager= new LuaManager(controlerModel, true);
                }
                else {
                    // An existing manager is kept and createServerGlobals is called on it, rather
                    // than a new manager being built.
                    luaManager.createServerGlobals();
                }
                
                for (ProjectScriptFile scriptFile: project.getScriptFiles()) {
                    // The old error state is compared with the new one, so only scripts whose
                    // state flips get their tree node repainted. The changed flags are cleared so
                    // the next non-forced call skips these scripts.
                    boolean wasError= scriptFile.hasError();
                    
                    scriptFile.setScriptCompileError(luaManager.compileLuaScript(scriptFile.getName(), new String(scriptFile.getData())));

                    if (wasError!= scriptFile.hasError()) {
                        designTreeModel.nodesChanged(scriptFile);
                    }
                    
                    scriptFile.setChanged(false);
                }
                
                knownTypes= luaManager.getKnownComponentTypes();
                knownPanelTypes= luaManager.getKnownPanelComponentTypes();
                pageComponentType= luaManager.getPageComponentType();
                
                // Stored pages and components keep their property values; merging attaches them to
                // the newly compiled types, and each page's base component is walked with no
                // parent.
                for (Page page : project.getDesign().getPages()) {
                    page.setPageComponentType(merge(page.getPageComponentType(), pageComponentType, null));
                    
                    if (page.getBaseComponent()!= null) {
                        updateComponent(page.getBaseComponent(), null);
                    }
                }
                
                // The add actions are recreated from the new type lists and start disabled, so
                // updateActionsAvailability below gives them the right state for the current
                // selection.
                componentActions.clear();
                
                for (ComponentType componentType : knownTypes) {
                    componentActions.add(new AddComponentAction(componentType));
                }
    
                panelComponentActions.clear();
                
                for (ComponentType componentType : knownPanelTypes) {
                    panelComponentActions.add(new AddPanelAction(componentType));
                }
                
                updateActionsAvailability();
                
                luaManager.restoreBounds();
                
                for (RecompileListener recompileListener : recompileListeners) {
					recompileListener.luaRecompiled();
				}
                
                // Queued on the event thread, so listeners run before the script tree is replaced.
                // importPackage also rebuilds the tree directly.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        rebuildBaseScriptNodePackage();
                    }
                });
            }
            
            luaManager.getKnownFunctions();
        }
        catch(Exception exception) {
            log.error(exception.getMessage(), exception);
        }
    }
    
    /**
     * Merges a stored type with its compiled one. A child's injected layout properties are reset
     * from its parent panel's layout properties; a page's base component (parent null) keeps its
     * own. An unchanged type stays the same object, so the forms and undo entries that edit it
     * stay attached.
     */
    private ComponentType merge(ComponentType stored, ComponentType compiled, Panel parent) {
        ComponentType merged= ComponentType.merge(stored, compiled);
        
        if (parent!= null) {
            merged.changeInjectedLayoutProperties(parent.getComponentType().getLayoutProperties());
        }
        
        return merged.equals(stored) ? stored : merged;
    }
    
    /**
     * Reattaches a component, and for a panel all its descendants, to the compiled type with the
     * same name. Panels are looked up among panel types and everything else among component types,
     * and a component whose type name is no longer known keeps its stored type. Each child is
     * merged with its panel as parent, so its injected layout properties follow that panel's type.
     */
    private void updateComponent(Component component, Panel parent) {
        if (component instanceof Panel) {
            for (ComponentType componentType : knownPanelTypes) {
                if (componentType.getName().equals(component.getComponentType().getName())) {
                    component.setComponentType(merge(component.getComponentType(), componentType, parent));

                    break;
                }
            }

            for (Component childComponent : ((Panel) component).getComponents()) {
                updateComponent(childComponent, (Panel) component);
            }
        }
        else {
            for (ComponentType componentType : knownTypes) {
                if (componentType.getName().equals(component.getComponentType().getName())) {
                    component.setComponentType(merge(component.getComponentType(), componentType, parent));
                    
                    break;
                }
            }
        }
    }

    public List<ComponentType> getKnownComponentTypes() {
        return knownTypes;
    }

    public void addRecompileListener(RecompileListener recompileListener) {
		// Removing first prevents a listener from being called twice after one compile.
		removeRecompileListener(recompileListener);
		
		recompileListeners.add(recompileListener);
	}
    
    public void removeRecompileListener(RecompileListener recompileListener) {
    	recompileListeners.remove(recompileListener);
    }
    
    /**
     * On success it clears the unsaved flag, disables Save and adds the project to the history
     * list. On IOException the flag stays set, the error is logged and a dialog shows the message.
     */
    public void save() {
        try {
            project.save();
            
            hasChanged= false;
            updateActionsAvailability();
            History.getHistory().addProject(project);
        }
        catch(IOException exception) {
            log.error(exception.getMessage(), exception);
            JOptionPane.showMessageDialog(null, "<html>The following error occured when trying to save. <br /><b>"+ exception.getMessage()+ "</b><html>", "Unable to Save", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * With unsaved changes it saves first, then hides and forgets every open test frame, so no
     * older frame stays open beside the new one. This also happens when the save fails. It then
     * opens a new test frame with the loaded phone profiles.
     */
    public void play() {
        if (hasChanged) {
            save();
            
            for (ClientTestFrame clientTestFrame : clientTestFrames) {
                clientTestFrame.setVisible(false);
            }
            
            clientTestFrames.clear();
        }
        
        final ClientTestFrame clientTestFrame= new ClientTestFrame(phones.getPhoneStats().toArray(new PhoneStats[0]));
        clientTestFrames.add(clientTestFrame);
        
        clientTestFrame.addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {
            }
            
            @Override
            public void windowIconified(WindowEvent e) {
            }
            
            @Override
            public void windowDeiconified(WindowEvent e) {
            }
            
            @Override
            public void windowDeactivated(WindowEvent e) {
            }
            
            @Override
            public void windowClosing(WindowEvent e) {
            }
            
            @Override
            public void windowClosed(WindowEvent e) {
                // Only closing removes a frame from the list; hiding it in play clears the list
                // directly.
                clientTestFrames.remove(clientTestFrame);
            }
            
            @Override
            public void windowActivated(WindowEvent e) {
            }
        });
    }

    @Override
    public void valueChanged(TreeSelectionEvent event) {
        TreePath oldpath= event.getOldLeadSelectionPath();
        TreePath newpath= event.getNewLeadSelectionPath();
        Object selectedNow= newpath== null ? null : newpath.getLastPathComponent();
    
        // The identity comparison skips events that reselect the current item. Events caused by
        // undo or redo are dropped by addChange, so they are not recorded a second time.
        if (selectedNow!= selectedItem) {
            addChange(new ChangeSelection(this, newpath, oldpath));
        }
        
        // The loop walks the path from the leaf up to the nearest Page, which also becomes the
        // LuaManager's current page. currentParentPanel is the nearest Panel strictly above the
        // leaf. For example, root, Pages, PageA, PanelX, Button gives PageA and PanelX, and
        // selecting PanelX itself gives PageA and no parent panel.
        Object[] pathObjects= event.getPath().getPath();
        currentPage= null;
        currentParentPanel= null;
        
        for (int t= pathObjects.length- 1; t>= 0; t--) {
            if (pathObjects[t] instanceof Page) {
                currentPage= (Page) pathObjects[t];
                luaManager.setCurrentPage(currentPage.getName());
                break;
            }
            
            if (t< pathObjects.length- 1 && currentParentPanel== null && pathObjects[t] instanceof Panel) {
                currentParentPanel= (Panel) pathObjects[t];
            }
        }
        
        setSelectedItem(event.getPath().getLastPathComponent());
    }
    
    public Object getSelectedItem() {
        return selectedItem;
    }
    
    /**
     * Returns whether the selection moved. Leaving a script file or the scripts node first runs a
     * non-forced recompile, so edits to a script are compiled once the user moves off it.
     */
    public boolean setSelectedItem(Object selectedItem) {
        if (this.selectedItem!= selectedItem) {
            if (this.selectedItem instanceof ProjectScriptFile || this.selectedItem== BaseNodes.Scripts) {
                recompileLua();
            }
            
            this.selectedItem= selectedItem;
            
            updateActionsAvailability();

            return true;
        }
        
        return false;
    }

    public ProjectScriptFile findScript(String name) {
    	// .lua is appended unless the name already ends with it in any case, and the comparison is
    	// then exact. So Main finds Main.lua, but main.LUA only matches a script stored as
    	// main.LUA.
    	if (!name.toLowerCase().endsWith(".lua")) {
    		name+= ".lua";
    	}
    	
    	for (ProjectScriptFile projectScriptFile : project.getScriptFiles()) {
            if (name!= null && name.equals(projectScriptFile.getName())) {
                return projectScriptFile;
            }
        }
        
        return null;
    }

    /**
     * Linear search by exact name. A null name or an unknown name gives null, as in findStyle.
     */
    public Page findPage(String name) {
        for (Page page : project.getDesign().getPages()) {
            if (name!= null && name.equals(page.getName())) {
                return page;
            }
        }
        
        return null;
    }

    public Style findStyle(String name) {
        for (Style style : project.getDesign().getStyles()) {
            if (name!= null && name.equals(style.getName())) {
                return style;
            }
        }
        
        return null;
    }
    
    /**
     * Renames the first image with the given name, repaints its node and moves its cached decoded
     * image to the new key. The index advances only on a miss, since a hit ends the loop.
     */
    public void renameImage(String name, String newName) {
        for (int index= 0; index< project.getImageFiles().size(); ) {
            ProjectImageFile file= project.getImageFiles().get(index);
            
            if (file.getName().equals(name)) {
                file.setName(newName);

                designTreeModel.nodesChanged(file);
                
                if (imagesMap.containsKey(name)) {
                    imagesMap.put(newName, imagesMap.get(name));
                    imagesMap.remove(name);
                }
                
                break;
            }
            else {
                index++;
            }
        }
    }

    /**
     * Walks a component tree and replaces the old style name in every Style-type property that
     * holds it; values of other types are left as they are.
     */
    private void changeStyle(Component component, String name, String newName) {
        if (component instanceof Panel) {
            Panel panel= (Panel) component;
            for (Component c : panel.getComponents()) {
                changeStyle(c, name, newName);
            }
        }
        
        // Every component, panels included, may name the style in its own properties.
        if (component!= null) {
            for (ComponentElement componentElement : component.getComponentType().getProperties()) {
                if (componentElement.getEditType()== ComponentElement.EditType.Style && name.equals(componentElement.currentValue)) {
                    componentElement.currentValue= newName;
                }
            }
        }
    }
    
    /**
     * The style has to exist, because its name is set before anything else is checked. Every
     * page's component tree is walked, so components that use the style follow the rename.
     */
    public void renameStyle(String name, String newName) {
        Style style= findStyle(name);
        
        style.setName(newName);

        for (Page page : project.getDesign().getPages()) {
            changeStyle(page.getBaseComponent(), name, newName);
        }
    }

    /**
     * Besides the file and its cached font, every style whose font is the old name is switched to
     * the new one.
     */
    public void renameFont(String name, String newName) {
        for (int index= 0; index< project.getFontFiles().size(); ) {
            ProjectFontFile file= project.getFontFiles().get(index);
            
            if (file.getName().equals(name)) {
                file.setName(newName);
                
                for (Style style : project.getDesign().getStyles()) {
                    if (name.equals(style.getFont())) {
                        style.setFont(newName);
                    }
                }

                designTreeModel.nodesChanged(file);
                
                if (fontMap.containsKey(name)) {
                    fontMap.put(newName, fontMap.get(name));
                    fontMap.remove(name);
                }
                
                break;
            }
            else {
                index++;
            }
        }
    }
    
    /**
     * Only the stored name and the node's label change; the package tree and the compiled state
     * are left as they are.
     */
    public void renameScript(String name, String newName) {
        for (int index= 0; index< project.getScriptFiles().size(); index++) {
            ProjectScriptFile file= project.getScriptFiles().get(index);
            
            if (file.getName().equals(name)) {
                file.setName(newName);

                designTreeModel.nodesChanged(file);
                
                break;
            }
        }
    }

    /**
     * Decodes an image on the first request and caches it by name. A name that no file has is not
     * cached, so each later call scans again and returns null. The rename action relies on that
     * null to tell that a name is free.
     */
    public BufferedImage findImage(String name) throws IOException {
        if (!imagesMap.containsKey(name)) {
            for (ProjectImageFile file : project.getImageFiles()) {
                if (name!= null && name.equals(file.getName())) {
                    ByteArrayInputStream input= new ByteArrayInputStream(file.getData());
                    imagesMap.put(file.getName(), ImageIO.read(input));
                    input.close();
                    break;
                }
            }
        }
        
        return imagesMap.get(name);
    }
    
    /**
     * Keeps the raw bytes together with the audio format read from the file header. If the format
     * cannot be read, the error is logged, nothing is cached and null is returned.
     */
    public AudioSource findAudio(String name) throws IOException {
        if (!audioMap.containsKey(name)) {
            for (ProjectAudioFile file : project.getAudioFiles()) {
                if (name!= null && name.equals(file.getName())) {
                    try {
                        AudioSource audioSource= new AudioSource();

                        audioSource.data= file.getData();
                        ByteArrayInputStream input= new ByteArrayInputStream(file.getData());
                        audioSource.format= AudioSystem.getAudioFileFormat(input).getFormat();
                        input.close();

                        audioMap.put(file.getName(), audioSource);
                    }
                    catch(Exception exception) {
                        log.error(exception.getMessage(), exception);
                    }

                    break;
                }
            }
        }
            
        return audioMap.get(name);
    }
    
    /**
     * Loaded as a TrueType font. A FontFormatException, or an IOException while reading, reaches
     * the caller and nothing is cached.
     */
    public Font findFont(String name) throws IOException, FontFormatException {
        if (!fontMap.containsKey(name)) {
            for (ProjectFontFile file : project.getFontFiles()) {
                if (name!= null && name.equals(file.getName())) {
                    ByteArrayInputStream input= new ByteArrayInputStream(file.getData());
                    fontMap.put(file.getName(), Font.createFont(Font.TRUETYPE_FONT, input));
                    input.close();
                    break;
                }
            }
        }
        
        return fontMap.get(name);
    }

    /**
     * Position of the page in design order, or -1 when no page has that name; findStyleIndex works
     * the same way for styles.
     */
    public int findPageIndex(String name) {
        int index= 0;
        
        for (Page page : project.getDesign().getPages()) {
            if (name!= null && name.equals(page.getName())) {
                return index;
            }
            
            index++;
        }
        
        return -1;
    }
    
    public int findStyleIndex(String name) {
        int index= 0;
        
        for (Style style : project.getDesign().getStyles()) {
            if (name!= null && name.equals(style.getName())) {
                return index;
            }
            
            index++;
        }
        
        return -1;
    }
    
    /**
     * Clearing first makes the later setSelectedItem(parent) a real move even when the parent was
     * already selected, so the actions are refreshed. The item is set before the tree selection,
     * so the valueChanged that follows finds it already selected and records no ChangeSelection.
     */
    public void nodesRemoved(Object parent, int index, Object child) {
        setSelectedItem(null);
        TreePath path= designTreeModel.nodesRemoved(parent, index, child);
        setSelectedItem(parent);
        treeSelectionModel.setSelectionPath(path);
    }
    
    public void nodeChanged(Object child) {
        designTreeModel.nodesChanged(child);
    }

    /**
     * Selects the new node. The tree model returns the parent's path, which is extended by the
     * child. As in nodesRemoved, selectedItem is set first so the tree event records no selection
     * change, and an add stays one undo step.
     */
    public void nodesAdded(Object parent, int index, Object child) {
        TreePath path= designTreeModel.nodesAdded(parent, index, child);
        setSelectedItem(child);
        treeSelectionModel.setSelectionPath(path.pathByAddingChild(child));
    }
    
    /**
     * Rebuilds the package tree under the scripts node by walking the scripts in list order and
     * keeping a stack of the ancestors of the current package. For example, packages "", a.b, a.b,
     * a, c give root, then a with a.b inside, the second a.b script added to that same node, a
     * reached by popping, and c created after popping back to root. A package is reused only while
     * the walk is inside it, so one met again after leaving it gets a fresh node.
     */
    public void rebuildBaseScriptNodePackage() {
        baseScriptNodePackage= new ScriptNodePackage("");
        Stack<ScriptNodePackage> scriptPackages= new Stack<>();
        ScriptNodePackage currentPackage= baseScriptNodePackage;

        for (ProjectScriptFile projectScriptFile : project.getScriptFiles()) {
            // Same package as the previous script: the node stays where it is.
            if (projectScriptFile.getPackageName().equals(currentPackage.getFullPackageName())) {
            }
            else if (currentPackage.getFullPackageName().startsWith(projectScriptFile.getPackageName()+ ".")) {
                // the script belongs to an ancestor of the current package
                while (!currentPackage.getFullPackageName().equalsIgnoreCase(projectScriptFile.getPackageName())) {
                    currentPackage= scriptPackages.pop();
                }
            }
            else {
                // Pops until the current package is an ancestor of the script's package or the
                // root, whose full name is empty.
                while (!projectScriptFile.getPackageName().startsWith(currentPackage.getFullPackageName()+ ".") && currentPackage.getFullPackageName().length()> 0) {
                    currentPackage= scriptPackages.pop();
                }
            }
            
            // Creates the missing packages one segment at a time, pushing each parent. For
            // example, from root the package a.b creates a and then a.b, and from a it creates
            // only a.b.
            while (projectScriptFile.getPackageName().startsWith(currentPackage.getFullPackageName()+ ".") || (currentPackage.getFullPackageName().length()== 0 && projectScriptFile.getPackageName().length()> 0)) {
                String[] newPackages= projectScriptFile.getPackageName().substring(currentPackage.getFullPackageName().length()== 0 ? 0 : currentPackage.getFullPackageName().length()+ 1).split("\\.");
                
                for (String newSubPackage : newPackages) {
                    scriptPackages.push(currentPackage);
                    
                    ScriptNodePackage newPackage= new ScriptNodePackage((currentPackage.getFullPackageName().length()== 0 ? "" : currentPackage.getFullPackageName()+ ".")+ newSubPackage);
                    currentPackage.getNodes().add(newPackage);
                    
                    currentPackage= newPackage;
                }
            }
            
            // The script node goes into the package reached, which is the root for a script with
            // no package.
            currentPackage.getNodes().add(new ScriptNodeFile(projectScriptFile));
        }
        
        designTreeModel.structureChanged(BaseNodes.Scripts);
    }

    /**
     * Appends a new page using the most recently compiled page type, selects it and regenerates
     * the scripts' text. A duplicate name raises DesignException before anything changes.
     */
    public Page addPage(String name) throws DesignException {
        if (findPage(name)!= null) {
            throw new DesignException("A page called '"+ name+ "' already exists");
        }
        
        Page page= new Page();
        
        page.setPageComponentType(pageComponentType);
        
        page.setName(name);
        
        project.getDesign().getPages().add(page);
        
        nodesAdded(BaseNodes.Pages, project.getDesign().getPages().size()- 1, page);
        
        rebuildLuaModel();
        
        return page;
    }
    
    /**
     * The given page is inserted as it is; -1 appends it, and any other index shifts later pages
     * down by one.
     */
    public Page addPage(Page page, int index) throws DesignException {
        if (findPage(page.getName())!= null) {
            throw new DesignException("A page called '"+ page.getName()+ "' already exists");
        }
        
        if (index== -1) {
            index= project.getDesign().getPages().size();
        }
        
        project.getDesign().getPages().add(index, page);
        
        nodesAdded(BaseNodes.Pages, index, page);
        
        rebuildLuaModel();
        
        return page;
    }
    
    /**
     * Adds an empty style with only a name, selects it and regenerates the resources script; the
     * two-argument version inserts a given style the same way addPage does.
     */
    public Style addStyle(String name) throws DesignException {
        if (findStyle(name)!= null) {
            throw new DesignException("A style called '"+ name+ "' already exists");
        }
        
        Style style= new Style();
        
        style.setName(name);
        
        project.getDesign().getStyles().add(style);
        
        nodesAdded(BaseNodes.Styles, project.getDesign().getStyles().size()- 1, style);
        
        rebuildLuaModel();
        
        return style;
    }

    public Style addStyle(Style style, int index) throws DesignException {
        if (findStyle(style.getName())!= null) {
            throw new DesignException("A style called '"+ style.getName()+ "' already exists");
        }
        
        if (index== -1) {
            index= project.getDesign().getStyles().size();
        }
        
        project.getDesign().getStyles().add(index, style);
        
        nodesAdded(BaseNodes.Styles, index, style);
        
        rebuildLuaModel();
        
        return style;
    }

    public Page deletePage(String name) throws DesignException {
        Page page= findPage(name);
        
        if (page== null) {
            throw new DesignException("A page called '"+ name+ "' can not be found.");
        }
        
        // The index is taken before removal, because the tree's removal event needs the old
        // position.
        int index= project.getDesign().getPages().indexOf(page);
        
        project.getDesign().getPages().remove(page);
        
        nodesRemoved(BaseNodes.Pages, index, page);
        
        rebuildLuaModel();
        
        return page;
    }

    /**
     * Removes the style from the design and the tree and regenerates the scripts. Components that
     * still name the style are left as they are.
     */
    public Style deleteStyle(String name) throws DesignException {
        Style style= findStyle(name);
        
        if (style== null) {
            throw new DesignException("A style called '"+ name+ "' can not be found.");
        }
        
        int index= project.getDesign().getStyles().indexOf(style);
        
        project.getDesign().getStyles().remove(style);
        
        nodesRemoved(BaseNodes.Styles, index, style);
        
        rebuildLuaModel();
        
        return style;
    }
    
    public void selectionChanged() {
        designTreeModel.selectionChanged();
    }
    
    public LuaManager getLuaManager() {
        return luaManager;
    }

    public SaveAction getSaveAction() {
        return saveAction;
    }

    public PlayAction getPlayAction() {
        return playAction;
    }

    public AddPageAction getAddPageAction() {
        return addPageAction;
    }

    public DeletePageAction getDeletePageAction() {
        return deletePageAction;
    }

    public RenamePageAction getRenamePageAction() {
        return renamePageAction;
    }

    public AddScriptAction getAddScriptAction() {
        return addScriptAction;
    }

    public DeleteScriptAction getDeleteScriptAction() {
        return deleteScriptAction;
    }

    public RenameScriptAction getRenameScriptAction() {
        return renameScriptAction;
    }

    public ExportPackageAction getExportPackageAction() {
        return exportPackageAction;
    }

    public RenameImageAction getRenameImageAction() {
        return renameImageAction;
    }

    public DeleteImageAction getDeleteImageAction() {
        return deleteImageAction;
    }

    public RenameFontAction getRenameFontAction() {
        return renameFontAction;
    }

    public DeleteFontAction getDeleteFontAction() {
        return deleteFontAction;
    }

    public ShowSettingAction getShowSettingAction() {
        return showSettingAction;
    }

    public UndoAction getUndoAction() {
        return undoAction;
    }

    public RedoAction getRedoAction() {
        return redoAction;
    }

    public ShowConsoleAction getShowConsoleAction() {
        return showConsoleAction;
    }

    public DeleteComponentAction getDeleteComponentAction() {
        return deleteComponentAction;
    }

    public AddStyleAction getAddStyleAction() {
        return addStyleAction;
    }

    public RenameStyleAction getRenameStyleAction() {
        return renameStyleAction;
    }

    public DeleteStyleAction getDeleteStyleAction() {
        return deleteStyleAction;
    }

    public AddDefaultStylesAction getAddDefaultStylesAction() {
        return addDefaultStylesAction;
    }

    public List<Action> getKnownPackageImportActions() {
        return knownPackageImportActions;
    }

    public class SaveAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        /**
         * Starts disabled; updateActionsAvailability enables it once hasChanged is set.
         */
        private SaveAction() {
            putValue(NAME, "Save");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.floppyDisk))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.floppyDisk)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            save();
        }
    }

    public class PlayAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private PlayAction() {
            putValue(NAME, "Test");
            putValue(MNEMONIC_KEY, KeyEvent.VK_T);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.mediaPlay))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.mediaPlay)));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            play();
        }
    }
    
    public class AddPageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private AddPageAction() {
            putValue(NAME, "Add Page");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.documentEmptyAdd))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.documentEmptyAdd)));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The loop asks again until the name is unused or the dialog is cancelled. The
            // ChangeAddPage constructor performs the add, and addChange records it.
            String pageName= null;
            
            while (pageName== null) {
                pageName= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), "What is this pages unique name.", "Name Page", JOptionPane.QUESTION_MESSAGE);
                
                if (pageName== null) {
                    break;
                }

                if (findPage(pageName)!= null) {
                    JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "A page called '"+ pageName+ "' is already known. Please pick a different name.", "Name already used", JOptionPane.INFORMATION_MESSAGE);
                    pageName= null;
                }
            }
            
            if (pageName!= null) {
                try {
                    addChange(new ChangeAddPage(ProjectModel.this, pageName));
                }
                catch(DesignException exception) {
                	JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    public class DeletePageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private DeletePageAction() {
            putValue(NAME, "Delete Page");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.documentEmptyDelete))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.documentEmptyDelete)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The page is passed by name; ChangeDeletePage looks it up again.
            if (selectedItem instanceof Page) {
                String pageName= ((Page) selectedItem).getName();
                
                try {
                	addChange(new ChangeDeletePage(ProjectModel.this, pageName));
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }
    
    public class RenamePageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private RenamePageAction() {
            putValue(NAME, "Rename Page");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_MASK+ InputEvent.ALT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.documentEmptyEdit))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.documentEmptyEdit)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof Page) {
                String pageName= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), ((Page) selectedItem).getName(), "Rename Page", JOptionPane.WARNING_MESSAGE);
                
                if (pageName!= null) {
                    // Entering the current name finds the page itself and does nothing, while a
                    // name used by another page is refused with a message.
                    Page page= findPage(pageName);
                    
                    if (selectedItem!= page) {
                        if (page== null) {
                            try {
								addChange(new ChangeRenamePage(ProjectModel.this, (Page) selectedItem, pageName));
							}
							catch (DesignException exception) {
				                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
							}
                        }
                        else {
                            JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "The name '"+ pageName+ "' is already used.", "Name already in use", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            }
        }
    }
    
    public class AddScriptAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private AddScriptAction() {
            putValue(NAME, "Add Script");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.codeAdd))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.codeAdd)));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Uniqueness is checked through findScript, which adds .lua the same way the name is
            // completed below, so the check already compares the final name.
            String scriptName= null;
            
            while (scriptName== null) {
                scriptName= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), "Name this script.", "Script Name", JOptionPane.QUESTION_MESSAGE);
                
                if (scriptName== null) {
                    break;
                }

                if (findScript(scriptName)!= null) {
                    JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "A script called '"+ scriptName+ "' is already known. Please pick a different name.", "Name already used", JOptionPane.INFORMATION_MESSAGE);
                    scriptName= null;
                }
            }
            
            if (scriptName!= null) {
                try {
                    if (!scriptName.toLowerCase().endsWith(".lua")) {
                        scriptName+= ".lua";  
                    }
                    
                    ProjectScriptFile projectScriptFile= new ProjectScriptFile();
                    
                    projectScriptFile.setName(scriptName);
                    // A new script starts with empty text and is recorded through ChangeAddScript,
                    // so it can be undone, unlike scripts added from files through addFile.
                    projectScriptFile.setData("".getBytes());
                    
                    addChange(new ChangeAddScript(ProjectModel.this, projectScriptFile));
                }
                catch(DesignException exception) {
                    JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    public class DeleteScriptAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private DeleteScriptAction() {
            putValue(NAME, "Delete Script");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.codeDelete))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.codeDelete)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Generated scripts never reach here, since updateActionsAvailability keeps this
            // action disabled for them.
            if (selectedItem instanceof ScriptNodeFile) {
                ProjectScriptFile projectScriptFile= ((ScriptNodeFile) selectedItem).getProjectScriptFile();
                
                try {
                	addChange(new ChangeDeleteScript(ProjectModel.this, projectScriptFile));
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }
    
    public class RenameScriptAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private RenameScriptAction() {
            putValue(NAME, "Rename Script");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_MASK+ InputEvent.ALT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.codeEdit))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.codeEdit)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof ScriptNodeFile) {
                ProjectScriptFile projectScriptFile= ((ScriptNodeFile) selectedItem).getProjectScriptFile();
                String scriptName= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), projectScriptFile.getName(), "Rename Page", JOptionPane.WARNING_MESSAGE);
                
                if (scriptName!= null) {
                    // The suffix is completed before the lookup, so typing Main for a script
                    // stored as Main.lua counts as its own name.
                    if (!scriptName.toLowerCase().endsWith(".lua")) {
                        scriptName+= ".lua";  
                    }
                    
                    ProjectScriptFile script= findScript(scriptName);
                    
                    // The script's own name finds the script itself, and nothing happens.
                    if (script!= projectScriptFile) {
                        if (script== null) {
                            try {
                                addChange(new ChangeRenameScript(ProjectModel.this, projectScriptFile.getName(), scriptName));
                            }
                            catch (DesignException exception) {
                                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        else {
                            JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "The name '"+ scriptName+ "' is already used.", "Name already in use", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            }
        }
    }
    
    public class UndoAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private UndoAction() {
            putValue(NAME, "Undo");
            putValue(MNEMONIC_KEY, KeyEvent.VK_U);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.undo))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.undo)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Queued on the event thread, so the undo runs after the current event handling has
            // returned; the redo action does the same.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    undo();
                }
            });
        }
    }
    
    public class RedoAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private RedoAction() {
            putValue(NAME, "Redo");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.redo))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.redo)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    redo();
                }
            });
        }
    }
    
    public class DeleteComponentAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private DeleteComponentAction() {
            putValue(NAME, "Delete Component");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.delete))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.delete)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Only a non-empty panel asks for confirmation, and answering No or closing the dialog
            // cancels. The page and parent panel come from the last valueChanged.
            boolean proceed= true;
            
            if (selectedItem instanceof Panel) {
                Panel panel= (Panel) selectedItem;
                
                proceed= panel.getComponents().size()== 0 || JOptionPane.showConfirmDialog((java.awt.Component) event.getSource(), "The Panel contines items. Deleting it will delete all the child items too.", "Confirm Delete!", JOptionPane.YES_NO_OPTION)== JOptionPane.YES_OPTION;
            }
            
            if (proceed) {
                try {
					addChange(new ChangeDeleteComponent(ProjectModel.this, currentPage, currentParentPanel, (Component) selectedItem));
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }
    
    public class AddComponentAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        
        private ComponentType componentType;

        private AddComponentAction(ComponentType componentType) {
            this.componentType= componentType;
            
            putValue(NAME, componentType.getName());
            String icon= componentType.getIcon();
            
            if (icon!= null && Images.isThisKnownIcon(icon)) {
                putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, icon)));
                putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, icon)));
            }
            
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // A selected panel receives the new component; with a leaf component selected it goes
            // into the panel that encloses that component.
            if (selectedItem instanceof Panel || selectedItem instanceof Component) {
                try {
					addChange(new ChangeAddComponent(componentType, ProjectModel.this, selectedItem instanceof Panel ? (Panel) selectedItem : currentParentPanel));
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }

    public class AddPanelAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        
        private ComponentType componentType;

        private AddPanelAction(ComponentType componentType) {
            this.componentType= componentType;
            
            putValue(NAME, componentType.getName());
            String icon= componentType.getIcon();
            
            if (icon!= null && Images.isThisKnownIcon(icon)) {
                putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, icon)));
                putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, icon)));
            }
            
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
        	try {
				// With a page selected, the new panel becomes top level with no parent; otherwise
				// it goes into the selected panel, or into the panel that encloses the selected
				// component.
				if (selectedItem instanceof Page) {
					addChange(new ChangeAddPanel(componentType, ProjectModel.this, (Page) selectedItem, null));
				}
				else {
					addChange(new ChangeAddPanel(componentType, ProjectModel.this, currentPage, selectedItem instanceof Panel ? (Panel) selectedItem : currentParentPanel));
				}
			}
			catch (DesignException exception) {
                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
			}
        }
    }
    
    public class AddStyleAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private AddStyleAction() {
            putValue(NAME, "Add Style");
            putValue(MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrushAdd))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.paintersPaletteBrushAdd)));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            String styleName= null;
            
            // Same loop as for pages: it asks again until the name is unused or the dialog is
            // cancelled.
            while (styleName== null) {
                styleName= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), "What is this style unique name.", "Name Style", JOptionPane.QUESTION_MESSAGE);
                
                if (styleName== null) {
                    break;
                }

                if (findStyle(styleName)!= null) {
                    JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "A style called '"+ styleName+ "' is already known. Please pick a different name.", "Name already used", JOptionPane.INFORMATION_MESSAGE);
                    styleName= null;
                }
            }
            
            if (styleName!= null) {
                try {
                    addChange(new ChangeAddStyle(ProjectModel.this, styleName));
                }
                catch(DesignException exception) {
                	JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    public class DeleteStyleAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private DeleteStyleAction() {
            putValue(NAME, "Delete Style");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK+ InputEvent.ALT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrushDelete))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.paintersPaletteBrushDelete)));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof Style) {
                String styleName= ((Style) selectedItem).getName();
                
                try {
                	addChange(new ChangeDeleteStyle(ProjectModel.this, styleName));
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }
    
    public class RenameStyleAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private RenameStyleAction() {
            putValue(NAME, "Rename Style");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK+ InputEvent.ALT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrushEdit))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.paintersPaletteBrushEdit)));
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof Style) {
                String styleName= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), ((Style) selectedItem).getName(), "Rename Style", JOptionPane.WARNING_MESSAGE);
                
                if (styleName!= null) {
                    Style style= findStyle(styleName);
                    
                    if (selectedItem!= style) {
                        if (style== null) {
                        	try {
	                            addChange(new ChangeRenameStyle(ProjectModel.this, (Style) selectedItem, styleName));
							}
							catch (DesignException exception) {
				                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
							}
                        }
                        else {
                            JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "The name '"+ styleName+ "' is already used.", "Name already in use", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            }
        }
    }
    
    public class AddDefaultStylesAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private AddDefaultStylesAction() {
            putValue(NAME, "Add Default Styles");
            putValue(MNEMONIC_KEY, KeyEvent.VK_F);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK+ InputEvent.ALT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.paintersPaletteBrush))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.paintersPaletteBrush)));
        }

        /**
         * Adds the default font when the project lacks it. Then each known component and panel
         * type that no style's useRegEx matches gets a style named after it in that font.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            ProjectFontFile defaultFont= DefaultStyles.openSansRegular;
            List<ComponentType> componentTypes= new ArrayList<>(knownTypes);
            componentTypes.addAll(knownPanelTypes);
            
            try {
                // The font is added directly, outside the undo history, and only when no font file
                // has that name.
                if (findFont(defaultFont.getName())== null) {
                    ProjectFontFile projectFontFile= new ProjectFontFile(defaultFont.getName(), defaultFont.getData());
                    project.getFontFiles().add(projectFontFile);
                    nodesAdded(BaseNodes.Fonts, project.getFontFiles().size()- 1, projectFontFile);
                }
                
                for (ComponentType componentType : componentTypes) {
                    boolean styled= false;
                    
                    for (Style style : project.getDesign().getStyles()) {
                        // matches needs the whole name to fit the pattern; for example, useRegEx
                        // Button|Label styles Button but not ButtonBar.
                        styled|= style.getUseRegEx()!= null && componentType.getName().matches(style.getUseRegEx());
                    }
                    
                    if (!styled && findStyle(componentType.getName())== null) {
                        // Constructing the change adds the style, which is why findStyle finds it
                        // at once; its fields are set before addChange records the change.
                        ChangeAddStyle changeAddStyle= new ChangeAddStyle(ProjectModel.this, componentType.getName());
                        Style style= findStyle(componentType.getName());
                        
                        style.setFont(defaultFont.getName());
                        style.setFontSize(12);
                        style.setUseRegEx(componentType.getName());
                        addChange(changeAddStyle);
                    }
                }
            }
            catch(DesignException | IOException | FontFormatException exception) {
                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public class ExportPackageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        
        private File lastKnownDirectory= new File(".");

        private ExportPackageAction() {
            putValue(NAME, "Export Package");
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.packageIco))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.packageIco)));
            setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Writes the selected package's scripts as a JSON object from script name to text, the
            // format addFile and ImportKnownPackageAction read back. A script is included when its
            // package name starts with the selected package's full name as text.
            JFileChooser fileChooser= new JFileChooser(lastKnownDirectory);
            fileChooser.setDialogTitle("Select a package export file.");
            
            fileChooser.setFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "Table Realms Package";
                }
                
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".trp");
                }
            });
            
            // The open dialog's choice is used as the target, and the directory it ended in is
            // remembered for the next export.
            fileChooser.showOpenDialog((java.awt.Component) event.getSource());
            
            lastKnownDirectory= fileChooser.getCurrentDirectory();
            
            File selectedFile= fileChooser.getSelectedFile();
            
            // An existing file is overwritten only after a Yes.
            if (selectedFile!= null && (!selectedFile.exists() ||
                    JOptionPane.showConfirmDialog((java.awt.Component) event.getSource(), "Overwrite: "+ selectedFile.getName(), "Overwite?", JOptionPane.YES_NO_OPTION)== JOptionPane.YES_OPTION)) {
                Map<String, String> scripts= new HashMap<>();
                ScriptNodePackage scriptNodePackageSelected= (ScriptNodePackage) selectedItem;
                
                for (ProjectScriptFile projectScriptFile : project.getScriptFiles()) {
                    String fileScriptPackage= projectScriptFile.getPackageName();
                    
                    if (fileScriptPackage!= null && fileScriptPackage.startsWith(scriptNodePackageSelected.getFullPackageName())) {
                        scripts.put(projectScriptFile.getName(), new String(projectScriptFile.getData()));
                    }
                }
                
                ObjectMapper objectMapper= new ObjectMapper();
                
                try {
                    objectMapper.writeValue(selectedFile, scripts);
                }
                catch(IOException exception) {
                    log.error(exception.getMessage(), exception);
                }
            }
        }
    }

    public class RenameImageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private RenameImageAction() {
            putValue(NAME, "Rename Image");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_MASK+ InputEvent.ALT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.photoLandscapeEdit))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.photoLandscapeEdit)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof ProjectImageFile) {
                String name= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), ((ProjectImageFile) selectedItem).getName(), "Rename Image", JOptionPane.WARNING_MESSAGE);
                
                if (name== null) {
                    return;
                }
                
                try {
					// A null result means no image has the name. Entering the image's current name
					// finds the image itself and is reported as already used.
					BufferedImage image= findImage(name);
					
	                if (image== null) {
						addChange(new ChangeRenameImage(ProjectModel.this, ((ProjectImageFile) selectedItem).getName(), name));
	                }
	                else {
	                    JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "The name '"+ name+ "' is already used.", "Name already in use", JOptionPane.INFORMATION_MESSAGE);
	                }
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
				catch (IOException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }
    
    public class DeleteImageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private DeleteImageAction() {
            putValue(NAME, "Delete Image");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.photoLandscapeDelete))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.photoLandscapeDelete)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof ProjectImageFile) {
				try {
					addChange(new ChangeDeleteImage(ProjectModel.this, (ProjectImageFile) selectedItem));
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }
    
    public class RenameFontAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private RenameFontAction() {
            putValue(NAME, "Rename Font");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_MASK+ InputEvent.ALT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.fontEdit))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.fontEdit)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof ProjectFontFile) {
                String name= JOptionPane.showInputDialog((java.awt.Component) event.getSource(), ((ProjectFontFile) selectedItem).getName(), "Rename Font", JOptionPane.WARNING_MESSAGE);
                
                if (name== null) {
                    return;
                }
                
                try {
	                // Uses findFont the same way as the image rename; a file that exists but fails
	                // to load reports its error instead.
	                Font font= findFont(name);
					
	                if (font== null) {
						addChange(new ChangeRenameFont(ProjectModel.this, ((ProjectFontFile) selectedItem).getName(), name));
	                    
	                }
	                else {
	                    JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), "The name '"+ name+ "' is already used.", "Name already in use", JOptionPane.INFORMATION_MESSAGE);
	                }
                }
                catch(DesignException | IOException | FontFormatException exception) {
                    JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    public class DeleteFontAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private DeleteFontAction() {
            putValue(NAME, "Delete Font");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK+ InputEvent.SHIFT_MASK));
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.fontDelete))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.fontDelete)));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (selectedItem instanceof ProjectFontFile) {
				try {
					// The change receives the file object itself, not its name.
					addChange(new ChangeDeleteFont(ProjectModel.this, (ProjectFontFile) selectedItem));
				}
				catch (DesignException exception) {
	                JOptionPane.showMessageDialog((java.awt.Component) event.getSource(), exception.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
				}
            }
        }
    }
    
    public class ShowSettingAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private ShowSettingAction() {
            putValue(NAME, "Settings");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The dialog is created on each use and nothing from it is kept here.
            new SettingsDialog();
        }
    }
    
    public class ShowConsoleAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private ShowConsoleAction() {
            putValue(NAME, "Show console");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The console frame is made once per model and reused, so its contents survive being
            // hidden and shown again.
            consoleFrame.setVisible(true);
        }
    }

    public class ImportKnownPackageAction extends AbstractAction {
        private static final long serialVersionUID = 1L;
        
        private String path;
        
        private ImportKnownPackageAction(String name, String path) {
            putValue(NAME, "Import "+ name);
            putValue(SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.packageDownIco))); 
            putValue(LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.packageDownIco)));

            this.path= path;
            
            setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            try {
                ObjectMapper objectMapper= new ObjectMapper();
                // The package is read as a JSON resource through the context class loader. Any
                // failure, including a missing resource, is only logged, and no dialog is shown.
                Map<String, String> scripts= objectMapper.readValue(Thread.currentThread().getContextClassLoader().getResourceAsStream(path), HashMap.class);
                
                importPackage(scripts);
            }
            catch(Exception exception) {
                log.error(exception.getMessage(), exception);
            }
            
        }
    }
    
    /**
     * luaRecompiled is called after each compile that actually ran, once the types and actions are
     * refreshed and before the queued script tree rebuild runs.
     */
    public interface RecompileListener {
		void luaRecompiled();
	}
}
