package torrerix.client.view;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.client.phones.PhoneStats;
import torrerix.designer.SettingsDialog;
import torrerix.images.Images;
import torrerix.model.ControlerModel;
import torrerix.model.GeneralInterface;
import torrerix.model.LuaInterface;
import torrerix.model.ResourcesSource;

/**
 * 
 * This class shows how to scale the graphics based on the Dpi property.
 * 
 */
public class JavaLuaPanel extends JPanel implements MouseListener, MouseMotionListener
{
  private static final long serialVersionUID = 1L;
  private static final Logger log = LoggerFactory.getLogger(JavaLuaPanel.class);

  /** Controls access to {@link Lua} needed to get the values for the panel. */
  private LuaInterface luaManager;

  /** Controls access to fonts for the to display for the Lua panel */
  private ResourcesSource<Font> fontResource;

  /** Controls access to images for the Lua panel */
  private ResourcesSource<Image> imageResource;

  /** Controls access to audio for the Lua panel */
  private ResourcesSource<AudioSource> audioResource;

  interface ViewLayoutChangedListener {
    void viewLayoutChanged(ViewLayout viewLayout);
  };

  public enum ViewLayout {
    Landscape, Portrait
  }

  /** Lists the buttons that are presently being dragged across the canvas */
  private Set<String> buttonsDragged = new HashSet<String>();

  /** Controls access to the global data */
  private GeneralInterface generalInterface;

  /** Controls the scaling of the canvas */
  private PhoneStats phoneStats;

  private ControlerModel controlerModel;

  private ViewLayout viewLayout = ViewLayout.Landscape;

  private ViewLayoutChangedListener viewLayoutChangedListener;

  /** The {@link TexturePaint} below is the paint we use for the background */
  private TexturePaint paint;

  /**
   * <p>
   * Makes a new instance.
   * </p>
   * 
   * @param luaManager access to the Lua methods and global data for the canvas running within the
   *        repository
   * @param fontSource access to fonts available to the canvas
   * @param audioResource access to audio resources defined in the canvas
   * @param imageSource access to image resources used in the canvas
   * @param controlerModel communication with the hosting machine (sends actions)
   */
  public JavaLuaPanel(final LuaInterface luaManager, final ResourcesSource<Font> fontSource,
      final ResourcesSource<Image> imageSource, final ResourcesSource<AudioSource> audioResource,
      ControlerModel controlerModel)
  {
    // A null layout manager means no child components are laid out; the panel paints everything
    // itself in paintComponent.
    super(null);

    setDoubleBuffered(true);

    this.luaManager = luaManager;
    this.fontResource = fontSource;
    this.imageResource = imageSource;
    this.controlerModel = controlerModel;
    this.audioResource = audioResource;

    // These listener are required for the Lua callbacks, so they will receive the touch event
    // information.
    addMouseListener(this);
    addMouseMotionListener(this);

    generalInterface = new GeneralInterface()
    {
      private long startMillis;

      {
        // This holds wall-clock milliseconds taken when the panel is built, so GetSeconds counts
        // from construction.
        startMillis = System.currentTimeMillis();
      }

      @Override
      public void Repaint()
      {
        // Repaint on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            repaint();
          }
        });
      }

      @Override
      public void SetLandscape()
      {
        viewLayout = ViewLayout.Landscape;
        // The field is updated before the listener runs, so the listener sees the new layout. When
        // no listener is set, only the field changes.
        if (viewLayoutChangedListener != null) viewLayoutChangedListener.viewLayoutChanged(viewLayout);
      }

      @Override
      public void SetPortrait()
      {
        viewLayout = ViewLayout.Portrait;
        if (viewLayoutChangedListener != null) viewLayoutChangedListener.viewLayoutChanged(viewLayout);
      }

      @Override
      public void StopSleep(boolean on)
      {
      }

      @Override
      public void SendAction(final String name, final String[] data)
      {
        // The command is sent on the event dispatch thread. When controlerModel is null, as
        // ProjectPanel passes, the action is dropped.
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            if (JavaLuaPanel.this.controlerModel != null) JavaLuaPanel.this.controlerModel.sendCommand(
                name, data);
          }
        });
      }

      @Override
      public void PlayAudio(String name, double volume, double balance)
      {
        Clip clip = null;
        try
        {
          // Every call asks AudioSystem for a new Clip, so sounds can overlap.
          clip = getClip();
          if (clip == null) return;
          // A clip holds its audio line until closed, so it is closed once it stops at its end.
          clip.addLineListener(event -> {
            if (event.getType() == LineEvent.Type.STOP) event.getLine().close();
          });

          AudioSource audioSource = audioResource.getResource(name);
          if (audioSource == null) return;

          // The whole decoded buffer is loaded, from offset 0 to its full length.
          clip.open(audioSource.format, audioSource.data, 0, audioSource.data.length);

          if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
          {
            final FloatControl gainControl = (FloatControl) clip
                .getControl(FloatControl.Type.MASTER_GAIN);
            // Linear volume becomes decibels as 20*log10(volume): 1.0 gives 0 dB, 0.5 about -6 dB,
            // 0.1 gives -20 dB. A volume of 0 gives negative infinity, and setValue rejects values
            // outside the control's range.
            float dB = (float) (Math.log(volume) / Math.log(10.0) * 20.0);
            gainControl.setValue(dB);
          }

          // The clip always starts from its first frame.
          clip.setFramePosition(0);
          clip.start();
        }
        catch (Exception e)
        {
          // Every failure, including an out-of-range gain or no audio line, is logged here and
          // never reaches the Lua caller. A clip that did not start is closed here.
          if (clip != null) clip.close();
          log.error(e.getMessage(), e);
        }
      }

      @Override
      public double GetDpi()
      {
        // This needs setPhoneStats to have been called first.
        return JavaLuaPanel.this.phoneStats.getPixelsPerInch();
      }

      @Override
      public void Vibrate(final double seconds)
      {
      }

      @Override
      public double GetSeconds()
      {
        // Elapsed milliseconds become seconds, e.g. 2500 ms gives 2.5.
        return (System.currentTimeMillis() - startMillis) / 1000.0;
      }

      public void SetAccelerometerModelOn(boolean updateModel)
      {
      }

      public void SetOrientationModelOn(boolean updateModel)
      {
      }
    };

    // This registers the callbacks above, so the Lua side's calls land in this panel.
    luaManager.setLuaToEnvionmentInterface(generalInterface);

    // The background tiles Images.alpha at its own size, starting at the origin.
    paint = new TexturePaint(Images.alpha,
                             new Rectangle(0,
                                           0,
                                           Images.alpha.getWidth(),
                                           Images.alpha.getHeight()));
  }

  public void setViewLayoutChangedListener(ViewLayoutChangedListener viewLayoutChangedListener)
  {
    this.viewLayoutChangedListener = viewLayoutChangedListener;
  }

  /**
   * <p>
   * Used to open audio files and play them.
   * </p>
   * 
   * @return succeeds when there is an open line to an audio device
   * @throws LineUnavailableException
   */
  private Clip getClip() throws LineUnavailableException
  {
    // This throws LineUnavailableException when no audio line can be had; PlayAudio logs it.
    return AudioSystem.getClip();
  }

  public PhoneStats getPhoneStats()
  {
    return phoneStats;
  }

  public ViewLayout getViewLayout()
  {
    return viewLayout;
  }

  public void setViewLayout(ViewLayout viewLayout)
  {
    // Unlike the Lua-side SetLandscape and SetPortrait, this does not notify
    // viewLayoutChangedListener.
    this.viewLayout = viewLayout;
  }

  public void setPhoneStats(PhoneStats phoneStats)
  {
    // phoneStats must be non-null. Painting and mouse mapping read it on every event.
    this.phoneStats = phoneStats;

    // Lua bounds are in phone pixels, not screen pixels.
    luaManager.setBounds(0,
                         0,
                         this.phoneStats.getWidthPixels(),
                         this.phoneStats.getHeightPixels());

    // This one is really a 'UI' thread thing
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        repaint();
      }
    });
  }

  /**
   * <p>
   * Paints the canvas on the screen.
   * </p>
   * 
   * @param g {@link Graphics2D} that will be used to display the Canvas on the panel
   */
  @Override
  public void paintComponent(Graphics g)
  {
    Graphics2D gg = (Graphics2D) g;
    super.paintComponent(gg);

    int screenDpi = (int) SettingsDialog.scale;

    // With a 96 dpi screen and a 240 ppi phone the ratio is 0.4, so 800 phone pixels draw as 320
    // screen pixels.
    double scaleRatio = (double) screenDpi / this.phoneStats.getPixelsPerInch();

    // Scaling a copy keeps gg unscaled for the background fill below.
    Graphics2D scale = (Graphics2D) g.create();
    scale.scale(scaleRatio, scaleRatio); // scale from phone pixels to screen pixels

    SwingGraphics swingGraphics = new SwingGraphics(scale);
    // This gives points per phone pixel, e.g. 72/144 = 0.5 at 144 ppi.
    swingGraphics.setFontRatio(72.0 / this.phoneStats.getPixelsPerInch());
    try
    {
      // The multiply comes before the divide so integer division loses less, e.g. 800*96/240 =
      // 320.
      int stageWidth = this.phoneStats.getWidthPixels() * screenDpi
                       / this.phoneStats.getPixelsPerInch();
      int stageHeight = this.phoneStats.getHeightPixels() * screenDpi
                        / this.phoneStats.getPixelsPerInch();
      // The longer side is taken as width in landscape, whatever the profile's width and height
      // order.
      int landscapeWidth = Math.max(stageWidth, stageHeight);
      int landscapeHeight = Math.min(stageWidth, stageHeight);

      gg.setPaint(paint);

      // The background is filled on the unscaled graphics, in screen pixels.
      switch (viewLayout)
      {
        case Landscape:
          gg.fillRect(0, 0, landscapeWidth, landscapeHeight);
          break;
        case Portrait:
          gg.fillRect(0, 0, landscapeHeight, landscapeWidth);
          break;
      }

      swingGraphics.graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                                              RenderingHints.VALUE_RENDER_QUALITY);
      swingGraphics.setFontSource(fontResource);
      swingGraphics.setImageSource(imageResource);
      luaManager.rePaint(swingGraphics);
    }
    finally
    {
      // This runs even when the Lua paint throws.
      swingGraphics.dispose();
      scale.dispose();
    }
  }

  /**
   * <p>
   * Empty implementation.
   * </p>
   * 
   * @param e
   */
  @Override
  public void mouseClicked(MouseEvent e)
  {/* empty */
  }

  /**
   * <p>
   * Empty implementation.
   * </p>
   * 
   * @param e
   */
  @Override
  public void mouseEntered(MouseEvent e)
  {/* empty */
  }

  /**
   * <p>
   * Empty implementation.
   * </p>
   * 
   * @param e
   */
  @Override
  public void mouseExited(MouseEvent e)
  {/* empty */
  }

  /**
   * <p>
   * Keeps track of which buttons are being pressed and passes messages from the events to the
   * Lua-code for handling.
   * </p>
   * 
   * @param e
   */
  @Override
  public synchronized void mousePressed(MouseEvent e)
  {
    int screenDpi = (int) SettingsDialog.scale;
    // This is the inverse of the paint scaling, from screen to phone pixels and truncated: x=120
    // at 96 dpi on a 240 ppi phone gives 300.
    int adjustedX = e.getX() * this.phoneStats.getPixelsPerInch() / screenDpi;
    int adjustedY = e.getY() * this.phoneStats.getPixelsPerInch() / screenDpi;

    // The button number is the key as a string, e.g. BUTTON1 becomes "1". A repeated press of the
    // same button is stored once.
    buttonsDragged.add("" + e.getButton());
    luaManager.pressed("" + e.getButton(), adjustedX, adjustedY);
  }

  /**
   * <p>
   * Keeps track of which buttons are being released and passes messages from the events to the
   * Lua-code for handling.
   * </p>
   * 
   * @param e
   */
  @Override
  public synchronized void mouseReleased(MouseEvent e)
  {
    // A release is forwarded only for a button whose press was seen here; other releases are
    // ignored.
    if (buttonsDragged.contains("" + e.getButton()))
    {
      int screenDpi = (int) SettingsDialog.scale;
      int adjustedX = e.getX() * this.phoneStats.getPixelsPerInch() / screenDpi;
      int adjustedY = e.getY() * this.phoneStats.getPixelsPerInch() / screenDpi;

      buttonsDragged.remove("" + e.getButton());
      luaManager.released("" + e.getButton(), adjustedX, adjustedY);
    }
  }

  /**
   * <p>
   * Passes messages from any moved buttons to the Lua-code for handling.
   * </p>
   * 
   * @param e
   */
  @Override
  public synchronized void mouseDragged(MouseEvent e)
  {
    int screenDpi = (int) SettingsDialog.scale;
    int adjustedX = e.getX() * this.phoneStats.getPixelsPerInch() / screenDpi;
    int adjustedY = e.getY() * this.phoneStats.getPixelsPerInch() / screenDpi;

    // A drag is reported to Lua as a repeated pressed call for every held button; there is no
    // separate move callback. The synchronized handlers serialize access to buttonsDragged.
    Iterator<String> i = buttonsDragged.iterator();
    while (i.hasNext())
    {
      luaManager.pressed(i.next(), adjustedX, adjustedY);
    }
  }

  /**
   * <p>
   * Empty implementation.
   * </p>
   * 
   * @param e
   */
  @Override
  public void mouseMoved(MouseEvent e)
  {/* empty */
  }
}
