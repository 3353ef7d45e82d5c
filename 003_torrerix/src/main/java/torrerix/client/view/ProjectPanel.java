/*
 * Builds a panel with a combo box of phone profiles, taken from the project model, above a
 * JavaLuaPanel that draws the current page. Choosing a profile schedules a call to showPage on a
 * later event-dispatch turn, but only once a page has been shown. showPage passes the chosen
 * profile to the drawing panel, tells the Lua manager which page is current and repaints. Three
 * inner sources look up images, audio and fonts in the project model, log each miss, and use
 * placeholders for missing images and fonts.
 */
package torrerix.client.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torrerix.client.phones.PhoneStats;
import torrerix.design.Page;
import torrerix.designer.ProjectModel;
import torrerix.model.ResourcesSource;

public class ProjectPanel extends JPanel
{
  private static final Logger log = LoggerFactory.getLogger(ProjectPanel.class);

  private static final long serialVersionUID = 1L;

  /**
   * Blank 16 by 16 image returned for any image name the project model cannot resolve, so the
   * drawing code still gets an image.
   */
  public static final Image IMAGE_NOT_FOUND = new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR);

  /**
   * Default label font, returned for any font name the project model cannot resolve.
   */
  public static final Font FONT_NOT_FOUND = new JLabel().getFont();

  private ProjectModel projectModel;

  /** Draws the page. */
  private JavaLuaPanel pagePanel;

  /** Shows the aspect ratio of the view port. */
  private JComboBox<PhoneStats> ratioComboBox;

  /** Current page used with rendering. */
  private Page page;

  private PhoneStats phoneStats = new PhoneStats("",
                                                 PhoneStats.OperatingSystem.Android,
                                                 2.4f,
                                                 800,
                                                 400,
                                                 100);

  public ProjectPanel(ProjectModel projectModel)
  {
    super(new BorderLayout());

    this.projectModel = projectModel;

    build();
  }

  private void build()
  {
    // The combo box lists the phone profiles of the project model in their order; its first entry
    // starts out selected.
    ratioComboBox = new JComboBox<PhoneStats>(projectModel.getPhones().getPhoneStats().toArray(new PhoneStats[] {}));
    ratioComboBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        phoneStats = (PhoneStats) ratioComboBox.getSelectedItem();
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            // Before the first page is shown, showPage applies the choice when it comes.
            if (page != null) showPage(page);
          }
        });
      }
    });

    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    topPanel.add(new JLabel("View Ratio"));
    topPanel.add(ratioComboBox);

    // A null controller model means that actions sent from Lua are dropped, since JavaLuaPanel
    // checks for null before sending.
    pagePanel = new JavaLuaPanel(projectModel.getLuaManager(),
                                 new FontSource(),
                                 new ImageSource(),
                                 new AudioResource(),
                                 null
    );
    pagePanel.setBackground(Color.WHITE);
    // Set before the panel is added, because painting and mouse handling divide by the profile's
    // pixels per inch.
    pagePanel.setPhoneStats((PhoneStats) ratioComboBox.getSelectedItem());

    add(topPanel, BorderLayout.NORTH);
    add(pagePanel, BorderLayout.CENTER);
  }

  public void showPage(Page page)
  {
    this.page = page;

    // Read again from the combo box, so a profile change applies here; setPhoneStats also resets
    // the Lua bounds and schedules a repaint.
    pagePanel.setPhoneStats((PhoneStats) ratioComboBox.getSelectedItem());

    projectModel.getLuaManager().setCurrentPage(page.getName());
    repaint();
  }

  class ImageSource implements ResourcesSource<Image>
  {
    public Image getResource(String name)
    {
      try
      {
        Image image = projectModel.findImage(name);
        if (image == null)
        {
          image = IMAGE_NOT_FOUND;

          log.warn("Unable to find image '" + name + "'");
        }
        return image;
      }
      catch (IOException e)
      {
        log.warn(e.getMessage(), e);
      }
      // Only an IOException reaches here, and the result is null, not the placeholder.
      return null;
    }
  }

  class AudioResource implements ResourcesSource<AudioSource>
  {
    public AudioSource getResource(String name)
    {
      try
      {
        AudioSource audio = projectModel.findAudio(name);
        if (audio == null)
        {
          // No placeholder sound exists, so null is returned and PlayAudio in JavaLuaPanel returns
          // without playing.
          log.warn("Unable to find audio '" + name + "'");
        }
        return audio;
      }
      catch (IOException e)
      {
        log.warn(e.getMessage(), e);
      }
      return null;
    }
  }

  class FontSource implements ResourcesSource<Font>
  {
    public Font getResource(String name)
    {
      try
      {
        Font font = projectModel.findFont(name);
        if (font == null)
        {
          font = FONT_NOT_FOUND;

          log.warn("Unable to find font '" + name + "'");
        }
        return font;
      }
      catch (Exception e)
      {
        // Unlike the image and audio sources, this catch takes any exception and returns null.
        log.warn(e.getMessage(), e);
      }
      return null;
    }

  }
}
