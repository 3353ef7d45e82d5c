/*
 * Loads the application's ICO and PNG resources into public static fields when the class is first
 * initialized, and serves size-matched images from them. Each .ico field gets an empty list at
 * once, registered in allIcons under its path minus the common prefix, while a LoadTask queued on
 * a shared asynchronous task manager decodes the file and fills that list later. finishLoading
 * calls finishAndShutdown on the manager once, guarded by a flag, and then sets logo32. Both
 * getImageBySize overloads call finishLoading first, so lookups see complete lists. The two PNG
 * fields are read synchronously instead.
 */
package torrerix.images;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.image4j.codec.ico.ICODecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.task.Task;
import snap.task.TaskManagerAsynchronous;

public class Images {
	static Logger log = LoggerFactory.getLogger(Images.class);
	
    /**
     * Created by the first loadIcon(String) call during static initialization; it has no
     * initializer, so it is still null when the first icon field below is initialized.
     */
    private static TaskManagerAsynchronous<LoadTask> loadIconTaskManager; 
    /**
     * Set once finishLoading has shut the manager down; later calls to finishLoading return at
     * once.
     */
    private static boolean finished = false;

    /**
     * Pixel widths that suit the maxSize argument of getImageBySize; with a list holding 48, 32
     * and 16 wide images, BUTTON_ICON (24) selects the 16 one.
     */
    public static final int MENU_ICON = 16;
    public static final int LOADING_ICON = 48;
    public static final int BUTTON_ICON = 24;
    public static final int TREE_ICON = 24;
    public static final int NODE_ICON = 16;

    // icons
    public static Map<String, List<BufferedImage>> allIcons = new HashMap<>();
    /**
     * Static initializers run in textual order, so allIcons above already exists when this first
     * loadIcon call puts into it; the list stays empty until its task runs.
     */
    public static List<BufferedImage>  icons = loadIcon("torrerix/images/icon.ico");
    public static List<BufferedImage>  simIcons = loadIcon("torrerix/images/simicon.ico");
    /**
     * Stays null until finishLoading picks the widest entry of icons that is no wider than 32.
     */
    public static BufferedImage  logo32 = null;

    /**
     * Read synchronously on the initializing thread; null if reading fails with an IOException.
     */
    public static BufferedImage ruler = loadImage("torrerix/images/ruler.png");
    public static BufferedImage alpha = loadImage("torrerix/images/alpha.png");
    
    public static List<BufferedImage> plus = loadIcon("torrerix/images/plus.ico");
    public static List<BufferedImage> delete = loadIcon("torrerix/images/delete.ico");
    public static List<BufferedImage> mediaPlay = loadIcon("torrerix/images/media_play.ico");
	public static List<BufferedImage> undo = loadIcon("torrerix/images/undo.ico");
	public static List<BufferedImage> redo = loadIcon("torrerix/images/redo.ico");
    public static List<BufferedImage> layout = loadIcon("torrerix/images/layout.ico");
    public static List<BufferedImage> layoutVertical = loadIcon("torrerix/images/layout_vertical.ico");
    public static List<BufferedImage> layoutHorizontal = loadIcon("torrerix/images/layout_horizontal.ico");
    public static List<BufferedImage> button = loadIcon("torrerix/images/button.ico");
    public static List<BufferedImage> checkbox = loadIcon("torrerix/images/checkbox.ico");
    public static List<BufferedImage> joystick = loadIcon("torrerix/images/joystick.ico");
    public static List<BufferedImage> slider = loadIcon("torrerix/images/slider.ico");
    public static List<BufferedImage> text = loadIcon("torrerix/images/text.ico");
    public static List<BufferedImage> floppyDisk = loadIcon("torrerix/images/floppy_disk.ico");
    public static List<BufferedImage> documentEmpty = loadIcon("torrerix/images/document_empty.ico");
    public static List<BufferedImage> documentPinned = loadIcon("torrerix/images/document_pinned.ico");
    public static List<BufferedImage> folderDocument = loadIcon("torrerix/images/folder_document.ico");
    public static List<BufferedImage> folderOpen = loadIcon("torrerix/images/folder_open.ico");
    public static List<BufferedImage> folderClosed = loadIcon("torrerix/images/folder.ico");
    public static List<BufferedImage> folderOpenError = loadIcon("torrerix/images/folder_open_error.ico");
    public static List<BufferedImage> folderClosedError = loadIcon("torrerix/images/folder_error.ico");
    public static List<BufferedImage> folderZip = loadIcon("torrerix/images/folder_zip.ico");
    public static List<BufferedImage> documentEmptyAdd = loadIcon("torrerix/images/document_empty_add.ico");
    public static List<BufferedImage> documentEmptyDelete = loadIcon("torrerix/images/document_empty_delete.ico");
    public static List<BufferedImage> documentEmptyEdit = loadIcon("torrerix/images/document_empty_edit.ico");
    
    public static List<BufferedImage> code = loadIcon("torrerix/images/code.ico");
    public static List<BufferedImage> codeAdd = loadIcon("torrerix/images/code_add.ico");
    public static List<BufferedImage> codeDelete = loadIcon("torrerix/images/code_delete.ico");
    public static List<BufferedImage> codeEdit = loadIcon("torrerix/images/code_edit.ico");
    public static List<BufferedImage> codeUp = loadIcon("torrerix/images/code_up.ico");
    public static List<BufferedImage> codeDown = loadIcon("torrerix/images/code_down.ico");
    public static List<BufferedImage> codeError = loadIcon("torrerix/images/code_error.ico");
    public static List<BufferedImage> packageIco = loadIcon("torrerix/images/package.ico");
    public static List<BufferedImage> packageDownIco = loadIcon("torrerix/images/package_down.ico");

    public static List<BufferedImage> font = loadIcon("torrerix/images/font.ico");
    public static List<BufferedImage> fontDelete = loadIcon("torrerix/images/font_delete.ico");
    public static List<BufferedImage> fontEdit = loadIcon("torrerix/images/font_edit.ico");
    
    public static List<BufferedImage> photoLandscape = loadIcon("torrerix/images/photo_landscape.ico");
    public static List<BufferedImage> music = loadIcon("torrerix/images/music.ico");
    public static List<BufferedImage> paintersPaletteBrush = loadIcon("torrerix/images/painters_palette_brush.ico");

    public static List<BufferedImage> paintersPaletteBrushAdd = loadIcon("torrerix/images/painters_palette_brush_add.ico");
    public static List<BufferedImage> paintersPaletteBrushDelete = loadIcon("torrerix/images/painters_palette_brush_delete.ico");
    public static List<BufferedImage> paintersPaletteBrushEdit = loadIcon("torrerix/images/painters_palette_brush_edit.ico");
    public static List<BufferedImage> photoLandscapeEdit = loadIcon("torrerix/images/photo_landscape_edit.ico");
    public static List<BufferedImage> photoLandscapeDelete = loadIcon("torrerix/images/photo_landscape_delete.ico");
    
    // white icons
    public static List<BufferedImage> documentEmptyWhite = loadIcon("torrerix/images/white/document_empty.ico");
    public static List<BufferedImage> codeWhite = loadIcon("torrerix/images/white/code.ico");
    public static List<BufferedImage> codeErrorWhite = loadIcon("torrerix/images/white/code_error.ico");
    public static List<BufferedImage> layoutWhite = loadIcon("torrerix/images/white/layout.ico");
    public static List<BufferedImage> layoutVerticalWhite = loadIcon("torrerix/images/white/layout_vertical.ico");
    public static List<BufferedImage> layoutHorizontalWhite = loadIcon("torrerix/images/white/layout_horizontal.ico");
    public static List<BufferedImage> buttonWhite = loadIcon("torrerix/images/white/button.ico");
    public static List<BufferedImage> checkboxWhite = loadIcon("torrerix/images/white/checkbox.ico");
    public static List<BufferedImage> joystickWhite = loadIcon("torrerix/images/white/joystick.ico");
    public static List<BufferedImage> sliderWhite = loadIcon("torrerix/images/white/slider.ico");
    public static List<BufferedImage> textWhite = loadIcon("torrerix/images/white/text.ico");
    public static List<BufferedImage> folderOpenWhite = loadIcon("torrerix/images/white/folder_open.ico");
    public static List<BufferedImage> folderClosedWhite = loadIcon("torrerix/images/white/folder.ico");
    public static List<BufferedImage> folderOpenErrorWhite = loadIcon("torrerix/images/white/folder_open_error.ico");
    public static List<BufferedImage> folderClosedErrorWhite = loadIcon("torrerix/images/white/folder_error.ico");
    public static List<BufferedImage> folderZipWhite = loadIcon("torrerix/images/white/folder_zip.ico");
    public static List<BufferedImage> packageIcoWhite = loadIcon("torrerix/images/white/package.ico");
    public static List<BufferedImage> fontWhite = loadIcon("torrerix/images/white/font.ico");
    public static List<BufferedImage> photoLandscapeWhite = loadIcon("torrerix/images/white/photo_landscape.ico");
    public static List<BufferedImage> musicWhite = loadIcon("torrerix/images/white/music.ico");
    public static List<BufferedImage> paintersPaletteBrushWhite = loadIcon("torrerix/images/white/painters_palette_brush.ico");

    public static List<BufferedImage> connect = loadIcon("torrerix/images/client_network.ico");

	/**
	 * Opens the resource through the current thread's context class loader and decodes it with
	 * ImageIO; an IOException is logged and gives null, and ImageIO.read also returns null when no
	 * reader recognizes the data.
	 */
	private static BufferedImage loadImage(String path) {
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
			return ImageIO.read(in);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Can be called any number of times; only the first call shuts down the task manager and
	 * derives logo32.
	 */
	public static void finishLoading() {
    	if (!finished) {
    		loadIconTaskManager.finishAndShutdown();
    		// finished must be set before the next line, because getImageBySize calls
    		// finishLoading again; with the flag still false that nested call would repeat the
    		// shutdown and recurse without end.
    		finished = true;
        	logo32 = getImageBySize(32, icons);
    	}
	}
	
    /**
     * Looks up the list by its allIcons key, such as "white/code.ico", and returns the widest
     * image whose width is at most maxSize; on equal widths the first one seen is kept. Unknown
     * names and lists with no narrow enough image give null. Only widths are compared; heights are
     * ignored.
     */
    public static BufferedImage getImageBySize(int maxSize, String iconName) {
    	finishLoading();
    	BufferedImage image = null;
    	List<BufferedImage> images = allIcons.get(iconName);
    	if (images != null) for (var bi : images) {
			if (bi.getWidth() <= maxSize)
	    		if (image == null || image.getWidth() < bi.getWidth())
	    			image = bi;
		}
    	return image;
    }

    /**
     * Needs no finishLoading call, because loadIcon registers keys synchronously during static
     * initialization, before the images are decoded.
     */
    public static boolean isThisKnownIcon(String iconName) {
    	return allIcons.containsKey(iconName);
    }

    /**
     * Same selection as the name-based overload, on a list the caller holds, such as one of the
     * public fields; widths 48, 32 and 16 with maxSize 40 give the 32 image, and with maxSize 8
     * they give null. A null list throws a NullPointerException.
     */
    public static BufferedImage getImageBySize(int maxSize, List<BufferedImage> images) {
    	finishLoading();
    	BufferedImage image = null;
    	for (var bi: images) {
        	if (bi.getWidth() <= maxSize)
        		if (image == null || image.getWidth() < bi.getWidth())
        			image = bi;
    	}
    	return image;
    }
    
    // the returned list is filled asynchronously; finishLoading() waits for all loads
    private static List<BufferedImage> loadIcon(String path) {
    	// Lazy creation is needed because this method runs from the field initializers above; the
    	// 30 is passed straight to the library constructor.
    	if (loadIconTaskManager == null)
    		loadIconTaskManager = new TaskManagerAsynchronous<LoadTask>(30);
        List<BufferedImage> newImages = new ArrayList<BufferedImage>();
        // The task keeps a reference to newImages and adds to it on the manager's side, so the
        // list returned here is the one that gets filled.
        loadIconTaskManager.addTask(new LoadTask(newImages, path));
    	// The key is the path without the common prefix, so "torrerix/images/white/code.ico"
    	// becomes "white/code.ico". A second load of the same path replaces the map entry, but its
    	// first list is still filled.
    	String iconName = path.substring("torrerix/images/".length());
        allIcons.put(iconName, newImages);
        return newImages;
    }
    
    // draws a 32-bit source image into a new ABGR image for each size in the icon file
	private static void loadIcon(List<BufferedImage> newImages, String path) {
		// Runs as a LoadTask on the task manager, not on the caller's thread; any IOException from
		// opening or decoding is logged and leaves the list with whatever was added before it.
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
        	List<BufferedImage> images = ICODecoder.read(in);
            BufferedImage image =  null;

            // Walks the decoded entries from last to first, so newImages ends up in reverse file
            // order; one output image is made per entry, at that entry's size.
            for (int t=images.size()-1; t>=0; t--) {
            	BufferedImage imageTmp = new BufferedImage(images.get(t).getWidth(), images.get(t).getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                // Picks the drawing source among TYPE_4BYTE_ABGR entries only. Because image
                // survives across t, a wider entry replaces it only while the target is wider than
                // it. With ABGR entries 16, 32 and 48, target 48 takes the 48 entry on the first
                // hit, and targets 32 and 16 keep it, so every output is scaled down from the 48
                // image.
                for (int i=images.size()-1; i>=0; i--)
                	if (images.get(i).getType()==BufferedImage.TYPE_4BYTE_ABGR)
                		if (image == null || (image.getWidth() < images.get(i).getWidth() && imageTmp.getWidth() > image.getWidth()))
                			image = images.get(i);
                Graphics2D g = imageTmp.createGraphics();
                // Quality hints apply because the source is usually drawn scaled to a smaller
                // target.
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Clears the new image to fully transparent before the scaled source is drawn over
                // it.
                g.setColor(new Color(0,0,0,0));
                g.fillRect(0, 0, imageTmp.getWidth(), imageTmp.getHeight());
                g.drawImage(image, 0, 0, imageTmp.getWidth(), imageTmp.getHeight(), null);
                g.dispose();
                // Appends to the list that the public field and allIcons share, from the manager's
                // side; callers read it only after finishLoading.
                newImages.add(imageTmp);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
	}
	
    /**
     * Pairs one target list with one resource path, so the manager can fill the list later; the
     * task carries no result of its own.
     */
    private static class LoadTask implements Task {

		private static final long serialVersionUID = 1L;

		private List<BufferedImage> newImages;
		private String path;
		
		private LoadTask(List<BufferedImage> newImages, String path) {
			this.newImages = newImages;
			this.path = path;
		}
		
		@Override
		public void execute() {
			// Delegates to the two-argument loadIcon, which decodes the path and appends the
			// scaled images to newImages.
			loadIcon(newImages, path);
		}
    }
}
