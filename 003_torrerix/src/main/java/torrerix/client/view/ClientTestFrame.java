/*
 * Emulates a phone client in a desktop window, where a card layout switches among a connect form,
 * a waiting card and a page hosting a JavaLuaPanel. Pressing Connect builds an address from the
 * form, creates a ControlerModel and a LuaManager, and registers this frame, whose connection
 * callbacks then move between the cards. Images, fonts and audio are looked up by name in the
 * connected project, cached in maps, and handed to the panel through three inner ResourcesSource
 * classes. The hosted panel is sized from the selected phone's pixels and density scaled to the
 * screen, and is resized whenever its view layout changes.
 */
package torrerix.client.view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.client.phones.PhoneStats;
import torrerix.design.ProjectAudioFile;
import torrerix.design.ProjectFontFile;
import torrerix.design.ProjectImageFile;
import torrerix.designer.SettingsDialog;
import torrerix.images.Images;
import torrerix.lua.LuaManager;
import torrerix.model.ConnectionListener;
import torrerix.model.ControlerModel;
import torrerix.model.ModelChangeListener;
import torrerix.model.ResourcesSource;

/**
 * A client frame used for testing.
 */
public class ClientTestFrame extends JFrame implements ConnectionListener,
    ModelChangeListener, JavaLuaPanel.ViewLayoutChangedListener {

  private static final Logger log = LoggerFactory.getLogger(ClientTestFrame.class);

  private static final long serialVersionUID = 1L;

  /**
   * Fully transparent 16 by 16 placeholder that ImageSource returns when the project has no image
   * of the requested name.
   */
  public static final Image IMAGE_NOT_FOUND = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);

  /**
   * Default label font, which FontSource returns in place of a font the project lacks.
   */
  public static final Font FONT_NOT_FOUND = new JLabel().getFont();

  /**
   * Sample player names used to prefill the name field, one per frame in turn.
   */
  private static final String[] names = {"Kayla Marlette", "Lou Dominique", "Angelena Surber",
      "Warner Kerwin", "Guy Para", "Joann Ackles", "Carlo Hetzel", "Yajaira Louder",
      "Dina Smithson", "Claude Dodgen", "Britteny Potts", "Teresia Hamlet", "Georgette Colonna",
      "Bruce Astin", "Felice Whitsett", "Isabella Lattea", "Jenell Rathman", "Ira Doubleday",
      "Ela Stamey", "Ouida Napoles", "Larhonda Halpern", "Arnette Schulte", "Georgeann Scarborough",
      "Shantelle Aguinaldo", "Tina Paulette", "Catherin Minott", "Danita Howard", "Aline Western",
      "Laverne Zellmer", "Lorretta Deschamps", "Lucia Espinoza", "Miriam Gallo", "Alane Caudillo",
      "Cassaundra Coke", "Dennis Stockman", "Marx Mowry", "Velva Neeld", "Willy Bevers",
      "Wendi Hand", "Jonathon Twiggs", "Tynisha Work", "Vasiliki Jernigan", "Tennille Storck",
      "Nathalie Cardillo", "Krissy Obando", "Blythe Jablonski", "Marisa Ingenito", "Joanie Bacher",
      "Vena Macaulay", "Gudrun Cressey"};

  /**
   * Shared by all frames. Field initializers run in order, so nameTextField reads the current
   * value and emailTextField then increments it. The first frame gets names[0] and test0, the
   * second gets names[1] and test1, and the sequence wraps after the last name.
   */
  private static int NEXT_NAME = 0;

  private CardLayout cardLayout = new CardLayout();

  private JPanel cardPanel = new JPanel(cardLayout);

  private JPanel cardPagePanel;

  /**
   * Choices offered in the device combo box; the selected entry drives window sizing and is passed
   * to the panel.
   */
  private PhoneStats[] phoneStats;

  private JTextField ipTextField = new JTextField("127.0.0.1");
  private JComboBox<PhoneStats> ratioComboBox;
  private JTextField nameTextField = new JTextField(names[NEXT_NAME % names.length]);
  private JTextField emailTextField = new JTextField("test" + (NEXT_NAME++ % names.length)
      + "@noemail.com");
  private JTextField portTextField = new JTextField("13000");

  private JTextField gameName = new JTextField("AnyGame");
  private JTextField gameId = new JTextField("NOID");

  /**
   * Per-name caches, filled on the first lookup by findImage, findFont and findAudio.
   */
  private Map<String, BufferedImage> imagesMap = new HashMap<String, BufferedImage>();
  private Map<String, Font> fontMap = new HashMap<String, Font>();
  private Map<String, AudioSource> audioMap = new HashMap<String, AudioSource>();
  private JavaLuaPanel javaLuaPanel;

  private JPanel main;

  /**
   * Layout most recently applied to the window size. updateScreenSize compares against it so that
   * repeated notifications with the same layout do not resize again.
   */
  private JavaLuaPanel.ViewLayout lastViewLayout = null;

  private LuaManager luaManager;

  /**
   * Created by ConnectAction on each connect and set back to null when the window closes; the
   * connection and model callbacks rely on it being set.
   */
  private ControlerModel controlerModel = null;

  private ConnectAction connectAction = new ConnectAction();

  /**
   * Latest value of the model's id entry, stored by modelChanged.
   */
  private String id = "";

  /**
   * Create a test frame that emulates one of the given phones.
   * 
   * @param phoneStats the phones that can be chosen for emulation
   */
  public ClientTestFrame(PhoneStats[] phoneStats) {
    super("Test Device");
    this.phoneStats = phoneStats;
    setIconImages(Images.simIcons);
    setAlwaysOnTop(true);
    // build needs phoneStats already set, because the combo box is created from it.
    build();
    addWindowListener(new WindowListener() {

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
        // With DISPOSE_ON_CLOSE, closing the window disposes it and triggers windowClosed. That
        // closes any open model connection and drops it; a failure to close is only logged.
        try {
          if (controlerModel != null) {
            controlerModel.close();
            controlerModel = null;
          }
        } catch (IOException e1) {
          log.error(e1.getMessage(), e1);
        }
      }

      @Override
      public void windowActivated(WindowEvent e) {
      }
    });
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    setResizable(false);
    setVisible(true);
  }

  /**
   * Creates three cards named Connect, Connecting and Connected, and the show calls elsewhere must
   * match these names exactly. addPages must run before buildDevice, which adds the panel that
   * addPages creates. The frame starts at 400 by 350 on the connect form, and updateScreenSize
   * later repacks it to the phone's size.
   */
  private void build() {
    addPages();
    buildConnect();
    buildConnecting();
    buildDevice();

    setSize(400, 350);
    this.main = new JPanel(new BorderLayout());
    main.add(cardPanel, BorderLayout.CENTER);
    add(main);
    cardLayout.show(cardPanel, "Connect");
  }

  private void addPages() {
    cardPagePanel = new JPanel(new BorderLayout());
  }

  private void buildDevice() {
    cardPanel.add(cardPagePanel, "Connected");
  }

  private void buildConnecting() {
    JPanel panel = new JPanel();
    panel.add(new JLabel("Connecting"));
    cardPanel.add(panel, "Connecting");
  }

  /**
   * Lays the form out in two columns: labels in column 0 with weight 0, and editors in column 1
   * with weight 10 so they take any extra width. An empty label with vertical weight 1 absorbs
   * extra height. That pushes the Connect button, which is anchored south-east and not stretched,
   * to the bottom right.
   */
  private void buildConnect() {
    ratioComboBox = new JComboBox<PhoneStats>(phoneStats);
    JPanel connectPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    connectPanel.add(new JLabel("Player Name"), gbc);
    gbc.weightx = 10;
    gbc.gridx++;
    connectPanel.add(nameTextField, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    connectPanel.add(new JLabel("Player Email"), gbc);
    gbc.weightx = 10;
    gbc.gridx++;
    connectPanel.add(emailTextField, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    connectPanel.add(new JLabel("Device to Emulate"), gbc);
    gbc.weightx = 10;
    gbc.gridx++;
    connectPanel.add(ratioComboBox, gbc);

    gbc.weightx = 0;
    gbc.gridx = 0;
    gbc.gridy++;
    connectPanel.add(new JLabel("Game IP"), gbc);
    gbc.weightx = 10;
    gbc.gridx++;
    connectPanel.add(ipTextField, gbc);

    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    connectPanel.add(new JLabel("Port"), gbc);
    gbc.weightx = 10;
    gbc.gridx++;
    connectPanel.add(portTextField, gbc);

    gbc.weightx = 0;
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    connectPanel.add(new JLabel("Game Name"), gbc);
    gbc.weightx = 10;
    gbc.gridx++;
    connectPanel.add(gameName, gbc);

    gbc.weightx = 0;
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    connectPanel.add(new JLabel("Game ID"), gbc);
    gbc.weightx = 10;
    gbc.gridx++;
    connectPanel.add(gameId, gbc);

    gbc.weightx = 0;
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    gbc.weighty = 1;
    connectPanel.add(new JLabel(""), gbc);

    gbc.weightx = 0;
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.gridx++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.SOUTHEAST;
    connectPanel.add(new JButton(connectAction), gbc);

    connectPanel.setBorder(BorderFactory.createTitledBorder("Connect"));

    cardPanel.add(connectPanel, "Connect");
  }

  /**
   * Called when the connection ends: restores the default title, lets the user connect again and
   * returns to the form.
   */
  public void connectionClose() {
    setTitle("Test Device");
    connectAction.setEnabled(true);
    cardLayout.show(cardPanel, "Connect");
  }

  /**
   * Shows the waiting card and publishes the player's identity into the model. The id is TST: plus
   * the hash of the player name, so the same name always yields the same id. Listeners for page
   * and id are registered here so that later changes reach modelChanged.
   */
  public void connectionStarted() {
    cardLayout.show(cardPanel, "Connecting");
    controlerModel.updateModelData("id", "TST:" + nameTextField.getText().hashCode());
    controlerModel.updateModelData("name", nameTextField.getText());
    controlerModel.updateModelData("email", emailTextField.getText());
    controlerModel.addModelChangeListener("page", this);
    controlerModel.addModelChangeListener("id", this);
  }

  /**
   * A null argument means use the panel's current layout. Only a change from lastViewLayout queues
   * a resize on the event thread. The queued task reads lastViewLayout when it runs, so it applies
   * the newest layout even if several changes arrive first. Example: a 1920 by 1080 phone at 480
   * pixels per inch with a scale of 96 gives 384 by 216 in landscape and 216 by 384 otherwise;
   * integer division truncates.
   */
  private void updateScreenSize(JavaLuaPanel.ViewLayout viewLayout) {
    if (viewLayout == null) {
      viewLayout = javaLuaPanel.getViewLayout();
    }
    
    if (viewLayout != lastViewLayout) {
      lastViewLayout = viewLayout;

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // This sets the width and height in inches of this panel
          PhoneStats phoneStats = (PhoneStats) ratioComboBox.getSelectedItem();
          // The settings scale, truncated to an int, serves as the screen's pixels per inch.
          int screenDpi = (int) SettingsDialog.scale;
          if (lastViewLayout == JavaLuaPanel.ViewLayout.Landscape) {
            main.setPreferredSize(new Dimension(
                phoneStats.getWidthPixels() * screenDpi / phoneStats.getPixelsPerInch(),
                phoneStats.getHeightPixels() * screenDpi / phoneStats.getPixelsPerInch()));
          } else {
            main.setPreferredSize(new Dimension(
                phoneStats.getHeightPixels() * screenDpi / phoneStats.getPixelsPerInch(),
                phoneStats.getWidthPixels() * screenDpi / phoneStats.getPixelsPerInch()));
          }
          // pack resizes the frame around the new preferred size.
          pack();
        }
      });
    }
  }

  /**
   * Invoked by the panel when its layout switches; the new layout is passed straight through.
   */
  @Override
  public void viewLayoutChanged(JavaLuaPanel.ViewLayout viewLayout) {
    updateScreenSize(viewLayout);
  }

  /**
   * Runs once the connection is open. The panel gets the selected phone and the Lua manager starts
   * on the design's default page. The window is sized before the Connected card is shown, and the
   * title shows the id and name read back from the model.
   */
  public void connectionOpened() {
    javaLuaPanel.setPhoneStats((PhoneStats) ratioComboBox.getSelectedItem());

    luaManager.setCurrentPage(controlerModel.getProject().getDesign().getDefaultPage());
    updateScreenSize(null);
    cardLayout.show(cardPanel, "Connected");
    setTitle("ID:" + controlerModel.getModelStringData("id") + " Name:"
        + controlerModel.getModelStringData("name"));
  }

  /**
   * A page change switches the Lua interface to that page, and an id change records the new id and
   * registers for page changes again. Every change, whatever its name, rechecks the layout, which
   * resizes only if the layout differs.
   */
  public void modelChanged(String name, String oldValue, String newValue) {
    if ("page".equals(name)) {
      controlerModel.getLuaInterface().setCurrentPage(newValue);
    }

    if ("id".equals(name)) {
      this.id = newValue;
      controlerModel.addModelChangeListener("page", this);
    }
    updateScreenSize(null);
  }

  /**
   * Numeric and boolean changes only recheck the screen size.
   */
  public void modelChanged(String name, Double oldValue, Double newValue) {
    updateScreenSize(null);
  }

  public void modelChanged(String name, Boolean oldValue, Boolean newValue) {
    updateScreenSize(null);
  }

  /**
   * On a cache miss, scans the project's images for the first exact name match, decodes it with
   * ImageIO and caches it. With no match nothing is cached, so null is returned and the next call
   * scans again. If ImageIO finds no decoder it returns null, and that null is cached. A null name
   * never matches and returns null.
   */
  public BufferedImage findImage(String name) throws IOException {
    if (!imagesMap.containsKey(name)) {

      for (ProjectImageFile image : controlerModel.getProject().getImageFiles()) {
        if (name != null && name.equals(image.getName())) {
          ByteArrayInputStream bis = new ByteArrayInputStream(image.getData());
          imagesMap.put(image.getName(), ImageIO.read(bis));
          bis.close();
          break;
        }
      }
    }
    return imagesMap.get(name);
  }

  /**
   * Keeps the raw bytes and reads only the format from the file header. Any decoding failure is
   * logged and swallowed: nothing is cached, null is returned, and the next call tries again.
   */
  public AudioSource findAudio(String name) throws IOException {
    if (!audioMap.containsKey(name)) {
      for (ProjectAudioFile audio : controlerModel.getProject().getAudioFiles()) {
        if (name != null && name.equals(audio.getName())) {
          try {
            AudioSource src = new AudioSource();
            src.data = audio.getData();
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(audio.getData());
            src.format = AudioSystem.getAudioFileFormat(bytesIn).getFormat();
            bytesIn.close();
            audioMap.put(audio.getName(), src);
          } catch (Exception e) {
            log.error(e.getMessage(), e);
          }
          break;
        }
      }
    }
    return audioMap.get(name);
  }

  /**
   * Creates a TrueType font from the first project font file with a matching name and caches it. A
   * FontFormatException or IOException propagates to the caller and nothing is cached.
   */
  public Font findFont(String name) throws IOException, FontFormatException {
    if (!fontMap.containsKey(name)) {

      for (ProjectFontFile font : controlerModel.getProject().getFontFiles()) {
        if (name != null && name.equals(font.getName())) {
          ByteArrayInputStream bis = new ByteArrayInputStream(font.getData());
          fontMap.put(font.getName(), Font.createFont(Font.TRUETYPE_FONT, bis));
          bis.close();
          break;
        }
      }

    }
    return fontMap.get(name);
  }

  /**
   * A missing font becomes FONT_NOT_FOUND with a warning, while any exception during loading
   * yields null.
   */
  class FontSource implements ResourcesSource<Font> {

    @Override
    public Font getResource(String path) {
      try {
        Font font = findFont(path);
        if (font == null) {
          font = FONT_NOT_FOUND;
          log.warn("Unable to find font '" + path + "'");
        }
        return font;
      } catch (Exception e) {
        log.warn(e.getMessage(), e);
        return null;
      }
    }
  }

  /**
   * Unlike the image and font sources, there is no placeholder here: a missing or undecodable clip
   * yields null after a warning.
   */
  class AudioResource implements ResourcesSource<AudioSource> {
    @Override
    public AudioSource getResource(String path) {
      try {
        AudioSource audio = findAudio(path);
        if (audio == null) {
          log.warn("Unable to find audio '" + path + "'");
        }
        return audio;
      } catch (IOException e) {
        log.warn(e.getMessage(), e);
        return null;
      }
    }
  }

  /**
   * A missing image becomes IMAGE_NOT_FOUND with a warning, while a read failure yields null.
   */
  class ImageSource implements ResourcesSource<Image> {
    @Override
    public Image getResource(String path) {
      try {
        Image image = findImage(path);
        if (image == null) {
          image = IMAGE_NOT_FOUND;
          log.warn("Unable to find image '" + path + "'");
        }
        return image;
      } catch (IOException e) {
        log.warn(e.getMessage(), e);
        return null;
      }
    }
  }

  public class ConnectAction extends AbstractAction {

    private static final long serialVersionUID = 1;

    /**
     * Sets the label Connect, mnemonic C and accelerator Ctrl+C, with 16 and 24 pixel icons.
     */
    private ConnectAction() {

      putValue(Action.NAME, "Connect");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
      putValue(Action.SMALL_ICON, new ImageIcon(Images.getImageBySize(16, Images.connect)));
      putValue(Action.LARGE_ICON_KEY, new ImageIcon(Images.getImageBySize(24, Images.connect)));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Disabled at once so a second press cannot start another connection. It is enabled again on
      // an IOException here or by connectionClose.
      setEnabled(false);
      try {
        // The IP, game name and game id are URL-encoded in ISO-8859-1, while the port text is
        // appended after a colon exactly as typed.
        String url = "http://connect.example?i=" + URLEncoder.encode(ipTextField.getText(), "ISO-8859-1")
            + ":" + portTextField.getText() + "&p=S&n="
            + URLEncoder.encode(gameName.getText(), "ISO-8859-1") + "&g="
            + URLEncoder.encode(gameId.getText(), "ISO-8859-1");
        System.out.println("Connecting to:" + url);
        // Each press builds a fresh model, Lua manager and panel, replacing those from any earlier
        // connection.
        controlerModel = new ControlerModel(url);
        luaManager = new LuaManager(controlerModel, false);
        // Clears the previous panel so only the new one fills the Connected card.
        cardPagePanel.removeAll();
        javaLuaPanel =
            new JavaLuaPanel(luaManager, new FontSource(), new ImageSource(), new AudioResource(),
                controlerModel);
        javaLuaPanel.setViewLayoutChangedListener(ClientTestFrame.this);
        cardPagePanel.add(javaLuaPanel, BorderLayout.CENTER);
        // The frame is registered before connect() so it receives the connection callbacks that
        // drive the cards.
        controlerModel.addConnectionListener(ClientTestFrame.this);
        controlerModel.connect();
      } catch (IOException e1) {
        setEnabled(true);
        log.error(e1.getMessage(), e1);
        // The dialog is centred on the button that fired the action.
        JOptionPane.showMessageDialog((Component) e.getSource(),
            "Is the game running at the address a)nd port.", "Unable to connect.",
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
