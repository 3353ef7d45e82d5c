/*
 * Shows a modal settings dialog whose one tab calibrates the screen scale by dragging a ruler
 * image. The static scale starts at the resolution the toolkit reports; dragging in RulerSlider
 * rewrites it and repaints, and paintComponent sizes the ruler from it, so the new value holds for
 * the rest of the session wherever scale is read.
 */
package torrerix.designer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import torrerix.images.Images;

/**
 * Settings dialog for the designer, currently holding the emulation settings.
 */
public class SettingsDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The screen's pixels per inch as set on the ruler, read by the emulation in place of the
	 * resolution the system reports.
	 */
	public static double scale = Toolkit.getDefaultToolkit().getScreenResolution();

	public SettingsDialog() {
		super((JFrame) null, "Table Realms IDE settings");
		setModal(true);
		build();
		pack();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
		// Because the dialog is modal, the constructor blocks here until it is closed.
		setVisible(true);
	}

	private void build() {
		JTabbedPane tabs = new JTabbedPane(SwingConstants.LEFT);

		tabs.add("Emulation Settings", createEmulationSettings());

		getContentPane().add(tabs);
	}

	private JComponent createEmulationSettings() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(
				new JLabel(
						"<html><h3>Scale</h3><br/>Use the slides to set the screen scale correctly, this will make it easier to test your page designes. This will also effect the emulator.<br /><br /><i>Drag the slides untill it is 15cm(6 inches) on screen. Using a rule will help.</i></html>"),
				gbc);
		gbc.gridy++;
		panel.add(new RulerSlider(), gbc);

		return panel;
	}

	class RulerSlider extends JPanel implements MouseMotionListener {
		private static final long serialVersionUID = 1L;
		Dimension size = new Dimension(1000, 185);
		Font font;

		RulerSlider() {
			setMinimumSize(size);
			setMaximumSize(size);
			setPreferredSize(size);

			font = new JLabel().getFont();

			addMouseMotionListener(this);
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);

			// The image is scaled by centerPixels / actualCenterPxiels in integer arithmetic; at
			// 96 px/inch centerPixels is 576, so each dimension is multiplied by 576 and divided
			// by 1317.
			int centerPixels = (int) (scale * 6.0);
			int actualCenterPxiels = 1317;

			int newLength = Images.ruler.getWidth() * centerPixels / actualCenterPxiels;
			int newHeight = Images.ruler.getHeight() * centerPixels / actualCenterPxiels;
			// newLeft is x 32 of the original image after scaling, so drawing at 32 - newLeft
			// keeps that point at x 32; at 96 px/inch newLeft is 18432 / 1317 = 13 and the image
			// starts at x 19.
			int newLeft = 32 * centerPixels / actualCenterPxiels;
			// Centres the image vertically in the 185 pixel high panel.
			int top = (size.height - newHeight) / 2;

			g2.drawImage(Images.ruler, 32 - newLeft, top, newLength, newHeight, null);

			g2.setColor(Color.BLACK);
			// Moves the baseline so the text sits roughly centred on y 92.
			int yoff = -g2.getFontMetrics(font).getDescent() + g2.getFontMetrics(font).getHeight() / 2;
			g2.setFont(font);

			g2.drawString("Size " + scale + "px/inch", 32, 92 + yoff);
		}

		/**
		 * The ruler's 6 inch mark follows the mouse; its 0 mark stays at x 32.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			// Dragging to x 632 gives (632 - 32) / 6 = 100 px/inch; any x at or left of 38 gives
			// 1, so scale never reaches zero or goes negative.
			scale = Math.max(1, (e.getX() - 32) / 6.0);
			repaint();
		}

		@Override
		public void mouseMoved(MouseEvent e) {}
	}
}
