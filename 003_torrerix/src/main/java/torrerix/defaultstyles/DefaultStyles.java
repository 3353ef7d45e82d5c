/*
 * Loads bundled classpath resources into ProjectFile objects. The typed helpers create an empty
 * font, audio or image file and pass it to loadProjectFile, which names it after the last path
 * segment and stores the resource's full bytes as its data. openSansRegular is loaded this way
 * when the class initialises.
 */
package torrerix.defaultstyles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.design.ProjectAudioFile;
import torrerix.design.ProjectFile;
import torrerix.design.ProjectFontFile;
import torrerix.design.ProjectImageFile;

public class DefaultStyles {

    static final Logger log = LoggerFactory.getLogger(DefaultStyles.class);

    /**
     * Loaded once during class initialisation, so the font bytes are read before any other use of
     * this class.
     */
    public static ProjectFontFile openSansRegular = loadProjectFontFile("torrerix/defaultstyles/OpenSans-Regular.ttf");

    public static ProjectFontFile loadProjectFontFile(String path) {
        return loadProjectFile(new ProjectFontFile(), path);
    }

    public static ProjectAudioFile loadProjectAudioFile(String path) {
        return loadProjectFile(new ProjectAudioFile(), path);
    }

    public static ProjectImageFile loadProjectImageFile(String path) {
        return loadProjectFile(new ProjectImageFile(), path);
    }

    public static <filetype extends ProjectFile> filetype loadProjectFile(filetype projectFile, String path) {
        try {
            // Keeps the text after the last slash, e.g. "OpenSans-Regular.ttf"; a path with no
            // slash stays whole because lastIndexOf gives -1.
            String name = path.substring(path.lastIndexOf("/") + 1);
            projectFile.setName(name);
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);

            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

            // Reads in 64 KiB chunks, appending each until read returns -1.
            byte[] buffer = new byte[0x10000];

            for (int r = inputStream.read(buffer); r != -1; r = inputStream.read(buffer)) {
                outputBuffer.write(buffer, 0, r);
            }
            outputBuffer.close();
            inputStream.close();

            projectFile.setData(outputBuffer.toByteArray());
        } catch (IOException e) {
            // After an IOException the file is still returned with its name set, but setData is
            // never called.
            log.error(e.getMessage(), e);
        }
        return projectFile;
    }

}
