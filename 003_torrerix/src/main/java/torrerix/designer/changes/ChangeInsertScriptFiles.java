/*
 * Imports Lua script files from disk into the project. The constructor reads each file's bytes
 * once and keeps them by script name. For a name that already exists, the script's current data is
 * saved so undo can restore it; a new name gets a fresh script entry on execute and loses it on
 * undo. The maps are filled once and reused, so redo writes the same bytes again without reading
 * the disk. The Scripts tree node gets a structural change signal after each pass.
 */
package torrerix.designer.changes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.design.ProjectScriptFile;
import torrerix.designer.DesignException;
import torrerix.designer.ProjectModel;
import torrerix.designer.tree.BaseNodes;

/**
 * Add scripts from files.
 */
public class ChangeInsertScriptFiles extends Change {

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(ChangeInsertScriptFiles.class);

    private ProjectModel projectModel;

    /**
     * Holds only names that already existed before the import; undo uses a key's presence to
     * choose between restoring data and removing the script.
     */
    private Map<String, byte[]> oldScriptFiles = new HashMap<>();
    private Map<String, byte[]> newScriptFiles = new HashMap<>();

    public ChangeInsertScriptFiles(ProjectModel projectModel, File[] files) throws DesignException {
        this.projectModel = projectModel;

        for(File f : files){
            String fileName = f.getName();
            // The suffix check ignores case: "Main.LUA" keeps its name, while "main" becomes
            // "main.lua".
            if(!fileName.toLowerCase().endsWith(".lua")){
                fileName += ".lua";
            }

            ProjectScriptFile script = projectModel.findScript(fileName);

            if(script!=null) {
                oldScriptFiles.put(fileName, script.getData());
            }

            try (FileInputStream fi = new FileInputStream(f)) {
                // The buffer is sized from the file length, cast to int.
                byte[] data = new byte[(int)f.length()];

                // read may return fewer bytes than requested, so p advances by each result until
                // the buffer is full.
                for(int p=0;p<data.length;)
                    p += fi.read(data,p,data.length-p);

                newScriptFiles.put(fileName, data);

            } catch (IOException ioe) {
                // A file that fails to read is logged and gets no newScriptFiles entry, so execute
                // and undo skip it.
                log.error(ioe.getMessage(), ioe);
            }
        }

        executeChange();
    }

    public void undoChange() throws DesignException {
        List<ProjectScriptFile> scripts = projectModel.getProject().getScriptFiles();

        // Only names read successfully are visited.
        for(String filename : newScriptFiles.keySet()){
            ProjectScriptFile script = projectModel.findScript(filename);

            if (!oldScriptFiles.containsKey(filename)) {
                scripts.remove(script);
            }else {
                script.setData(oldScriptFiles.get(filename));
            }
        }

        projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);
    }

    public void executeChange() throws DesignException {
        List<ProjectScriptFile> scripts = projectModel.getProject().getScriptFiles();

        for(String filename : newScriptFiles.keySet()){
            ProjectScriptFile script = projectModel.findScript(filename);

            if(script!=null) {
                script.setData(newScriptFiles.get(filename));
            } else {
                // Inserts before the current last script, e.g. at 2 in a list of 3, and at 0 when
                // the list is empty.
                int index = Math.max(0, scripts.size() - 1);
                scripts.add(index, new ProjectScriptFile(filename, newScriptFiles.get(filename)));
            }
        }

        projectModel.getDesignTreeModel().structureChanged(BaseNodes.Scripts);

    }

    public boolean shouldRecompile() {
        return true;
    }
}
